/*
 * CoordinatorLayout whose scrolling can be switched off. While allowForScroll is false, both
 * onStartNestedScroll variants refuse nested scrolls, so behaviors never receive them. Touch
 * events that reach the layout itself are consumed without being handled.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DisableAbleCoordinatorLayout extends CoordinatorLayout {

    private boolean allowForScroll = true;

    public DisableAbleCoordinatorLayout(Context context) {
        super(context);
    }

    public DisableAbleCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAllowForScroll() {
        return allowForScroll;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        // && short-circuits, so super is not consulted while scrolling is disabled.
        return allowForScroll && super.onStartNestedScroll(child, target, axes);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        return allowForScroll && super.onStartNestedScroll(child, target, axes, type);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning true claims the gesture, so later events of the same stream still arrive here
        // and are dropped.
        if (allowForScroll)
            return super.onTouchEvent(e);
        else
            return true;
    }

    public void setAllowForScroll(boolean allowForScroll) {
        this.allowForScroll = allowForScroll;
    }
}
