/*
 * Reads scroll direction from the first visible row. When its index changes, the index decides the
 * direction. Otherwise the row's top offset in pixels is compared with the threshold.
 * lastFirstItem and lastTop carry that state between onScroll calls. setListView must be called
 * first, or every top reads as 0.
 */
package net.melsafen.jhub.views;

import android.view.View;
import android.widget.AbsListView;

import net.melsafen.jhub.listener.ScrollCallback;

/**
 * Hides the floating buttons while a list scrolls down by more than the threshold and shows them
 * again when it scrolls up; the list's own callback, if any, is called after.
 */
class FabScrollListener implements AbsListView.OnScrollListener {

    private final FloatingActionButton button;
    private final FloatingActionButton[] others;
    private ScrollCallback customScrollListener;
    private AbsListView listView;
    /**
     * Stays 0 until set, so any offset change at all toggles the buttons.
     */
    private int scrollThreshold;
    private int lastFirstItem;
    private int lastTop;

    FabScrollListener(FloatingActionButton button, FloatingActionButton... others) {
        this.button = button;
        this.others = others;
    }

    void setCustomScrollListener(ScrollCallback customScrollListener) {
        this.customScrollListener = customScrollListener;
    }

    void setListView(AbsListView listView) {
        this.listView = listView;
    }

    void setScrollThreshold(int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (customScrollListener != null) {
            customScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = listView != null && listView.getChildCount() > 0 ? listView.getChildAt(0) : null;
        int top = first == null ? 0 : first.getTop();
        if (firstVisibleItem == lastFirstItem) {
            // A positive delta means the row moved up, that is, a scroll down. For example,
            // lastTop -10 and top -40 give delta 30. With threshold 20 the buttons hide and
            // lastTop becomes -40.
            int delta = lastTop - top;
            if (Math.abs(delta) > scrollThreshold) {
                show(delta < 0);
                // lastTop moves only once the threshold is passed, so small steps add up until
                // together they exceed it.
                lastTop = top;
            }
        } else {
            // A smaller index means the list scrolled up, which shows the buttons.
            show(firstVisibleItem < lastFirstItem);
            lastFirstItem = firstVisibleItem;
            lastTop = top;
        }
        if (customScrollListener != null) {
            customScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void show(boolean visible) {
        if (visible) {
            button.show();
        } else {
            button.hide();
        }
        for (FloatingActionButton other : others) {
            if (visible) {
                other.show();
            } else {
                other.hide();
            }
        }
    }
}
