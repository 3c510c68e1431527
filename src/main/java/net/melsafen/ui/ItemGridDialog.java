/*
 * A dialog that shows SpinnerItem labels in a grid, reports the tapped position to an
 * ItemSelectListener, then closes. The layout, title section, title text, grid, row layout and
 * selector are all looked up by position through the theme resolver. The prompt and the labels are
 * shown with Persian digits.
 */
package net.melsafen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DeviceUtils;

public class ItemGridDialog extends ThemedDialog implements AdapterView.OnItemClickListener {

	private ItemSelectListener listener;

	public ItemGridDialog(Context context, SpinnerItem[] items, ItemSelectListener listener, String prompt) {
		super(context, ThemeManagerFactory.getThemeManager().resolveResId(0));

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ThemeManagerFactory.getThemeManager().resolveResId(1));

		this.listener = listener;

		final ThemeResolver themeManager = ThemeManagerFactory.getThemeManager();

		// A null prompt hides the whole title section rather than leaving an empty title.
		if (prompt == null)
			((LinearLayout) findViewById(themeManager.resolveResId(19))).setVisibility(View.GONE);
		else
			((TextView) findViewById(themeManager.resolveResId(20))).setText(DeviceUtils.toPersianDigits(prompt));

		final GridView grid = (GridView) findViewById(ThemeManagerFactory.getThemeManager().resolveResId(21));

		grid.setAdapter(new ItemAdapter(context, items));
		grid.setOnItemClickListener(this);
		grid.setSelector(ThemeManagerFactory.getThemeManager().resolveResId(23));
	}

	/**
	 * The grid position indexes the same items array the caller passed in, so CustomSpinner can
	 * use it directly as a selection index.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		listener.onItemSelected(position);
		dismiss();
	}

	public class ItemAdapter extends ArrayAdapter<SpinnerItem> {

		public Context context;

		public ItemAdapter(Context context, SpinnerItem[] items) {
			super(context, 0, items);
			this.context = context;
		}

		/**
		 * Reuses convertView when one is given and inflates the row layout (position 6) only for
		 * new rows. The label view (position 22) is looked up again on every call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(ThemeManagerFactory.getThemeManager().resolveResId(6), null);
			}

			TextView labelView = (TextView) rowView.findViewById(ThemeManagerFactory.getThemeManager().resolveResId(
					22));
			labelView.setText(DeviceUtils.toPersianDigits(getItem(position).getLabel()));

			return rowView;
		}

	}

	public static interface ItemSelectListener {
		void onItemSelected(int position);
	}

}
