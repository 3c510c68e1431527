/*
 * Each setter clamps its input and calls invalidate, and onDraw recomputes all positions from max,
 * progress and the paints on every pass. The height is the text paint's line height plus vertical
 * padding; the width follows the parent's spec. The bar's full length leaves room for the label
 * and two gaps, so the label sits just past the filled part.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin horizontal bar filled up to progress / max in the reached colour, with a text (the
 * static text when one is set, else the percentage) drawn after the filled part.
 */
public class NumberProgressBar extends View {

	private int max = 100;
	private int progress;
	private String staticText;
	private final Paint reached = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unreached = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NumberProgressBar(Context context) {
		this(context, null);
	}

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		reached.setColor(Color.rgb(0x3F, 0x51, 0xB5));
		unreached.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
		text.setColor(Color.DKGRAY);
		text.setTextSize(dp(12));
	}

	private float dp(float dp) {
		return dp * getResources().getDisplayMetrics().density;
	}

	public void setMax(int max) {
		// max is at least 1, so the divisions in onDraw never divide by zero.
		this.max = Math.max(1, max);
		invalidate();
	}

	public void setProgress(int progress) {
		// Negative progress becomes 0. Values above max are kept and capped only when drawn.
		this.progress = Math.max(0, progress);
		invalidate();
	}

	public void setStaticText(String staticText) {
		this.staticText = staticText;
		invalidate();
	}

	public void setReachedBarColor(int color) {
		reached.setColor(color);
		invalidate();
	}

	public void setProgressTextColor(int color) {
		text.setColor(color);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (text.descent() - text.ascent()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int shown = Math.min(max, progress);
		// Integer division floors: max 200 with progress 50 gives 25%, and 1 of 3 gives 33%.
		String label = staticText != null ? staticText : (100 * shown / max) + "%";
		float gap = dp(4), labelWidth = text.measureText(label);
		// right is where the fill ends at full progress, leaving room for the label and a gap on
		// each side of it.
		float left = getPaddingLeft(), right = getWidth() - getPaddingRight() - labelWidth - 2 * gap;
		float mid = getHeight() / 2f, bar = dp(2);
		// For example, left 0, right 300 and 25 of 100 give end 75.
		float end = left + (right - left) * shown / max;
		canvas.drawRect(left, mid - bar / 2, end, mid + bar / 2, reached);
		// Ascent is negative, so subtracting half of descent plus ascent centres the text on mid.
		canvas.drawText(label, end + gap, mid - (text.descent() + text.ascent()) / 2, text);
		// The unfilled track starts after the label and is half as thick as the filled bar.
		if (end < right)
			canvas.drawRect(end + labelWidth + 2 * gap, mid - bar / 4, getWidth() - getPaddingRight(), mid + bar / 4,
					unreached);
	}
}
