/*
 * Makes a floating action button react to nested scrolling in a CoordinatorLayout: it accepts
 * every nested scroll, hides the button when content scrolls down while it is visible, and shows
 * it again on an upward scroll.
 */
package net.melsafen.jhub.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import net.melsafen.jhub.views.SVFloatingActionButton;

public class SVFloatingActionButtonBehavior extends CoordinatorLayout.Behavior<SVFloatingActionButton> {
    public SVFloatingActionButtonBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, SVFloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts every axis; when dyConsumed is zero the button is left as it is.
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, SVFloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // The visibility checks keep hide and show from being called again while the button is
        // already in that state.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }
}
