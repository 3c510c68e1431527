/*
 * Snaps RecyclerView items to a gravity by subclassing LinearSnapHelper and handing both the
 * choice of snap view and the remaining scroll distance to a GravitySnapHelper built from the same
 * arguments. The base class keeps its own fling handling and calls back into the two overridden
 * methods.
 */
package net.melsafen.jhub.views.snap;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.View;

public class GravitySnapDelegate extends LinearSnapHelper {

	private final GravitySnapHelper snapHelper;

	public GravitySnapDelegate(int gravity) {
		// Edge snapping is off and there is no listener, so attaching adds no scroll listener.
		this(gravity, false, null);
	}

	public GravitySnapDelegate(int gravity, boolean enableSnapLastItem, SnapPositionListener listener) {
		snapHelper = new GravitySnapHelper(gravity, enableSnapLastItem, listener);
	}

	@Override
	public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
		// Runs first so an existing fling listener is cleared before super.attachToRecyclerView.
		snapHelper.attachToRecyclerView(recyclerView);
		super.attachToRecyclerView(recyclerView);
	}

	@Override
	public View findSnapView(RecyclerView.LayoutManager layoutManager) {
		return snapHelper.findSnapView(layoutManager);
	}


 	@Override
	public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
		return snapHelper.calculateDistanceToFinalSnap(layoutManager, targetView);
	}

	public interface SnapPositionListener {
		void onSnapPositionChanged(int position);
	}
}
