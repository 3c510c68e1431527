/*
 * A container that inflates a two-bar progress layout, pins it to its own bottom edge and keeps
 * both bars moving for as long as the view lives. All of this happens once, in setUpAnimations,
 * which every constructor calls. Each bar gets an outward animation and a return animation whose
 * end listeners start each other, so the pair loops without a repeat count. setVisibility passes
 * the state to the inflated root as well as to this container.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import net.melsafen.jhub.R;

public class IndeterminateProgressView extends RelativeLayout {

    private View progressRoot;
    private View progress1;
    private View progress2;

    public IndeterminateProgressView(Context context) {
        super(context);
        setUpAnimations();
    }

    public IndeterminateProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpAnimations();
    }

    public IndeterminateProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpAnimations();
    }

    private void setUpAnimations() {
        // The layout is inflated with a null parent, so the XML root's own layout parameters are
        // dropped; the parameters built just below replace them.
        progressRoot = LayoutInflater.from(getContext()).inflate(R.layout.indeterminate_progress, null);

        LayoutParams l = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressRoot.setLayoutParams(l);

        progress1 = progressRoot.findViewById(R.id.progress1);
        progress2 = progressRoot.findViewById(R.id.progress2);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Clears any children so that progressRoot becomes the only one.
        removeAllViews();
        addView(progressRoot);

        // Both halves of a loop are loaded before either listener is set, because each listener
        // captures the other half as a final local.
        final Animation toRight = AnimationUtils.loadAnimation(getContext(), R.anim.indeterminate_progress_right);
        final Animation toRightFinished = AnimationUtils.loadAnimation(getContext(), R.anim.indeterminate_progress_right_back);

        toRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the outward pass ends, the bar switches to its return pass; the return
                // listener below does the reverse, so progress1 alternates indefinitely.
                progress1.setAnimation(toRightFinished);
                toRightFinished.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        toRightFinished.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progress1.setAnimation(toRight);
                toRight.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        progress1.setAnimation(toRight);
        // Starts the first outward pass; every later pass comes only from the listeners.
        toRight.start();

        // Mirror of the progress1 loop in the other direction, running alongside it on progress2.
        final Animation toLeft = AnimationUtils.loadAnimation(getContext(), R.anim.indeterminate_progress_left);
        final Animation toLeftFinished = AnimationUtils.loadAnimation(getContext(), R.anim.indeterminate_progress_left_back);

        toLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progress2.setAnimation(toLeftFinished);
                toLeftFinished.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        toLeftFinished.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progress2.setAnimation(toLeft);
                toLeft.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        progress2.setAnimation(toLeft);
        toLeft.start();

        progressRoot.setVisibility(VISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {
        // Applies the state to the inflated root too, so hiding this view also hides the bars
        // inside it.
        progressRoot.setVisibility(visibility);
        super.setVisibility(visibility);
    }
}
