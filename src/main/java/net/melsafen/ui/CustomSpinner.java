/*
 * A spinner whose click opens an ItemGridDialog instead of the drop-down list. The dialog shows
 * the same items array that setDataList gives the adapter. It reports the picked position back
 * through onItemSelected, which moves the selection and then tells the change listener. setAdapter
 * is blocked, so items must come through setDataList.
 */
package net.melsafen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class CustomSpinner extends Spinner implements ItemGridDialog.ItemSelectListener {

	public SpinnerItem[] items;
	public Context context;
	private OnItemSelectedChangeListener itemSelectedChangeListener;

	/** Told of each pick the user makes in the dialog. */
	public interface OnItemSelectedChangeListener {
		void onItemSelectedChanged(int position);
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * The position indexes both items and the adapter, since both hold the same array. The
	 * listener hears only picks made in the dialog, not setSelection calls from code such as
	 * setSelectedId.
	 */
	@Override
	public void onItemSelected(int position) {
		setSelection(position);
		if (itemSelectedChangeListener != null)
			itemSelectedChangeListener.onItemSelectedChanged(position);
	}

	public void setItemSelectedChangeListener(OnItemSelectedChangeListener listener) {
		itemSelectedChangeListener = listener;
	}

	/**
	 * 
	 * @return selected id
	 */
	public Long getSelectedId() {
		// Returns null when the spinner has no selected item.
		SpinnerItem selectedItem = (SpinnerItem) getSelectedItem();

		if (selectedItem != null)
			return selectedItem.getId();

		return null;
	}

	@Override
	public boolean performClick() {
		new ItemGridDialog(context, items, this, getPrompt() == null ? null : getPrompt().toString()).show();
		return true;
	}

	@Override
	public void setAdapter(final SpinnerAdapter adapter) {
		throw new IllegalStateException("Use setDataList");
	}

	public void setDataList(SpinnerItem[] items) {
		this.items = items;

		super.setAdapter(new ArrayAdapter<SpinnerItem>(context, ThemeManagerFactory.getThemeManager().resolveResId(7),
				ThemeManagerFactory.getThemeManager().resolveResId(24), items));

	}

	public void setSelectedId(Long brandId) {

		// Selects the first item whose id equals brandId, and leaves the selection as it was when
		// none matches. items must already be set by setDataList.
		for (int i = 0; i < items.length; i++) {
			if (items[i].getId().equals(brandId)) {
				setSelection(i);
				break;
			}
		}
	}

}
