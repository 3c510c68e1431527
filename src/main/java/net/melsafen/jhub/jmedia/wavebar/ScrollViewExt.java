/*
 * Wraps a horizontal scroll view so that drag handling can be switched off and each scroll change
 * is passed to one optional listener. While scrollingEnabled is false, onInterceptTouchEvent and
 * onTouchEvent both return false without calling the superclass. Touches then neither scroll the
 * view nor get taken from its children, but scrollTo calls still move it. onScrollChanged lets the
 * superclass run first and then hands the new and old offsets to the listener, if one is set.
 */
package net.melsafen.jhub.jmedia.wavebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ScrollViewExt extends HorizontalScrollView {

    private ScrollListener scrollListener = null;

    public ScrollViewExt(Context context) {
        super(context);
    }

    public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts true, so the view scrolls normally until setEnableScrolling(false) is called.
     */
    private boolean scrollingEnabled = true;

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public void setEnableScrolling(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        super.setOnScrollChangeListener(onScrollChangeListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isScrollingEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isScrollingEnabled()) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setScrollViewListener(ScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
