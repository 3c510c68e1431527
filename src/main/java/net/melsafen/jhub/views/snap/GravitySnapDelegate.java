package net.melsafen.jhub.views.snap;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.e0;
import android.view.View;

/**
 * Routes snap-view lookup and distance calculation to a single GravitySnapHelper.
 */
public class GravitySnapDelegate extends e0 {

	private final GravitySnapHelper snapHelper;

	public GravitySnapDelegate(int gravity) {
		// No edge snapping and no listener, so no scroll listener is registered.
		this(gravity, false, null);
	}

	public GravitySnapDelegate(int gravity, boolean enableSnapLastItem, SnapPositionListener listener) {
		snapHelper = new GravitySnapHelper(gravity, enableSnapLastItem, listener);
	}

	@Override
	public void a(@Nullable RecyclerView recyclerView) {
		// Runs first so an existing fling listener is cleared before super.a.
		snapHelper.attachToRecyclerView(recyclerView);
		super.a(recyclerView);
	}

	@Override
	public View c(RecyclerView.LayoutManager layoutManager) {
		return snapHelper.findSnapView(layoutManager);
	}


 	@Override
	public int[] a(RecyclerView.LayoutManager layoutManager, View targetView) {
		return snapHelper.calculateDistanceToFinalSnap(layoutManager, targetView);
	}

	public interface SnapPositionListener {
		void onSnapPositionChanged(int position);
	}
}
