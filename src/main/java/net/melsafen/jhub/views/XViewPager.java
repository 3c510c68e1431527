/*
 * ViewPager whose swipe paging can be turned off from code or from XML. When it is off, touch
 * events are neither intercepted nor handled, so they go to the child views and swiping does not
 * change pages.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.melsafen.jhub.R;

public class XViewPager extends ViewPager {

	private boolean sweepEnabled = true;

	public XViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	public XViewPager(Context context) {
		super(context);
		applyAttributes(context, null);
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		// Without attributes, swiping stays enabled.
		if (attrs == null)
			return;

		TypedArray valArray = context.obtainStyledAttributes(attrs,
				R.styleable.XViewPager, 0, 0);
		try {
			// The first XViewPager styleable attribute controls swiping and defaults to true. The
			// array is recycled even if reading it fails.
			setEnabledSweeping(valArray.getBoolean(0, true));
		} finally {
			valArray.recycle();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (sweepEnabled)
			return super.onInterceptTouchEvent(ev);

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (sweepEnabled)
			return super.onTouchEvent(ev);

		return false;
	}

	public void setEnabledSweeping(boolean sweepEnabled) {
		this.sweepEnabled = sweepEnabled;
	}

}
