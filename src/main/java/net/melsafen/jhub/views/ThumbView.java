/*
 * An image view that reshapes its measured size to a square or a 21:29.7 portrait box, depending
 * on the scale type. The type comes only from the integer resource referenced by the thumbView
 * style, and scale_vertical chooses whether height or width drives the shape.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import net.melsafen.jhub.R;

public class ThumbView extends AppCompatImageView {

    private int scaleType;
    private Boolean scaleVertical = false;

    /**
     * Without attributes, scaleType stays 0 and the view is measured square from its width.
     */
    public ThumbView(Context context) {
        super(context);
    }

    public ThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public ThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        Resources.Theme curTheme = getContext().getTheme();
        TypedArray ta = curTheme.obtainStyledAttributes(
                R.style.thumbView,
                new int[]{R.attr.tumb_scale_type});
        int thumbViewStyle = ta.getResourceId(0, 0);
        ta.recycle();
        scaleType = getResources().getInteger(thumbViewStyle);
        scaleVertical = attrs.getAttributeBooleanValue("net.melsafen.jhub.views", "scale_vertical", false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Types other than 0 and 1 keep the superclass measurement unchanged.
        switch (scaleType) {
            case 0:

                if (scaleVertical)
                    setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
                else
                    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
                break;
            case 1:
                // For example, a width of 300 gives a height of (int)(300 × 29.7 / 21.0) = 424.
                // With scale_vertical, the width is derived from the height instead.
                if (scaleVertical)
                    setMeasuredDimension((int) (getMeasuredHeight() * 21 / 29.7), getMeasuredHeight());
                else
                    setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 29.7 / 21.0));
                break;
        }
    }

    /**
     * Takes effect at the next measure pass; this method does not request a layout itself.
     */
    public void setScale(int scale) {
        scaleType = scale;
    }
}
