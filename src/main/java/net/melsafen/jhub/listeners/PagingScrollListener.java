/*
 * Abstract RecyclerView scroll listener that tracks whether the user is dragging and calls
 * onScrollDown or onScrollUp when the vertical step exceeds scrollThreshold. It also calls
 * onPositionLoaded once for each adapter position the first time it becomes visible. Reported
 * positions stay in loadedPositions until clearLoadedPositions, after which visible items are
 * reported again. The layout manager must be an RtlGridLayoutManager.
 */
package net.melsafen.jhub.listeners;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.views.RtlGridLayoutManager;

public abstract class PagingScrollListener extends RecyclerView.OnScrollListener {

	private int scrollThreshold;

	public void clearLoadedPositions() {
		this.loadedPositions.clear();
	}

	private boolean dragging;

	private List<Integer> loadedPositions = new ArrayList<>();

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		super.onScrollStateChanged(recyclerView, newState);

		switch (newState) {
			// Dragging has been completed
			case RecyclerView.SCROLL_STATE_IDLE:
				setDragging(false);

				break;

			// User is dragging
			case RecyclerView.SCROLL_STATE_DRAGGING:
				setDragging(true);
				break;
		}
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

		// Positive dy is downward: dy 12 above the threshold calls onScrollDown, and dy -12 calls
		// onScrollUp.
		boolean scrolledTooFarUp = Math.abs(dy) > scrollThreshold;
		if (scrolledTooFarUp) {
			if (dy > 0) {
				onScrollDown();
			}
			else {
				onScrollUp();
			}
		}

		int startIndex = ((RtlGridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		int lastIndex = ((RtlGridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

		if (lastIndex == RecyclerView.NO_POSITION) {
			return;
		}

		// Only the first and last visible positions are checked. With 4 to 9 visible and 0 to 7
		// already reported, 8 and 9 are added and reported in order.
		if (loadedPositions.indexOf(startIndex) == -1 || loadedPositions.indexOf(lastIndex) == -1) {
			// a not yet reported position came into view
			List<Integer> newItems = new ArrayList<>();
			for (int i = startIndex; i <= lastIndex; i++) {
				if (loadedPositions.indexOf(i) == -1) {
					loadedPositions.add(i);
					newItems.add(i);
				}
			}

			if (!newItems.isEmpty()) {
				for (Integer item : newItems) {
					onPositionLoaded(item);
				}
			}
		}
	}

	public void setDragging(Boolean dragging) {
		this.dragging = dragging;
	}

	public void onPositionLoaded(Integer i) {

	}

	public boolean isDragging() {
		return dragging;
	}

	public void onScrollUp() {

	}

	public void onScrollDown() {

	}

}
