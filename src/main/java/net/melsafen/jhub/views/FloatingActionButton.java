/*
 * An image button that hides by sliding down out of its laid-out spot and shows by sliding back,
 * either animated or at once. Every show and hide variant goes through setVisibleInternal, which
 * checks the shared shown flag so a repeated request does nothing. If the button has no height
 * yet, the move waits for the next pre-draw pass. The attach methods give a FabScrollListener this
 * button, the list and a threshold read from resources, then install it as the list's scroll
 * listener so it can show and hide the button as the list scrolls.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ImageButton;

import net.melsafen.jhub.R;
import net.melsafen.jhub.listener.ScrollCallback;
import net.melsafen.jhub.util.ViewAnimationProxy;

/**
 * An ImageButton that slides out of view below its parent when hidden
 * and can follow the scrolling of a list.
 */
public class FloatingActionButton extends ImageButton {

    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Target visibility, true from init. setVisibleInternal updates it before any movement starts,
     * so it reflects the last request rather than a finished animation.
     */
    private boolean shown;
    /**
     * Pixel offset read from a dimension resource and passed to each FabScrollListener this button
     * creates.
     */
    private int scrollThreshold;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        shown = true;
        scrollThreshold = getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold);
    }

    private void setViewTranslationY(View view, float translationY) {
        if (ViewAnimationProxy.needsProxy) {
            ViewAnimationProxy.wrap(view).setTranslationY(translationY);
        } else {
            ViewTranslationHelper.setTranslationY(view, translationY);
        }
    }

    /**
     * force skips both the same-state check and the zero-height deferral; only the deferred
     * pre-draw retry sets it.
     */
    private void setVisibleInternal(final boolean visible, final boolean animate, boolean force) {
        if (shown != visible || force) {
            shown = visible;
            final int height = getHeight();
            // When force is set and the height is still 0, the hide offset falls back to the
            // bottom margin alone.
            if (height == 0 && !force) {
                // Not laid out yet: retry once the view is about to be drawn
                ViewTreeObserver vto = getViewTreeObserver();
                // If the observer is no longer alive, no listener is added and the code below runs
                // with a height of 0.
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The observer is fetched again because the one captured earlier may
                            // have been replaced since.
                            ViewTreeObserver currentVto = getViewTreeObserver();
                            if (currentVto.isAlive()) {
                                currentVto.removeOnPreDrawListener(this);
                            }
                            // force is needed because shown already equals visible, so a plain
                            // call would return without moving the button.
                            setVisibleInternal(visible, animate, true);
                            return true;
                        }
                    });
                    return;
                }
            }


            int translationY = 0;
            if (visible) {
                translationY = 0;
            } else {
                // Example: a height of 56 px and a bottomMargin of 16 px give a hide offset of 72
                // px, which moves the button past the space its margin reserved.
                translationY = (height + getMarginBottom());
            }

            if (animate) {
                // API 12 and up animate over 200 ms through the view's property animator. Older
                // versions jump straight to the offset even when animate is true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    animate().setInterpolator(interpolator).setDuration(200).translationY(translationY);
                } else {
                    setViewTranslationY(FloatingActionButton.this, translationY);
                }
            } else {
                setViewTranslationY(FloatingActionButton.this, translationY);
            }

            // Before Honeycomb, clickability is toggled by hand
            if (!isHoneycomb()) {
                // Making clickability follow the new visibility keeps a hidden button from
                // answering taps.
                setClickable(visible);
            }
        }
    }

    private boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Only MarginLayoutParams carry a bottom margin. Any other layout params, or none, give 0, so
     * the hide offset then equals the height.
     */
    private int getMarginBottom() {
        int marginBottom = 0;
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }
        return marginBottom;
    }

    /**
     * Shows the button with animation.
     */
    public void show() {
        showAnimated(true);
    }

    public void attachToListView(AbsListView listView) {
        attachToListViewWithListener(listView, null);
    }

    /**
     * The listener is fully configured before it is registered, so the list never reports a scroll
     * to a half-set listener. Registering replaces any scroll listener the list already had.
     */
    public void attachToListViewWithListener(AbsListView listView, ScrollCallback customOnScrollListener) {
        final FabScrollListener listener = new FabScrollListener(this);
        listener.setCustomScrollListener(customOnScrollListener);
        listener.setListView(listView);
        listener.setScrollThreshold(scrollThreshold);
        listView.setOnScrollListener(listener);
    }

    /**
     * The extra buttons go to the same listener so one list can drive several buttons; no custom
     * callback is set on this path.
     */
    public void attachToListViewWithButtons(AbsListView listView, FloatingActionButton... buttons) {
        final FabScrollListener listener = new FabScrollListener(this, buttons);
        listener.setListView(listView);
        listener.setScrollThreshold(scrollThreshold);
        listView.setOnScrollListener(listener);
    }


    /**
     * Shows the button.
     *
     * @param animate If true the transition will be animated, otherwise the button will be immediately displayed.
     */
    public void showAnimated(boolean animate) {
        // Not forced, so showing an already shown button does nothing.
        setVisibleInternal(true, animate, false);
    }

    /**
     * Hides the button with animation.
     */
    public void hide() {
        hideAnimated(true);
    }

    /**
     * Hides the button.
     *
     * @param animate If true the transition will be animated, otherwise the button will be immediately hidden.
     */
    public void hideAnimated(boolean animate) {
        // Not forced, so hiding an already hidden button does nothing.
        setVisibleInternal(false, animate, false);
    }
}
