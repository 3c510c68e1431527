/*
 * A seek bar that runs bottom to top, built by rotating a normal horizontal seek bar. Measure
 * specs and sizes are swapped on the way into and out of the superclass, and drawing is rotated,
 * so the superclass always works in horizontal terms. Touches map the vertical position to
 * progress, and the stored listener receives one user-initiated change for each handled touch
 * event.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends CompatSeekBar {

    /**
     * Kept locally so the listener can be detached and reattached around programmatic progress
     * updates.
     */
    private SeekBar.OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
        applyTint(null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTint(attrs);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and shifting by the view height moves the horizontal drawing
        // into the view's bounds, so the low end of the bar is at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures as if horizontal, so the width and height results are swapped
        // back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the sizes swapped so the superclass lays out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // start dragging
            case MotionEvent.ACTION_UP: // stop dragging
            case MotionEvent.ACTION_MOVE: // update progress

                // Inverts y, so the top is max and the bottom is 0. For example, with max 100 and
                // height 400, a touch at y=100 gives 100 − 25 = 75. Values outside 0 to max are
                // clamped by the superclass's setProgress.
                int val = getMax() - (int) (getMax() * event.getY() / getHeight());
                // The listener is detached during setProgress, so the superclass callback does not
                // fire; the listener then gets a single call with fromUser set to true.
                super.setOnSeekBarChangeListener(null);
                setProgress(val);
                super.setOnSeekBarChangeListener(listener);

                if (listener != null)
                    listener.onProgressChanged(this, getProgress(), true);
                break;
        }
        // Consumes every event while enabled, including actions other than down, up and move.
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener);
        this.listener = listener;
    }

    @Override
    public void setProgress(int p) {
        super.setProgress(p);
        // Resends the current size so the superclass recomputes the thumb position for the rotated
        // layout.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
