/*
 * A grid layout manager whose smooth scrolls stop with the target item aligned to the top edge of
 * the list. The inner scroller asks the enclosing manager for the scroll direction and overrides
 * only the vertical snap.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class SmoothScrollGridLayoutManager extends RtlGridLayoutManager {

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        GridSmoothScroller linearSmoothScroller =
                new GridSmoothScroller(recyclerView.getContext());

        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    private class GridSmoothScroller extends LinearSmoothScroller {

        public GridSmoothScroller(Context c) {
            super(c);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Uses the enclosing layout manager's direction toward the target position.
            return SmoothScrollGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // -1 is LinearSmoothScroller.SNAP_TO_START. The target's top edge lines up with the
            // list's top, instead of the list scrolling only until the item becomes visible.
            return -1;
        }

    }

    /**
     * Protected, so only subclasses or code in this package can create it; it passes a null
     * context and a span count of 0 to RtlGridLayoutManager.
     */
    protected SmoothScrollGridLayoutManager() {
        super(null, 0);
    }

}
