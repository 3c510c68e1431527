/*
 * A CoordinatorLayout behavior for a BottomNavigationView that accepts every nested scroll and, on
 * each scroll step, animates the bar back to a vertical offset of zero, so scrolling never leaves
 * it moved off its place.
 */
package net.melsafen.jhub.behavior;

import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {
    public BottomNavigationBehavior(Context context, AttributeSet attributeSet) {
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       BottomNavigationView child, View directTargetChild, View target,
                                       int nestedScrollAxes) {
        // Returning true for any axis means onNestedScroll is called for horizontal scrolls as
        // well as vertical ones.
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        showBottomNavigationView(child);
    }

    private void showBottomNavigationView(BottomNavigationView view) {
        // The scroll distances are ignored: whatever offset the bar has, each scroll step animates
        // it back to translationY 0.
        view.animate().translationY(0);
    }
}
