/*
 * Applies a given Typeface to spanned text, both when drawing and when measuring, and fakes any
 * bold or italic that the paint already asked for but the new typeface cannot supply.
 */
package net.melsafen.jhub.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class TypefaceSynthSpan extends TypefaceSpan  {
    private final Typeface typeface;

    public TypefaceSynthSpan(final String family, final Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    // Fakes bold/italic styles the current paint has but the new typeface lacks
    private static void applyTypeface(final Paint paint, final Typeface tf) {
        final Typeface old = paint.getTypeface();
        final int oldStyle = old == null ? 0 : old.getStyle();
        // These are the style bits set before but missing in tf: for example, an old BOLD_ITALIC
        // (3) with a tf of ITALIC (2) gives 3 & ~2 = 1, so only bold is faked.
        final int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(final TextPaint drawState) {
        applyTypeface(drawState, typeface);
    }

    @Override
    public void updateMeasureState(final TextPaint paint) {
        applyTypeface(paint, typeface);
    }
}
