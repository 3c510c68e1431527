/*
 * Draws a ring chart of rating votes, with the average score and the vote count printed in its
 * centre. onDraw reads per-score counts from the summary's group list and turns them into five
 * colored bands. Each band is drawn as a filled ring sector through drawSlice, setGradient and
 * drawArc, which share ringPaint and arcPath. The ring geometry is fixed in initPaints from
 * radius, and onMeasure asks for a square twice the radius wide. With no summary, a single gray
 * ring is drawn.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.Locale;

import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonCommentSummary;
import net.melsafen.jhub.util.GeneralUtil;

public class PieChart extends View {
    private Paint ringPaint, textPaint, labelPaint;

    private float radius;
    private RectF outerRect;
    private RectF innerRect;
    private Path arcPath;
    /**
     * Gap in dp between the baseline of the centred average text and the vote-count label below
     * it.
     */
    private int labelOffset = 25;

    private SonCommentSummary summary;

    public PieChart(Context context, float radius, SonCommentSummary summary) {
        super(context);
        this.radius = GeneralUtil.dpToPx((int) radius);
        this.summary = summary;

        //init
        initPaints();
    }

    private void initPaints() {

        ringPaint = new Paint();
        ringPaint.setDither(true);
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStrokeJoin(Paint.Join.ROUND);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(radius / 14);

        textPaint = new Paint();
        textPaint.setDither(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.title_color));
        textPaint.setTextSize(GeneralUtil.dpToPx(40));

        textPaint.setFakeBoldText(true);
		textPaint.setTypeface(Typeface.create(JHubApp.me.getTypeface(), Typeface.BOLD));

        labelPaint = new Paint();
        labelPaint.setDither(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setStrokeCap(Paint.Cap.ROUND);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.gray_600));
        labelPaint.setTextSize(GeneralUtil.dpToPx(20));
		labelPaint.setTypeface(Typeface.create(JHubApp.me.getTypeface(), Typeface.BOLD));
        labelPaint.setFakeBoldText(true);

        arcPath = new Path();

        outerRect = new RectF();
        innerRect = new RectF();
        // Outer and inner bounds of the ring, inset by 3.8% and 17.6% of the radius. With a 100 px
        // radius the outer oval spans 3.8 to 196.2 and the inner 17.6 to 182.4, which gives a band
        // about 13.8 px thick.
        outerRect.set(radius * 0.038f, radius * 0.038f, radius * 2 - radius * 0.038F, radius * 2 - radius * 0.038F);
        innerRect.set(radius * 0.176f, radius * 0.176f, radius * 2 - radius * 0.176F, radius * 2 - radius * 0.176F);
    }

    private void drawLabels(Canvas canvas, int votecount, float average) {

        // Centres the text vertically: ascent is negative and descent positive, so subtracting
        // half their sum moves the baseline below the canvas middle by about half the glyph
        // height.
        int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
        int xPos = canvas.getWidth() / 2;


        // Locale.US keeps a dot as the decimal separator before the digits are converted, so an
        // average of 4.5 is formatted as "4.50" and then written in Persian digits.
        canvas.drawText(DeviceUtils.toPersianDigits(String.format(Locale.US,"%.2f",average)), (float) xPos, (float) yPos, textPaint);

        if (votecount > 999999) {
            votecount = 999999;
            canvas.drawText(DeviceUtils.toPersianDigits("+" + String.valueOf(votecount)), (float) xPos, (float) yPos + GeneralUtil.dpToPx(labelOffset), labelPaint);
        } else
            canvas.drawText(DeviceUtils.toPersianDigits(String.valueOf(votecount)), (float) xPos, (float) yPos + GeneralUtil.dpToPx(labelOffset), labelPaint);

    }

    private void drawSlice(Canvas canvas, int color1, int color2, float start, float sweep) {


        // Android arcs start at 3 o'clock; subtracting 90 degrees puts angle 0 at the top of the
        // ring, with sweeps running clockwise.
        start -= 90;

        if (Math.abs(sweep) == -90) {
            return;
        }

        if (Math.abs(sweep) == 360) {
            sweep = 359.9f;
        }

        setGradient(color1, color2);
        drawArc(canvas, ringPaint, start, sweep);
    }

    public void setGradient(int color1, int color2) {
        int[] argb = {color1, color2};

        float[] positions = new float[]{.6f, .95F};

        // The gradient is centred on the ring's centre; every caller in onDraw passes the same
        // color twice, so each band renders as one flat color.
        Shader shader = new RadialGradient(radius, radius, radius - (float) 5, argb, positions, Shader.TileMode.CLAMP);

        ringPaint.setShader(shader);
    }

    public void drawArc(Canvas canvas, Paint paint, float start, float sweep) {
        // Builds a ring sector: the outer arc runs clockwise from start by sweep, the inner arc
        // runs back from the end angle by the negative sweep, and close joins the two ends into a
        // filled band.
        arcPath.reset();
        arcPath.arcTo(outerRect, start, sweep, false);
        arcPath.arcTo(innerRect, start + sweep, -sweep, false);
        arcPath.close();
        canvas.drawPath(arcPath, paint);
    }

    public float getRadious() {
        return radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (summary == null) {
            drawSlice(canvas, ContextCompat.getColor(getContext(), R.color.gray_500), ContextCompat.getColor(getContext(), R.color.gray_500), 0, 359);
            return;
        }
        float avg = 0;
        int count = 0;
        // Index i is taken as the score and its entry as the number of votes with that score;
        // index 0 is skipped. For two votes at 8 and two at 10, count is 4 and avg is (16+20)/4 =
        // 9.
        for (int i = 1; i < summary.getGroups().size(); i++) {
            count += summary.getGroups().get(i);
            avg += summary.getGroups().get(i) * i;
        }
        avg = count == 0 ? 0 : avg / count;

        // Scores are paired into bands of 9–10, 7–8, 5–6 and 3–4, so the group list needs at least
        // 11 entries; scores 1 and 2 get no band of their own.
        int high = summary.getGroups().get(9) + summary.getGroups().get(10);
        int good = summary.getGroups().get(7) + summary.getGroups().get(8);
        int mid = summary.getGroups().get(5) + summary.getGroups().get(6);
        int low = summary.getGroups().get(3) + summary.getGroups().get(4);
        summary.getGroups().get(1).intValue();
        summary.getGroups().get(2).intValue();

        // Angles are whole degrees because of integer division; with count 4 and high 2, highAngle
        // is 720/4 = 180.
        float highAngle = 0;
        float goodAngle = 0;
        float midAngle = 0;
        float lowAngle = 0;
        // integer division; throws and leaves the angle at 0 when there are no votes
        try {
            highAngle = (high * 360) / count;
        } catch (Exception exp) {
        }
        try {
            goodAngle = (good * 360) / count;
        } catch (Exception exp) {
        }
        try {
            midAngle = (mid * 360) / count;
        } catch (Exception exp) {
        }
        try {
            lowAngle = (low * 360) / count;
        } catch (Exception exp) {
        }

        // Each band starts where the earlier ones end, and a preceding band of a full 360 degrees
        // resets the start to 0. With high and good both at 180, goodStart is 180 and midStart is
        // 360.
        float goodStart = highAngle < 360 ? highAngle : 0;
        float midStart = goodAngle < 360 ? highAngle + goodAngle : 0;
        float lowStart = midAngle < 360 ? highAngle + goodAngle + midAngle : 0;
        float zeroStart = lowAngle < 360 ? highAngle + goodAngle + midAngle + lowAngle : 0;

        // The red band takes what is left of the circle. That covers scores 1 and 2 plus the
        // degrees lost to truncation: with one high vote and six votes at score 1, highAngle is
        // 360/7 = 51 and red gets 309.
        float zeroAngle = 360 - zeroStart;
        // With no votes the green band is a full ring; drawSlice shortens a 360-degree sweep to
        // 359.9.
        float highSweep = count == 0 ? 360 : highAngle;

        drawSlice(canvas, ContextCompat.getColor(getContext(), R.color.rating_green), ContextCompat.getColor(getContext(), R.color.rating_green), 0, highSweep);
        drawSlice(canvas, ContextCompat.getColor(getContext(), R.color.rating_lime), ContextCompat.getColor(getContext(), R.color.rating_lime), goodStart, goodAngle);
        drawSlice(canvas, ContextCompat.getColor(getContext(), R.color.rating_orange), ContextCompat.getColor(getContext(), R.color.rating_orange), midStart, midAngle);
        drawSlice(canvas, ContextCompat.getColor(getContext(), R.color.rating_yellow), ContextCompat.getColor(getContext(), R.color.rating_yellow), lowStart, lowAngle);
        drawSlice(canvas, ContextCompat.getColor(getContext(), R.color.rating_red), ContextCompat.getColor(getContext(), R.color.rating_red), zeroStart, zeroAngle);

        // The average score is halved for display, so an average of 9 shows as 4.50.
        drawLabels(canvas, count, avg / 2f);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The preferred size is a square twice the radius wide. EXACTLY uses the parent's size and
        // AT_MOST caps the preferred size, so 200 px against a 150 px limit gives 150. UNSPECIFIED
        // keeps 200.
        int width = (int) radius * 2;
        int height = (int) radius * 2;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);


        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        setMeasuredDimension(width, height);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        this.radius = GeneralUtil.dpToPx((int) this.radius);
    }

    public void setSummary(SonCommentSummary summary) {
        // Only stores the summary; a redraw has to be requested separately for the new data to
        // show.
        this.summary = summary;
    }
}
