/*
 * A LinearLayoutManager whose smooth scrolls run at 80 ms per inch and end with the target item
 * snapped to the top. smoothScrollToPosition creates a new SpeedSmoothScroller for each call, and
 * the scroller gets its direction from the enclosing manager.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SmoothScrollerLayoutManager extends LinearLayoutManager {
    public SmoothScrollerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }


    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A fresh scroller is needed for each call, because the target position is set on it
        // before it is started.
        SpeedSmoothScroller linearSmoothScroller =
                new SpeedSmoothScroller(recyclerView.getContext());

        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    private class SpeedSmoothScroller extends LinearSmoothScroller {
        /**
         * Time in milliseconds to scroll one inch; calculateSpeedPerPixel converts it to a
         * per-pixel figure.
         */
        private final float MILLISECONDS_PER_INCH = 80f;

        public SpeedSmoothScroller(Context c) {
            super(c);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // For example, at 480 dpi this gives 80 / 480 ≈ 0.167 ms per pixel, so a 600 px scroll
            // takes about 100 ms.
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return SmoothScrollerLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // -1 is SNAP_TO_START, which aligns the target's top edge with the list's top.
            return -1;
        }

    }

}
