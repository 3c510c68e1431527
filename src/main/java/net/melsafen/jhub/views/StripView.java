/*
 * Lays adapter views out as a grid of equal columns, capped at a maximum number of rows. The
 * column count comes from measured width divided by columnWidth; when it differs from lastColumns,
 * onMeasure calls layoutForRows, which picks an item limit, passes it to the adapter and listener,
 * and then has layoutChildren rebuild rows of horizontal containers. Child views are cached by
 * position and reused on each rebuild. setAdapter and setMaxNumberOfRows set lastColumns to -1, so
 * the next measure rebuilds.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import app.log.LoggerFactory;
public class StripView extends LinearLayout {
    static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("StripView");

    StripAdapter adapter;
    /**
     * Column count of the last build; -1 forces a rebuild on the next measure.
     */
    private int lastColumns;
    private StripListener listener;
    /**
     * Without attributes there is no row limit; from XML, a missing maxNumberOfRows gives -1,
     * which stops layoutForRows.
     */
    private int maxRows = Integer.MAX_VALUE;
    private int columnWidth;
    /**
     * Views already created for each adapter position, passed back to the adapter as convertView.
     */
    Map<Integer, View> childViews = new HashMap<>();
    boolean fillWidth = true;

    public StripView(Context context) {
	super(context);
	init();
    }

    public StripView(Context context, AttributeSet attrs) {
	super(context, attrs);
	readAttributes(attrs);
	init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public StripView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	readAttributes(attrs);
	init();
    }

    private void init() {

    }

    public void setListener(StripListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	super.onLayout(changed, l, t, r, b);

	if (changed && getWidth() > 0 && getAdapter() != null) {

	    if (lastColumns != getNumColumns()) {
	    }
	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	if (getMeasuredWidth() > 0 && getAdapter() != null) {
	    if (lastColumns != getNumColumns()) {
		layoutForRows(maxRows);
		// Measures again so the children just added are sized.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
    }

    // maxRows: -1 leaves the current layout untouched
    private void layoutForRows(int maxRows) {

	if (maxRows == -1)
	    return;

	// if width changed
	int columns = getNumColumns();
	if (columns > 0) {
	    if (columns != lastColumns) {
		lastColumns = columns;
		if (listener != null) listener.onColumnsChanged();
		getAdapter().setItemLimit(null);
	    }

	    // Example: 1000 px measured width and 300 px columns give 3 columns; with 2 rows the limit
	    // is 6, so 8 items are limited to 6, while 5 items (fewer than 6, more than 3) recurse
	    // with 5 / 3 = 1 row and end limited to 3.
	    int itemsLimit = maxRows * columns;

	    if (getAdapter().getCount() > itemsLimit) {
		lastColumns = columns;
		if (listener != null) listener.onRowsLimited(itemsLimit);
		getAdapter().setItemLimit(itemsLimit);
	    } else if (getAdapter().getCount() < itemsLimit && getAdapter().getCount() > columns) {
		int nextMaxRows = getAdapter().getCount() / columns;
		lastColumns = columns;
		layoutForRows(nextMaxRows == 0 ? 1 : nextMaxRows);
		return;
	    }

	    layoutChildren();

	}
    }

    private void layoutChildren() {
	Runnable runnable = new Runnable() {
	    @Override
	    public void run() {
		if (getMeasuredWidth() == 0 || getAdapter() == null)
		    return;

		// Uses the maxRows field, not the value layoutForRows was called with.
		int count = Math.min(getAdapter().getCount(), getNumColumns()
			* maxRows);

		int width = columnWidth;
		// Example: 1000 px width, 20 px padding on each side and 3 columns give (1000 − 40) / 3 =
		// 320 px per item.
		if (fillWidth)
		    width = (getMeasuredWidth() - getPaddingRight() - getPaddingLeft())
			    / getNumColumns();

		// A single row is laid out horizontally with items added straight to this view; otherwise
		// each row is its own horizontal container stacked vertically.
		boolean singleRow = count <= lastColumns;

		if (singleRow) {
		    setOrientation(HORIZONTAL);
		} else {
		    setOrientation(VERTICAL);
		}

		ViewGroup rowGroup = null;
		for (int i = 0; i < count; i++) {
		    // A new row container starts every lastColumns items.
		    if ((!singleRow && (i % lastColumns == 0 || rowGroup == null))) {
			rowGroup = getRowContainer();
			addView(rowGroup, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		    } else if (singleRow) {
			rowGroup = StripView.this;
		    }

                    View convertView = childViews.get(i);
                    // A cached view is detached from its old row first, since a view can have only
                    // one parent.
                    if (convertView != null && convertView.getParent() != null)
                        ((ViewGroup) convertView.getParent()).removeView(convertView);
                    convertView = getAdapter().getView(i, convertView, rowGroup);
                    childViews.put(i, convertView);

                    convertView.setLayoutParams(new LinearLayout.LayoutParams(
				width, LayoutParams.WRAP_CONTENT));

		    rowGroup.addView(convertView);
		}

		// Drops cached views past the shown count so they are recreated if the limit grows.
		for (int i = count; i < getAdapter().getCount(); i++)
		    childViews.remove(i);

	    }
	};

	// With no children the build runs at once; otherwise the old views are removed and the build
	// is posted to run after the current pass.
	if (getChildCount() == 0)
	    runnable.run();
	else {
	    removeAllViews();
	    post(runnable);
	}
    }

    private ViewGroup getRowContainer() {
	LinearLayout row = new LinearLayout(getContext());
	row.setLayoutParams(new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT));
	row.setOrientation(HORIZONTAL);

	return row;
    }

    private void readAttributes(AttributeSet attrs) {
	if (attrs != null) {
	    maxRows = attrs.getAttributeIntValue(
		    "net.melsafen.jhub.views", "maxNumberOfRows", -1);
	    int[] attrsArray = new int[] { android.R.attr.columnWidth };
	    TypedArray ta = getContext().obtainStyledAttributes(attrs,
		    attrsArray);
	    columnWidth = ta.getDimensionPixelSize(0, -1);
	    ta.recycle();
	}
    }

    public void setMaxNumberOfRows(int value) {
	if (maxRows != value) {
	    maxRows = value;

	    // Clearing the views and resetting lastColumns makes the next measure rebuild for the new
	    // limit.
	    this.removeAllViews();
	    this.lastColumns = -1;
	    requestLayout();
	}
    }

    private int getNumColumns() {
	// Returns 0 before measurement or when columnWidth is 0, as happens when no attributes were
	// given; layoutForRows then does nothing.
	if (getMeasuredWidth() != 0 && columnWidth != 0)
	    return getMeasuredWidth() / columnWidth;
	else
	    return 0;
    }

    public StripAdapter getAdapter() {
	return adapter;
    }

    public void setAdapter(StripAdapter adapter) {
        childViews.clear();
	this.adapter = adapter;
	lastColumns = -1;
	requestLayout();
    }

    public void setFill(boolean fill) {
	this.fillWidth = fill;
    }

    public interface StripListener {
        void onColumnsChanged();
        void onRowsLimited(int itemsLimit);
    }
}
