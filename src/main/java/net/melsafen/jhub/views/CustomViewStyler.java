/*
 * Applies styling from the CustomView XML attributes to views: a tinted background for an
 * ImageView, and tinted left and right compound drawables for a TextView. Each method resolves
 * drawables from a TypedArray, tints them when the tint attribute names a color resource, applies
 * them, and then recycles the array.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsafen.jhub.R;

/**
 * Reads R.styleable.CustomView by index: 0 is the background, 1 its tint color, 2 and 3 the left
 * and right compound drawables, and 4 their shared tint color.
 */
public class CustomViewStyler {

    /**
     * Leaves the view untouched when no background attribute resolves to a drawable.
     */
    public static void applyBackground(ImageView imageView, Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CustomView);

        Drawable src;

        // Below Lollipop the drawable is resolved from its resource id through AppCompatResources.getDrawable
        // rather than TypedArray.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            src = arr.getDrawable(R.styleable.CustomView_cvBackground);
        } else {
            int srcAttr = arr.getResourceId(R.styleable.CustomView_cvBackground, -1);
            if (srcAttr != -1) {
                src = android.support.v7.content.res.AppCompatResources.getDrawable(context, srcAttr);
            } else {
                src = null;
            }
        }

        if (src != null) {
            int color;

            // getResourceId yields an id only when the attribute references a resource; a tint
            // written as a literal color returns -1 and the drawable stays untinted.
            int colorAttr = arr.getResourceId(R.styleable.CustomView_cvBackgroundTint, -1);
            if (colorAttr != -1) {
                color = ContextCompat.getColor(context, colorAttr);
                DrawableCompat.setTint(src, color);
            }

            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setBackground(src);
            } else {
                imageView.setBackgroundDrawable(src);
            }
        }

        // Placed after every branch so the array is recycled on each path.
        arr.recycle();
    }

    /**
     * If neither side resolves, the TextView is not touched; otherwise both sides are set and the
     * top and bottom compound drawables are replaced with null.
     */
    public static void applyCompoundDrawables(TextView textView, Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CustomView);

        Drawable left, right;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            left = arr.getDrawable(R.styleable.CustomView_cvDrawableLeft);
            right = arr.getDrawable(R.styleable.CustomView_cvDrawableRight);
        } else {
            int leftAttr = arr.getResourceId(R.styleable.CustomView_cvDrawableLeft, -1);
            int rightAttr = arr.getResourceId(R.styleable.CustomView_cvDrawableRight, -1);

            if (leftAttr != -1) {
                left = android.support.v7.content.res.AppCompatResources.getDrawable(context, leftAttr);
            } else {
                left = null;
            }

            if (rightAttr != -1) {
                right = android.support.v7.content.res.AppCompatResources.getDrawable(context, rightAttr);
            } else {
                right = null;
            }
        }

        if (left != null || right != null) {
            int color;

            // One tint serves both sides, and each side is tinted only when present.
            int colorAttr = arr.getResourceId(R.styleable.CustomView_cvDrawableTint, -1);

            if (left != null && colorAttr != -1) {
                color = ContextCompat.getColor(context, colorAttr);
                DrawableCompat.setTint(left, color);
            }

            if (right != null && colorAttr != -1) {
                color = ContextCompat.getColor(context, colorAttr);
                DrawableCompat.setTint(right, color);
            }

            // Intrinsic bounds size each drawable to its own dimensions.
            textView.setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);
        }

        arr.recycle();
    }
}
