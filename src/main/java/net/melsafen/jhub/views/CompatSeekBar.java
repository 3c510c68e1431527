/*
 * SeekBar counterpart of the progress-bar tinting. applyTint, called from every constructor,
 * resolves the theme accent colour and lets CustomView attributes override the thumb, progress,
 * indeterminate and per-layer tints. Each tint is applied as an SRC_ATOP colour filter on a
 * mutated drawable. It also tints the thumb, and it tracks per-layer tints with boolean flags
 * instead of nullable values.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.TypedValue;

import net.melsafen.jhub.R;

public class CompatSeekBar extends AppCompatSeekBar {

    public CompatSeekBar(Context context) {
        super(context);
        applyTint(null);
    }

    public CompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(attrs);
    }

    public CompatSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTint(attrs);
    }

    public void applyTint(AttributeSet attrs) {
        // Lollipop and later have the framework colorAccent; older devices fall back to the
        // app-defined attribute.
        int resColorId = android.R.attr.colorAccent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            resColorId = R.attr.colorAccent;

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(resColorId, typedValue, true);
        @ColorInt int thumbTint = typedValue.data;
        @ColorInt int progressTint = typedValue.data;
        @ColorInt int indeterminateTint = typedValue.data;
        // -1 is only a placeholder; hasDefTint and hasInDefTint decide whether these values are
        // used.
        @ColorInt int progressDefTint = -1;
        @ColorInt int progressInDefTint = -1;
        boolean hasDefTint = false, hasInDefTint = false;
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomView);
            if (typedArray.hasValue(R.styleable.CustomView_cvThumbTint))
                thumbTint = typedArray.getColor(R.styleable.CustomView_cvThumbTint, typedValue.data);
            if (typedArray.hasValue(R.styleable.CustomView_cvProgressTint))
                progressTint = typedArray.getColor(R.styleable.CustomView_cvProgressTint, typedValue.data);
            if (typedArray.hasValue(R.styleable.CustomView_cvIndeterminateTint))
                indeterminateTint = typedArray.getColor(R.styleable.CustomView_cvIndeterminateTint, typedValue.data);
            // The flags are recorded separately because any int, including -1, is a valid colour.
            hasDefTint = typedArray.hasValue(R.styleable.CustomView_cvProgressDefaultTint);
            if (hasDefTint)
                progressDefTint = typedArray.getColor(R.styleable.CustomView_cvProgressDefaultTint, -1);
            hasInDefTint = typedArray.hasValue(R.styleable.CustomView_cvProgressTintIndeterminate);
            if (hasInDefTint)
                progressInDefTint = typedArray.getColor(R.styleable.CustomView_cvProgressTintIndeterminate, -1);
            typedArray.recycle();
        }

        // getThumb is only available from Jelly Bean on, so older devices keep an untinted thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getThumb() != null)
            getThumb().mutate().setColorFilter(thumbTint, PorterDuff.Mode.SRC_ATOP);
        // mutate separates this view's drawable state, so tinting does not affect other views
        // built from the same resource.
        if (getIndeterminateDrawable() != null)
            getIndeterminateDrawable().mutate().
                    setColorFilter(indeterminateTint, PorterDuff.Mode.SRC_ATOP);

        if (getProgressDrawable() != null) {
            getProgressDrawable().mutate().
                    setColorFilter(progressTint, PorterDuff.Mode.SRC_ATOP);
            // Per-layer work runs only for a LayerDrawable with at least one per-layer attribute.
            // The non-short-circuit & and | evaluate both sides.
            if (getProgressDrawable().mutate() instanceof LayerDrawable &
                    (hasDefTint | hasInDefTint)) {
                LayerDrawable ld = (LayerDrawable) getProgressDrawable().mutate();
                // The layer 0 and layer 1 filters are set after the whole-drawable filter. A
                // drawable with fewer layers throws, and the catch lets the remaining steps
                // finish.
                if (hasDefTint)
                    try {
                        ld.getDrawable(0).
                                setColorFilter(progressDefTint, PorterDuff.Mode.SRC_ATOP);
                    } catch (Exception ignored) {
                    }
                if (hasInDefTint)
                    try {
                        ld.getDrawable(1).
                                setColorFilter(progressInDefTint, PorterDuff.Mode.SRC_ATOP);
                    } catch (Exception ignored) {
                    }
            }
        }
    }
}
