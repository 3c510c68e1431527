/*
 * A grid layout manager that can size the RecyclerView to its content instead of the space it is
 * given. onMeasure measures every item through the recycler and adds up item sizes along the
 * orientation, then lets EXACTLY specs override the totals. The measured width and height of each
 * item pass through a shared two-element buffer.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class WrapAbleRtlGridLayoutManager extends RtlGridLayoutManager {

    /**
     * Scratch buffer reused by every measureChild call: index 0 holds the width and index 1 the
     * height, both including margins.
     */
    private int[] measuredSize;

    public WrapAbleRtlGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        measuredSize = new int[2];
    }

    /**
     * If the recycler throws, the exception is ignored and measuredDimension keeps the previous
     * item's values, so that item is counted at the previous item's size.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position,
                              int widthSpec, int heightSpec, int[] measuredDimension) {
        View view = null;
        try {
            view = recycler.getViewForPosition(position);
        } catch (Exception e) {
            // swallow exception
        }
        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

            // Child specs are derived from the given parent specs, minus this manager's padding,
            // and from the child's own layout params.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(), p.height);

            view.measure(childWidthSpec, childHeightSpec);

            measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            // The view is returned to the recycler right after measuring, so it can be reused for
            // the actual layout.
            recycler.recycleView(view);
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        // Along the orientation, only items where i % getSpanCount() == 0 add their size; across it, item 0
        // alone sets the size. For example, if getSpanCount() returned 3 with six items of height 100, the
        // height would be 200.
        for (int i = 0; i < getItemCount(); i++) {
            // Both specs are UNSPECIFIED, so each item takes the size its layout params and
            // content ask for.
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), measuredSize);

            if (getOrientation() == RecyclerView.HORIZONTAL) {
                if (i % getSpanCount() == 0)
                    width += measuredSize[0];
                if (i == 0)
                    height = measuredSize[1];
            } else {
                if (i % getSpanCount() == 0)
                    height += measuredSize[1];
                if (i == 0)
                    width = measuredSize[0];
            }
        }
        // In AT_MOST or UNSPECIFIED mode the summed size is used as is. With no items, both sizes
        // stay 0 unless a mode is EXACTLY.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }
        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        }

        setMeasuredDimension(width, height);
    }
}
