package net.melsafen.jhub.views;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Attached to a horizontal list nested in a vertical one: while a drag on it is more sideways
 * than up or down, the enclosing list may not take the gesture over.
 */
public class RecyclerAttachment implements RecyclerView.OnItemTouchListener {

	private float startX, startY;

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startX = e.getX();
			startY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			boolean sideways = Math.abs(e.getX() - startX) > Math.abs(e.getY() - startY);
			rv.getParent().requestDisallowInterceptTouchEvent(sideways);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
