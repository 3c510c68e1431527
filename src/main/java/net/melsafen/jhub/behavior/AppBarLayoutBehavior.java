/*
 * Extends the app bar behavior so that drag gestures started on the app bar itself are refused.
 */
package net.melsafen.jhub.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

public class AppBarLayoutBehavior extends AppBarLayout.Behavior {

	public AppBarLayoutBehavior(Context context, AttributeSet attrs) {
		super();

		// The app bar can't be dragged by itself
		setDragCallback(new DragCallback() {
			@Override
			public boolean canDrag(AppBarLayout appBarLayout) {
				// Refuses unconditionally, whatever the current scroll state.
				return false;
			}
		});
	}
}
