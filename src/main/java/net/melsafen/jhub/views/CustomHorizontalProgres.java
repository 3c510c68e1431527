/*
 * Horizontal progress bar drawn by hand: a gradient-filled rounded bar for the reached part, a
 * gradient rounded outline over the whole track, and the progress number in bold inside the filled
 * part. readAttributes loads colors and sizes from the CustomHorizontalProgresStyle attributes
 * once, at construction. onMeasure replaces the base size with measureWidth and measureHeight, and
 * onDraw centers everything on the view's vertical middle. The height helpers round the stored bar
 * heights up to even numbers so that halving them is exact.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;

public class CustomHorizontalProgres extends ProgressBar {

    protected Paint reachPaint = new Paint();// painter for reach progressbar
    protected Paint unReachPaint = new Paint();// for unreach progressbar
    protected Paint textPaint = new Paint();
    protected int reachColor;
    protected int textColor;
    protected int textSize;
    private int unReachHeight;
    private int reachHeight;

    /**
     * Is used for the gradient reach progress
     */

    private int gradientStartColor;
    private int gradientEndColor;

    public CustomHorizontalProgres(Context context) {
        this(context, null);
    }

    public CustomHorizontalProgres(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes must be read before reachPaint is set up, because its text size feeds the text
     * height in measureHeight. onDraw later replaces reachPaint's color and shader but not its
     * text size.
     */
    public CustomHorizontalProgres(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
        reachPaint.setTextSize(textSize);
        reachPaint.setColor(textColor);
    }

    /**
     * This function is used to get Progressbar reach Height
     *
     * @return int
     */
    private int getProgressReachHeight() {
        // Odd heights are bumped up and written back, so 11 becomes 12 and height / 2 is exact in
        // onDraw's integer arithmetic.
        if (this.reachHeight % 2 != 0) {
            this.reachHeight = this.reachHeight + 1;
        }
        return reachHeight;
    }

    /**
     * This function is used to get Progressbar UnReach Height
     *
     * @return int
     */
    private int getProgressUnReachHeight() {
        // Same even rounding for the outline height, which onDraw also halves.
        if (this.unReachHeight % 2 != 0) {
            this.unReachHeight = this.unReachHeight + 1;
        }
        return unReachHeight;
    }

    /**
     * Give me Border Width.
     *
     * @return Border Width
     */
    private int getStrokeWidth() {
        // The border width is about a seventh of the reach height, taken through a px-to-dp-to-px
        // round trip and rounded. An odd result such as 3 is bumped to 4 so that stroke / 2 is
        // exact.
        int strokeWidth = Math.round(GeneralUtil.dpToPx(GeneralUtil.pxToDp(getProgressReachHeight()) / 7));
        if (strokeWidth % 2 != 0) {
            strokeWidth = strokeWidth + 1;
        }
        return strokeWidth;
    }

    protected int measureHeight(int heightMeasureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY uses the given size. Otherwise the height is the largest of the text height and
        // both bar heights, plus vertical padding, capped at the given size under AT_MOST.
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = (int) (reachPaint.descent() - reachPaint.ascent());
            result = Math.max(result, Math.max(getProgressReachHeight(), getProgressUnReachHeight()));
            result += getPaddingTop() + getPaddingBottom();
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

    protected void readAttributes(AttributeSet attrs) {

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomHorizontalProgresStyle);
        ta.getColor(R.styleable.CustomHorizontalProgresStyle_chpUnReachColor, -2894118);
        // The indices are positions in R.styleable.CustomHorizontalProgresStyle. The second
        // argument is used when the attribute is absent.
        reachColor = ta.getColor(R.styleable.CustomHorizontalProgresStyle_chpReachColor, -261935);
        // Heights are read as pixel dimensions and truncated to int, defaulting to 10 dp.
        reachHeight = (int) ta.getDimension(R.styleable.CustomHorizontalProgresStyle_chpReachHeight, GeneralUtil.dpToPx(10));
        unReachHeight = (int) ta.getDimension(R.styleable.CustomHorizontalProgresStyle_chpUnReachHeight, GeneralUtil.dpToPx(10));
        gradientStartColor = ta.getColor(R.styleable.CustomHorizontalProgresStyle_chpGradientStartColor, 16760320);
        gradientEndColor = ta.getColor(R.styleable.CustomHorizontalProgresStyle_chpGradientEndColor, 15618675);
        textColor = ta.getColor(R.styleable.CustomHorizontalProgresStyle_chpTextColor, -2894118);
        textSize = (int) ta.getDimension(R.styleable.CustomHorizontalProgresStyle_chpTextSize, GeneralUtil.dpToPx(10));
        ta.getDimension(R.styleable.CustomHorizontalProgresStyle_chpTextOffset, 10);
        ta.recycle();
    }

    protected int measureWidth(int widthMeasureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);

        // Without an exact width the bar asks for 200 dp, again capped at the given size under
        // AT_MOST.
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = GeneralUtil.dpToPx(200);
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }

        return result;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /**
         * Draw the progress bar
         */
        canvas.save();
        // Moving the origin to the vertical middle lets the rectangles below use negative tops and
        // positive bottoms. The save and restore keep this shift out of any later drawing.
        canvas.translate(0, getHeight() / 2);

        // Example: progress 40 of max 100 on a 300 px track with no padding gives progress 0.4 and
        // signPosition 120, which is the fill's right edge.
        float progress = getProgress() * 1.0f / getMax();
        float textWidth = (getWidth() - getPaddingLeft() - getPaddingRight());
        float signPosition = progress * textWidth;
        reachPaint.setStyle(Paint.Style.FILL);
        reachPaint.setColor(reachColor);
        reachPaint.setStrokeWidth(getProgressReachHeight());
        // The gradient spans the full track width, so the fill and the border share the same color
        // at any x. With a shader set, the paint's color contributes only its alpha.
        reachPaint.setShader(new LinearGradient(0, 0, textWidth, 0, gradientStartColor, gradientEndColor, Shader.TileMode.MIRROR));
        RectF reachRect;
        // the reach progress length calculation
        if (progress <= 0.03) {
            // The fill is inset by the border width on the left, top and bottom so it sits inside
            // the outline. With reach height 20, border 4 and top padding 0, it spans y from -6 to
            // 6.
            reachRect = new RectF((getPaddingLeft() + getStrokeWidth()), getPaddingTop() + getStrokeWidth() - (getProgressReachHeight() / 2), getPaddingLeft() + 0.03f * textWidth, getProgressReachHeight() / 2 - getStrokeWidth());
        } else {
            reachRect = new RectF((getPaddingLeft() + getStrokeWidth()), getPaddingTop() + getStrokeWidth() - (getProgressReachHeight() / 2), getPaddingLeft() + signPosition, getProgressReachHeight() / 2 - getStrokeWidth());
        }
        if (getProgress() != 0) {
            canvas.drawRoundRect(reachRect, GeneralUtil.dpToPx(9), GeneralUtil.dpToPx(9), reachPaint);
        }
        unReachPaint.setStyle(Paint.Style.STROKE);
        unReachPaint.setColor(reachColor);
        unReachPaint.setStrokeWidth(getStrokeWidth());
        unReachPaint.setShader(new LinearGradient(0, 0, textWidth, 0, gradientStartColor, gradientEndColor, Shader.TileMode.MIRROR));

        RectF unReachRect;
        // the Border progress length calculation
        unReachRect = new RectF((getPaddingLeft() + getStrokeWidth() / 2), getPaddingTop() - (getProgressUnReachHeight() / 2) + getStrokeWidth() / 2, getPaddingLeft() + textWidth - getStrokeWidth() / 2, getProgressUnReachHeight() / 2 - getStrokeWidth() / 2);
        canvas.drawRoundRect(unReachRect, GeneralUtil.dpToPx(9), GeneralUtil.dpToPx(9), unReachPaint);

        /**
         * Draw the text (progress) at the end of the reached part
         */
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.create(JHubApp.me.getTypeface(), Typeface.BOLD));
        Rect textBound = new Rect();
        String str = String.valueOf(getProgress());
        textPaint.getTextBounds(str, 0, str.length(), textBound);
        // Half of descent plus ascent is the distance from the baseline to the middle of the
        // glyphs. Negating it puts the digits' middle on the centered y axis.
        int offset = (int) -((textPaint.descent() + textPaint.ascent()) / 2);
        // The number is drawn only when the fill is wider than the text plus a 15 px margin. Its
        // bounds are measured on the Latin digits, while the drawn string goes through
        // toPersianDigits.
        if (reachRect.width() > (textBound.width() + 15))
            canvas.drawText(app.util.DeviceUtils.toPersianDigits(str), reachRect.width() - textBound.width() - 15, getPaddingTop() + offset + getStrokeWidth() / 2, textPaint);
        canvas.restore();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first, and its measured size is then replaced by the custom width
        // and height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
}
