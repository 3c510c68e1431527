/*
 * Reports taps on a RecyclerView's empty area. A tap-up under no child calls TapListener.onTap and
 * is consumed, while touches over children pass through untouched.
 */
package net.melsafen.jhub.listeners;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

	private GestureDetector gestureDetector;
	private TapListener listener;

	public RecyclerTouchListener(Context context, final TapListener listener) {
		this.listener = listener;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Returning true makes the detector report the tap-up, which triggers onTap.
				return true;
			}

		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

		// only taps on empty space, outside any child, are reported
		View child = rv.findChildViewUnder(e.getX(), e.getY());
		// The child check runs first, so the gesture detector only sees events outside any child.
		if (child == null && gestureDetector.onTouchEvent(e)) {
			this.listener.onTap();
			return true;
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
	}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

	public interface TapListener {

		public void onTap();

	}

}
