/*
 * An image view that resizes its measured box to one of several fixed aspect ratios, chosen by an
 * integer scale type, and writes the same size into the LazyPicture it shows. The default type
 * comes from an integer resource referenced by the thumbView style. A layout attribute can
 * override it, and setType can change it later, which triggers a relayout. At the end of every
 * measure, an optional SizeListener receives the picture's size.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.picture.LazyPicture;

public class StoreThumbView extends AppCompatImageView {

    /**
     * Optional; called at the end of onMeasure, and only when a picture is set.
     */
    private SizeListener listener;
    private int scaleType;
    private Boolean scaleVertical = false;
    private LazyPicture lazyPicture;

    static {
        LoggerFactory.getInstance().getLogger("StoreThumbView");
    }

    /**
     * Without attributes, readAttributes is skipped: scaleType stays 0 and scaleVertical stays
     * false, so the view is measured square from its width.
     */
    public StoreThumbView(Context context) {
        super(context);
    }

    public StoreThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public StoreThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Reads tumb_scale_type from the thumbView style as a resource id, then loads that integer
     * resource as the default type. A tumb_scale_type attribute with no namespace in the layout
     * overrides the default. scale_vertical is read from the package namespace and defaults to
     * false. The background is styled last.
     */
    protected void readAttributes(Context context, AttributeSet attrs) {
        Resources.Theme curTheme = getContext().getTheme();
        TypedArray ta = curTheme.obtainStyledAttributes(
                R.style.thumbView,
                new int[]{R.attr.tumb_scale_type});
        int thumbViewStyle = ta.getResourceId(0, 0);
        ta.recycle();
        scaleType = getResources().getInteger(thumbViewStyle);
        scaleType = attrs.getAttributeIntValue(null, "tumb_scale_type", scaleType);
        scaleVertical = attrs.getAttributeBooleanValue("net.melsafen.jhub.views", "scale_vertical", false);

        CustomViewStyler.applyBackground(this, context, attrs);
    }

    public LazyPicture getLazyPicture() {
        return lazyPicture;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The drawable must be a LazyPicture or null; any other drawable type makes this cast
        // throw.
        LazyPicture pic = (LazyPicture) getDrawable();
        switch (scaleType) {
            // Square. The side is the measured height when scaleVertical is set, otherwise the
            // measured width.
            case 0:
                if (scaleVertical) {
                    if (pic != null) {
                        pic.setWidth(getMeasuredHeight());
                        pic.setHeight(getMeasuredHeight());
                    }
                    setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
                } else {
                    if (pic != null) {
                        pic.setWidth(getMeasuredWidth());
                        pic.setHeight(getMeasuredWidth());
                    }
                    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
                }
                break;
            // Portrait at 21:29.7. For example, from a width of 300 the height is (int)(300 × 29.7
            // / 21.0) = 424. With scaleVertical, the width is derived from the height instead.
            case 1:
                if (scaleVertical) {
                    if (pic != null) {
                        pic.setWidth((int) (getMeasuredHeight() * 21 / 29.7));
                        pic.setHeight(getMeasuredHeight());
                    }
                    setMeasuredDimension((int) (getMeasuredHeight() * 21 / 29.7), getMeasuredHeight());
                } else {
                    if (pic != null) {
                        pic.setWidth(getMeasuredWidth());
                        pic.setHeight((int) (getMeasuredWidth() * 29.7 / 21.0));
                    }
                    setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 29.7 / 21.0));
                }
                break;
            // Width follows from height at 320:180, regardless of scaleVertical. Integer division
            // truncates: a height of 100 gives a width of 32000 / 180 = 177.
            case 2:
                if (pic != null) {
                    pic.setWidth(getMeasuredHeight() * 320 / 180);
                    pic.setHeight(getMeasuredHeight());
                }
                setMeasuredDimension(getMeasuredHeight() * 320 / 180, getMeasuredHeight());
                break;
            // Ignores the measure specs. Width is the full display width in pixels, and height is
            // width × 500 / 1024 rounded, so 1080 gives 527.
            case 3:
                float pixelDensity = getContext().getResources().getDisplayMetrics().widthPixels;
                if (pic != null) {
                    pic.setWidth((int) pixelDensity);
                    pic.setHeight(Math.round(pixelDensity * 500f / 1024f));
                }
                setMeasuredDimension((int) pixelDensity, Math.round(pixelDensity * 500f / 1024f));
                break;
            // 2:1. With scaleVertical, the width is twice the height. Otherwise the height is half
            // the width, truncated, so a width of 301 gives a height of 150.
            case 4:
                if (scaleVertical) {
                    if (pic != null) {
                        pic.setWidth(getMeasuredHeight() * 2);
                        pic.setHeight(getMeasuredHeight());
                    }
                    setMeasuredDimension(getMeasuredHeight() * 2, getMeasuredHeight());
                } else {
                    if (pic != null) {
                        pic.setWidth(getMeasuredWidth());
                        pic.setHeight(getMeasuredWidth() / 2);
                    }
                    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() / 2);
                }
                break;
            // The int product is formed before the float division. For example, a width of 720
            // gives 360000 / 1024 = 351.56, which rounds to 352.
            case 5:
                if (pic != null) {
                    pic.setWidth(getMeasuredWidth());
                    pic.setHeight(Math.round(getMeasuredWidth() * 500 / 1024f));
                }
                setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredWidth() * 500 / 1024f));
                break;
            // Half the width, rounded rather than truncated: a width of 301 gives 150.5, which
            // rounds to 151, unlike case 4.
            case 6:
                if (pic != null) {
                    pic.setWidth(getMeasuredWidth());
                    pic.setHeight(Math.round(getMeasuredWidth() * 512 / 1024f));
                }
                setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredWidth() * 512 / 1024f));
                break;
            // Any other type keeps the superclass measurement and only copies it into the picture.
            default:
                if (pic != null) {
                    pic.setWidth(getMeasuredWidth());
                    pic.setHeight(getMeasuredHeight());
                }
                setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
                break;
        }

        // Reports the size just written into the picture, so the listener sees the same values as
        // the measured dimension.
        if (listener != null && pic != null)
            listener.onSize(pic.getWidth(), pic.getHeight());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Keeps a typed reference for getLazyPicture. A drawable that is not a LazyPicture throws
        // here, before it reaches the superclass.
        lazyPicture = (LazyPicture) drawable;
        super.setImageDrawable(drawable);
    }

    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    /**
     * Requests a layout only when the type actually changes; setting the same type again does
     * nothing.
     */
    public void setType(int type) {
        int prevType = scaleType;
        scaleType = type;

        if (scaleType != prevType)
            requestLayout();
    }

    public interface SizeListener {
        void onSize(int width, int height);
    }
}
