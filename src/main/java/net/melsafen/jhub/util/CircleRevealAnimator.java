/*
 * Expands a colored circle from a target view until it covers the container's first child, then
 * turns that child into a full-size block of the same color and runs an optional callback.
 * startAnimation drives three ValueAnimators with the same duration and interpolator. One grows
 * the circle's size, one raises alpha from 0.4 to 1, and one slides the left padding from the
 * target's screen x to slightly past the left edge. The last two only write the alpha and offsetX
 * fields, and the size animator's listener applies all three values to the views on each update.
 * The container's first child must be a ViewGroup.
 */
package net.melsafen.jhub.util;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.TargetApi;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout.LayoutParams;

public class CircleRevealAnimator {

	private ViewGroup container;
	private View target;
	private int color;
	private Runnable endAction;
	private int screenX;
	private int offsetX;
	private float alpha;
	
	/**
	 * Length in milliseconds shared by all three animators; it must be changed before start to
	 * take effect.
	 */
	int duration = 350;
	
	public CircleRevealAnimator(ViewGroup container, View target, int color, Runnable endAction) {
		this.container = container;
		this.target = target;
		this.color = color;
		this.endAction = endAction;
	}

	@TargetApi(11)
	private void startAnimation() {
		int[] target_pos = new int[2];
		target.getLocationOnScreen(target_pos);
		// The starting padding equals the target's left edge on screen, so the circle begins where
		// the target is.
		screenX = target_pos[0];
		
		int endOffsetX = GeneralUtil.dpToPx(4);
		
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(color);
		final ViewGroup child = (ViewGroup) container.getChildAt(0);
		container.setPadding(screenX, 0, 0, 0);
		child.setBackgroundDrawable(circle);
		// The final diameter is the screen width plus endOffsetX on each side, and the offset
		// animator ends at -endOffsetX, so the circle overshoots both edges equally. For example,
		// if dpToPx(4) gives 8 on a 1080-pixel-wide screen, the circle ends spanning -8 to 1088.
		int endSize = 2 * endOffsetX + container.getResources().getDisplayMetrics().widthPixels;
		// The circle starts at the target's own width.
		ValueAnimator va = ValueAnimator.ofInt(target.getWidth(), endSize);
		va.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Update views to reflect the new value
				int val = (Integer) animation.getAnimatedValue();
				// offsetX and alpha hold whatever the other two animators last wrote.
				container.setPadding(offsetX, 0, 0, 0);
				child.getLayoutParams().width = val;
				child.getLayoutParams().height = val;
				child.setAlpha(alpha);
			}
		});
		va.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// At the end the oval background is replaced by a plain fill, and the child is
				// stretched to fill the container with the padding removed, so the final state no
				// longer depends on screen width.
				ViewGroup finalView = (ViewGroup)container.getChildAt(0);
				finalView.setBackgroundColor(color);
				container.setPadding(0, 0, 0, 0);
				finalView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				finalView.setAlpha(1);
				container.requestLayout();
				if (endAction != null)
					endAction.run();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		va.setInterpolator(new DecelerateInterpolator());
		va.setDuration(duration);

		ValueAnimator val = ValueAnimator.ofFloat(0.4f, 1);
		val.setInterpolator(new DecelerateInterpolator());
		val.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				alpha = (Float) animation.getAnimatedValue();
			}
		});
		val.setDuration(duration);
		
		ValueAnimator val2 = ValueAnimator.ofInt(screenX, -endOffsetX);
		val2.setInterpolator(new DecelerateInterpolator());
		val2.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				offsetX = (Integer) animation.getAnimatedValue();
			}
		});
		val2.setDuration(duration);
		
		val2.start();
		val.start();
		va.start();
		
		// The container is made visible only after all three animators have been started.
		container.setVisibility(View.VISIBLE);
	}

	public void start() {
		startAnimation();
	}

}
