package net.melsafen.jhub.views.snap;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import app.log.LoggerFactory;

/**
 * Chooses the view to snap to and the scroll offset that lines it up with the configured gravity.
 * Only LinearLayoutManager and its subclasses ever get a snap view; any other layout manager
 * yields null.
 */
@SuppressLint("RestrictedApi")
class GravitySnapHelper {

	private boolean includeEdges;
	private int gravity;
	private GravitySnapDelegate.SnapPositionListener listener;
	/**
	 * Set by findSnapView when it picks a view. It is cleared when a new settle begins and after
	 * the idle callback, so each pick is reported at most once.
	 */
	private boolean hasSnapTarget;

	private OrientationHelper verticalHelper;
	private OrientationHelper horizontalHelper;
	private static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("GravityDelegate");

	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// A new settle discards the earlier pick, so findSnapView must set the flag again
			// before the idle report can fire.
			if (newState == RecyclerView.SCROLL_STATE_SETTLING)
				hasSnapTarget = false;
			if (newState == RecyclerView.SCROLL_STATE_IDLE && hasSnapTarget) {
				if (listener != null) {
					// -1 is RecyclerView.NO_POSITION. findEdgePosition returns it for CENTER
					// gravity and for non-linear layout managers, so CENTER never notifies the
					// listener.
					int edgePosition = findEdgePosition(recyclerView);
					if (edgePosition != -1)
						listener.onSnapPositionChanged(edgePosition);
				}
				hasSnapTarget = false;
			}
		}
	};

	/**
	 * Primary constructor for GravitySnapHelper.
	 *
	 * @param gravity Can be one of: {@link Gravity#TOP},
	 *                        * {@link Gravity#BOTTOM},
	 *                        * {@link Gravity#START},
	 *                        * {@link Gravity#END},
	 *                        * {@link Gravity#CENTER}.
	 * <p>
	 *                        {@link Gravity#TOP} and {@link Gravity#BOTTOM} only work with a vertical  layout managers,
	 *                        {@link Gravity#START} and {@link Gravity#END} only support with a horizontal ones.
	 *                        <p><strong>WARNING:</strong> You cannot use the more precise {@link Gravity#RIGHT} or
	 *                        {@link Gravity#LEFT}. {@link IllegalArgumentException} will be thrown if you try so.</p>
	 * @param includeEdges    {@code true} for enable snapping to all edges
	 *            (ie. START snapping enabled list will be
	 *            snapped when coming from right without
	 *            scrolling to the beginning of list)
	 */
	public GravitySnapHelper(int gravity, boolean includeEdges, GravitySnapDelegate.SnapPositionListener listener) {
		// Only these five exact values pass. LEFT, RIGHT and combined values such as
		// CENTER_VERTICAL all throw.
		if(gravity != Gravity.CENTER
				&& gravity != Gravity.START
				&& gravity != Gravity.END
				&& gravity != Gravity.BOTTOM
				&& gravity != Gravity.TOP) {
			throw new IllegalArgumentException("Invalid gravity value. Use CENTER | START | END | BOTTOM | TOP constants");
		}
		this.includeEdges = includeEdges;
		this.gravity = gravity;
		this.listener = listener;
	}


	/*
	 * Vertical middle aligned views have the same top and bottom padding
	 * End aligned views have only bottom padding
	 * If you don't want padding,just set clipToPadding=false on your recyclerView
	 */
	private int distanceToCenter(RecyclerView.LayoutManager layoutManager,
								 View targetView, OrientationHelper helper) {
		// Integer halving truncates: a child starting at 200 with size 101 gives a centre of 250.
		final int childCenter = helper.getDecoratedStart(targetView)
				+ (helper.getDecoratedMeasurement(targetView) / 2);
		final int containerCenter;
		if (layoutManager.getClipToPadding()) {
			containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
		} else {
			containerCenter = helper.getEnd() / 2;
		}
		// Positive when the child centre lies past the container centre: a child centre of 300
		// against 240 gives 60.
		return childCenter - containerCenter;
	}

	/*
	 * End aligned views have only bottom padding
	 * If you don't want padding,just set clipToPadding=false on your recyclerView
	 */
	private int distanceToEnd(View targetView, OrientationHelper helper) {
		return helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
	}

	private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
		int childCount = layoutManager.getChildCount();
		// With no attached children there is nothing to snap to.
		if (childCount == 0) {
			return null;
		}

		View closestChild = null;
		int center;
		boolean reverseLayout = false;
		if (layoutManager.getClipToPadding()) {
			center = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
		} else {
			center = helper.getEnd() / 2;
		}
		if (layoutManager instanceof LinearLayoutManager) {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
			reverseLayout = linearLayoutManager.getReverseLayout();
			int firstChild = reverseLayout? linearLayoutManager.findLastVisibleItemPosition() : linearLayoutManager.findFirstVisibleItemPosition();
			int lastChild = reverseLayout? linearLayoutManager.findFirstVisibleItemPosition() : linearLayoutManager.findLastVisibleItemPosition();
			// -1 means the layout manager reported no matching child, so no view is looked up for
			// it.
			if (lastChild == -1 || firstChild == -1) {
				return null;
			}
			//workaround for two halfs when first/last child is visible
			View lastView =  layoutManager.findViewByPosition(lastChild);
			// Exact float comparison: only a ratio of precisely 1 short-circuits, and anything
			// else falls through to the distance scan.
			float visibleRatio = (helper.getTotalSpace() - helper.getDecoratedStart(lastView)) / (float) helper.getDecoratedMeasurement(lastView);
			if (visibleRatio == 1) {
				return lastView;
			}

			View firstView =  layoutManager.findViewByPosition(firstChild);
			visibleRatio = helper.getDecoratedEnd(firstView) / (float) helper.getDecoratedMeasurement(firstView);
			if (visibleRatio == 1) {
				return firstView;
			}
		}

		int absClosest = Integer.MAX_VALUE;

		// Strict less-than keeps the earliest child when two are equally close.
		for (int i = 0; i < childCount; i++) {
			final View child = layoutManager.getChildAt(i);
			int childCenter = helper.getDecoratedStart(child)
					+ (helper.getDecoratedMeasurement(child) / 2);
			int absDistance = Math.abs(childCenter - center);

			  /* if child center is closer than previous closest, set it as closest  */
			if (absDistance < absClosest) {
				absClosest = absDistance;
				closestChild = child;
			}
		}
		return closestChild;
	}

	private int findEdgePosition(RecyclerView recyclerView) {
		boolean oneLayoutManager = false;
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if(layoutManager instanceof LinearLayoutManager) //no need for testing GridLayoutManager, because GridLayoutManager is inherited from LinearLayoutManager
			oneLayoutManager = true;
		if(oneLayoutManager) {
			// CENTER matches neither branch and falls through to NO_POSITION.
			if(gravity == Gravity.START || gravity == Gravity.TOP)
				return ((LinearLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition();
			if(gravity == Gravity.END || gravity == Gravity.BOTTOM)
				return ((LinearLayoutManager)layoutManager).findLastCompletelyVisibleItemPosition();
		}
		return RecyclerView.NO_POSITION;
	}


	private int distanceToStart(View targetView, OrientationHelper helper) {
		return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
	}

	private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
		// Created on first use and then kept, even if a later call passes a different layout
		// manager.
		if(horizontalHelper == null)
			horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
		return horizontalHelper;
	}

	private View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
		int firstChild = RecyclerView.NO_POSITION;
		boolean reverseLayout = false;
		if (layoutManager instanceof LinearLayoutManager) {

			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
			reverseLayout = linearLayoutManager.getReverseLayout();
			firstChild = reverseLayout? linearLayoutManager.findFirstVisibleItemPosition() : linearLayoutManager.findLastVisibleItemPosition();
			int spanCount = (layoutManager instanceof GridLayoutManager) ?
					((GridLayoutManager) layoutManager).getSpanCount() : 1;
			// Equals spanCount: 1 for a linear list, 3 for a three-span grid. The fallback
			// therefore steps over one full group of spans.
			int increment = 1 * (spanCount - 1 + 1);
			if(firstChild == RecyclerView.NO_POSITION) {
				return null;
			}
			View firstView =  layoutManager.findViewByPosition(firstChild);
			float visibleRatio = (helper.getTotalSpace() - helper.getDecoratedStart(firstView)) / (float) helper.getDecoratedMeasurement(firstView);
			// Which end counts as the last item flips with reverseLayout.
			boolean isLastItem = reverseLayout? linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1 :
					linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
			// A ratio above 0.5 keeps this view, otherwise the neighbour is taken. At the list's
			// edge the neighbour step is skipped, and includeEdges alone decides between this view
			// and null.
			if (visibleRatio > 0.5f && !isLastItem) {  // view more visible
				return firstView;
			} else if(includeEdges && isLastItem) {  //last item, snap at edges enabled
				return firstView;
			} else if (isLastItem) {  //last item, snap at edges disabled
				return null;
			} else {  // next view more visible
				// The step direction also flips with reverseLayout.
				return reverseLayout? layoutManager.findViewByPosition(firstChild + increment)
						: layoutManager.findViewByPosition(firstChild - increment);
			}
		}

		return null;
	}


	private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
		if(verticalHelper == null)
			verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
		return verticalHelper;
	}


	private View findEndView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
		if (layoutManager instanceof LinearLayoutManager) {
			boolean reverseLayout = false;
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
			reverseLayout = linearLayoutManager.getReverseLayout();
			int lastChild = reverseLayout? linearLayoutManager.findLastVisibleItemPosition() : linearLayoutManager.findFirstVisibleItemPosition();
			int spanCount = (layoutManager instanceof GridLayoutManager) ?
					((GridLayoutManager) layoutManager).getSpanCount() : 1;
			int increment = 1 * (spanCount - 1 + 1);
			if(lastChild == RecyclerView.NO_POSITION) {
				return null;
			}
			View lastView =  layoutManager.findViewByPosition(lastChild);
			float visibleRatio = helper.getDecoratedEnd(lastView) / (float) helper.getDecoratedMeasurement(lastView);
			// Mirrors findStartView: the end tested for the last item is the opposite one for the
			// same reverseLayout value.
			boolean isLastItem = !reverseLayout ? linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1 :
					linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
			if (visibleRatio > 0.5f && !isLastItem) {  // view more visible
				return lastView;
			} else if(includeEdges && isLastItem) {  //last item, snap at edges enabled
				return lastView;
			} else if(isLastItem) { //last item, snap at edges disabled
				return null;
			} else { //next view more visible
				return !reverseLayout ? layoutManager.findViewByPosition(lastChild + increment)
						: layoutManager.findViewByPosition(lastChild - increment);
			}
		}

		return null;
	}


	public View findSnapView(RecyclerView.LayoutManager layoutManager) {
		View snapView = null;
		if (layoutManager instanceof LinearLayoutManager) {
			switch (gravity) {
				case Gravity.CENTER:
					// The vertical check wins when the layout scrolls both ways, so only the vertical
					// helper is used then.
					if(layoutManager.canScrollVertically())
						snapView = findCenterView(layoutManager, getVerticalHelper(layoutManager));
					else if(layoutManager.canScrollHorizontally())
						snapView = findCenterView(layoutManager, getHorizontalHelper(layoutManager));
					break;
				case Gravity.START:
					snapView = findEndView(layoutManager, getHorizontalHelper(layoutManager));
					break;
				case Gravity.END:
					snapView = findStartView(layoutManager, getHorizontalHelper(layoutManager));
					break;
				case Gravity.TOP:
					snapView = findEndView(layoutManager, getVerticalHelper(layoutManager));
					break;
				case Gravity.BOTTOM:
					snapView = findStartView(layoutManager, getVerticalHelper(layoutManager));
					break;
			}
		}
		// Recorded for the scroll listener; a null result also clears any earlier pick.
		hasSnapTarget = (snapView != null);
		return snapView;

	}

	public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
		if(recyclerView != null) {
			// Clears any fling listener already set on the view; the delegate runs this before its
			// superclass attach.
			recyclerView.setOnFlingListener(null);
			// Without a listener no scroll listener is added, because there is nobody to notify on
			// idle.
			if(listener != null)
				recyclerView.addOnScrollListener(scrollListener);
		}
	}

	public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
		// Slots are x then y. A gravity that does not match an axis leaves its slot at 0, so TOP
		// on a horizontal-only layout gives {0, 0}.
		int[] out = new int[2];
		if(layoutManager.canScrollHorizontally()) {
			switch (gravity) {
				case Gravity.START:
					out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
					break;
				case Gravity.CENTER:
					out[0] = distanceToCenter(layoutManager, targetView, getHorizontalHelper(layoutManager));
					break;
				case Gravity.END:
					out[0] = distanceToEnd(targetView, getHorizontalHelper(layoutManager));
					break;
			}
		} else {
			out[0] = 0;
		}

		if(layoutManager.canScrollVertically()) {
			switch (gravity) {
				case Gravity.TOP:
					out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
					break;
				case Gravity.CENTER:
					out[1] = distanceToCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
					break;
				case Gravity.BOTTOM:
					out[1] = distanceToEnd(targetView, getVerticalHelper(layoutManager));
					break;
			}

		} else {
			out[1] = 0;
		}
		log.debug("out: " + out[0] + " " + out[1]);
		return out;
	}
}
