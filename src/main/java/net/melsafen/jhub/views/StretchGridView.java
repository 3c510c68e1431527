/*
 * Caps a GridView at a number of rows by telling its adapter, which must implement
 * MaxItemsAdapter, how many items to expose, and it reports each change to an optional
 * RowLimitListener. The limit comes from the maxNumberOfRows attribute or setMaxNumberOfRows and
 * is reapplied on every onMeasure.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class StretchGridView extends GridView {

	public interface RowLimitListener {
		void onRowsReset();

		void onRowsLimited(int max);
	}

	private int maxRows;
	private RowLimitListener listener;
	private int columnCount;

	public StretchGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	public StretchGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public StretchGridView(Context context) {
		super(context);
		maxRows = -1;
	}

	private void applyMaxRows(int maxRows) {
		if (maxRows == -1)
			return;

		int numColumnsCompat = getNumColumnsCompat();

		if (numColumnsCompat <= 0) {
			return;
		}

		// A change in column count clears the old limit and notifies the listener before a new one
		// is set.
		if (numColumnsCompat != columnCount) {
			columnCount = numColumnsCompat;
			if (listener != null)
				listener.onRowsReset();
			
			((MaxItemsAdapter) getAdapter()).setMaxItems(null);
		}

		int max = numColumnsCompat * maxRows;

		if (getAdapter().getCount() > max) {
			columnCount = numColumnsCompat;
			if (listener != null)
				listener.onRowsLimited(max);
			((MaxItemsAdapter) getAdapter()).setMaxItems(max);
		} else if (getAdapter().getCount() < max && getAdapter().getCount() > numColumnsCompat) {
			// fewer items than allowed: retry with the number of full rows the items fill
			int calcMaxRows = getAdapter().getCount() / numColumnsCompat;
			columnCount = numColumnsCompat;
			// With 3 columns, maxRows 2 and 5 items, 5 < 6, so the retry uses 5/3 = 1 row and then
			// limits the adapter to 3 items, hiding the partial row.
			applyMaxRows(calcMaxRows == 0 ? 1 : calcMaxRows);
		}
	}

	private void readAttributes(AttributeSet attrs) {
		maxRows = attrs.getAttributeIntValue("net.melsafen.jhub.views", "maxNumberOfRows", -1);
	}

	private int getNumColumnsCompat() {
		return getNumColumns();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		applyMaxRows(maxRows);

		// WRAP_CONTENT becomes AT_MOST a very large size so that every allowed row is measured;
		// the shift keeps that size clear of the two mode bits MeasureSpec keeps at the top.
		if (getLayoutParams().height == LayoutParams.WRAP_CONTENT)
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					View.MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setListener(RowLimitListener listener) {
		this.listener = listener;
	}

	public void setMaxNumberOfRows(int maxRows) {
		// -1 is ignored, so this can set or change a limit but not remove one.
		if (maxRows != -1)
			this.maxRows = maxRows;
	}
}
