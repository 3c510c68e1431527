/*
 * Grid RecyclerView whose span count is computed from android:columnWidth and android:numColumns
 * at each measure pass. When both are set, numColumns caps the width-based count; numColumns alone
 * fixes the count; with neither, the manager keeps its current count, which starts at one.
 * Construction installs an RtlGridLayoutManager and disables change animations, and adds no
 * spacing decoration.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;

public class BarAutoFitRecyclerView extends RecyclerView {
    /**
     * Cap or fixed column count from android:numColumns, or -1 when absent.
     */
    private int numColumns = -1;
    private int columnWidth = -1;

    public RtlGridLayoutManager layoutManager;

    public BarAutoFitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public BarAutoFitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BarAutoFitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = new int[]{
                    android.R.attr.columnWidth,
                    android.R.attr.numColumns
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            // attrsArray.length - 1 is index 1, the numColumns entry, because TypedArray indices
            // follow the order of attrsArray.
            numColumns = array.getInt(attrsArray.length - 1, -1);
            array.recycle();
        }

        layoutManager = new RtlGridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator != null && itemAnimator instanceof SimpleItemAnimator) {
            SimpleItemAnimator defaultItemAnimator = (SimpleItemAnimator) itemAnimator;
            defaultItemAnimator.setSupportsChangeAnimations(false);
        }
    }

    public RtlGridLayoutManager getManager() {
        return layoutManager;
    }

    public int getNumColumns() {
        return numColumns;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int spanCount = -1;
        if (columnWidth > 0) {
            // Example: a 1080 px width with 200 px columns rounds 5.4 to 5. With numColumns 3 the
            // min gives 3; with numColumns 8 it stays 5.
            spanCount = Math.max(1, Math.round((float) getMeasuredWidth() / columnWidth));
            if (numColumns > 0)
                spanCount = Math.min(numColumns, spanCount);
        } else if (numColumns > 0)
            spanCount = numColumns;
        // spanCount stays -1 only when neither attribute is positive, and the manager's current
        // span count is then left untouched.
        if (spanCount > 0)
            layoutManager.setSpanCount(spanCount);
    }

    /**
     * The new manager replaces the field, so onMeasure resizes it on the next pass.
     */
    public void setSmoothScrollManager(SmoothScrollGridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        setLayoutManager(this.layoutManager);
    }
}
