/*
 * A LinearLayoutManager whose smooth scrolls use a custom time per pixel, set from a fixed 80 ms
 * per inch and the screen density. It has only the four-argument constructor used when the manager
 * is declared in XML.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class SmoothLinearLayoutManager extends LinearLayoutManager {

    public SmoothLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {

        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Delegates unchanged to LinearSmoothScroller's own implementation.
                        return super.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel equal 80 divided by dots per inch. For example,
                        // at 320 dpi this gives 0.25 ms per pixel, so a 1000 px scroll takes about
                        // 250 ms.
                        return 80f / displayMetrics.densityDpi;
                    }
                };
        // The target must be set before startSmoothScroll hands the scroller to the RecyclerView.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

}
