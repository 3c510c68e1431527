/*
 * ProgressBar that colours its drawables with SRC_ATOP colour filters on every API level. Each
 * constructor calls applyTint, which starts from the theme accent colour and lets the CustomView
 * styleable attributes override it. It then filters the indeterminate drawable, the whole progress
 * drawable and, optionally, the first two layers of a layered progress drawable. The two setters
 * change a single drawable's filter afterwards.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import net.melsafen.jhub.R;

public class CompatProgressBar extends ProgressBar {

    public CompatProgressBar(Context context) {
        super(context);
        applyTint(null);
    }

    public CompatProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(attrs);
    }

    public CompatProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTint(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompatProgressBar(Context context, AttributeSet attrs, int defStyle, int styleRes) {
        super(context, attrs, defStyle, styleRes);
        applyTint(attrs);
    }

    public void applyTint(AttributeSet attrs) {
        // The framework colorAccent attribute exists from Lollipop on; earlier versions resolve
        // the app's own colorAccent.
        int resColorId = android.R.attr.colorAccent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            resColorId = R.attr.colorAccent;

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(resColorId, typedValue, true);
        // With resolveRefs true, data holds the resolved accent colour, which is the default for
        // both tints.
        @ColorInt int progressTint = typedValue.data;
        @ColorInt int indeterminateTint = typedValue.data;
        // null stands for "not given" for the two per-layer tints.
        Integer progressDefTint = null;
        Integer progressInDefTint = null;
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomView);
            // Each override applies only when its attribute is present, so an absent attribute
            // keeps the accent colour.
            if (typedArray.hasValue(R.styleable.CustomView_cvProgressTint))
                progressTint = typedArray.getColor(R.styleable.CustomView_cvProgressTint, typedValue.data);
            if (typedArray.hasValue(R.styleable.CustomView_cvIndeterminateTint))
                indeterminateTint = typedArray.getColor(R.styleable.CustomView_cvIndeterminateTint, typedValue.data);
            if (typedArray.hasValue(R.styleable.CustomView_cvProgressDefaultTint))
                progressDefTint = typedArray.getColor(R.styleable.CustomView_cvProgressDefaultTint, -1);
            if (typedArray.hasValue(R.styleable.CustomView_cvProgressTintIndeterminate))
                progressInDefTint = typedArray.getColor(R.styleable.CustomView_cvProgressTintIndeterminate, -1);
            typedArray.recycle();
        }

        // mutate gives this bar its own drawable state, so the filter does not spread to other
        // views that share the same drawable resource.
        if (getIndeterminateDrawable() != null)
            getIndeterminateDrawable().mutate().
                    setColorFilter(indeterminateTint, PorterDuff.Mode.SRC_ATOP);

        if (getProgressDrawable() != null) {
            getProgressDrawable().mutate().
                    setColorFilter(progressTint, PorterDuff.Mode.SRC_ATOP);

            // Per-layer tints are attempted only when the progress drawable is a LayerDrawable and
            // at least one per-layer attribute was given. Both operands of the non-short-circuit &
            // and | are always evaluated.
            if (getProgressDrawable().mutate() instanceof LayerDrawable &
                    (progressDefTint != null | progressInDefTint != null)) {
                LayerDrawable ld = (LayerDrawable) getProgressDrawable().mutate();
                // Applied after the whole-drawable filter, so these are the last filters set on
                // layers 0 and 1. A missing layer throws, and the catch lets the other layer and
                // the rest of the setup still run.
                if (progressDefTint != null)
                    try {
                        ld.getDrawable(0).
                                setColorFilter(progressDefTint, PorterDuff.Mode.SRC_ATOP);
                    } catch (Exception ignored) {
                    }
                if (progressInDefTint != null)
                    try {
                        ld.getDrawable(1).
                                setColorFilter(progressInDefTint, PorterDuff.Mode.SRC_ATOP);
                    } catch (Exception ignored) {
                    }
            }
        }
    }

    public void setIndeterminateTintColor(@ColorInt int color) {
        // Replaces whatever filter applyTint set on the indeterminate drawable.
        getIndeterminateDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void setProgressTintColor(@ColorInt int color) {
        // Replaces the filter on the whole progress drawable. applyTint is not re-run, so any
        // per-layer tints are not reapplied here.
        getProgressDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
