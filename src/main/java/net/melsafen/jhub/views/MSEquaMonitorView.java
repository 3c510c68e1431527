/*
 * Draws an equalizer's response as a filled curve over a grid. The grid has a horizontal midline
 * and five vertical lines spaced a fifth of the width apart. setEqualizer stores the equalizer and
 * caches its band level range. onDraw reads bands 0 to 4 on every draw and maps each level to a
 * height. CornerPathEffect rounds the joins of the curve. Without an equalizer, the curve runs
 * flat along the midline.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.media.audiofx.Equalizer;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import net.melsafen.jhub.R;

public class MSEquaMonitorView extends View {

    private Paint paint;
    private Equalizer equalizer;
    /**
     * bandSpan is the maximum band level minus the minimum; the two are used together to map
     * levels to pixel heights.
     */
    private short bandSpan;
    private short minBandLevel;
    private PathEffect cornerEffect;

    public MSEquaMonitorView(Context context) {
        super(context);
        initPaint();
    }

    public MSEquaMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public MSEquaMonitorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {

        setFocusable(true);
        setFocusableInTouchMode(true);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // A corner radius of 50 turns the sharp joins between band points into smooth curves.
        cornerEffect = new CornerPathEffect(50);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Path curvePath = new Path();

        // A width of 500 puts the vertical lines at 50, 150, 250, 350 and 450.
        int lineStart = getWidth() / 2;

        int off = getWidth() / 5;

        Paint linePaint = new Paint();

        linePaint.setColor(Color.rgb(234, 230, 223));

        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, linePaint);

        canvas.drawLine(lineStart - off * 2, 0, lineStart - off * 2, getHeight(), linePaint);
        canvas.drawLine(lineStart - off, 0, lineStart - off, getHeight(), linePaint);
        canvas.drawLine(lineStart, 0, lineStart, getHeight(), linePaint);
        canvas.drawLine(lineStart + off, 0, lineStart + off, getHeight(), linePaint);
        canvas.drawLine(lineStart + off * 2, 0, lineStart + off * 2, getHeight(), linePaint);

        // The path starts just outside the bottom-left corner, so the edges of the fill are
        // hidden.
        curvePath.moveTo(-5, getHeight() + 5);
        curvePath.lineTo(-5, getHeight() / 2);
        curvePath.lineTo(3, getHeight() / 2);
        if (equalizer != null) {

            // y = height − (level − min) × height / span, so the minimum level is at the bottom
            // and the maximum at the top. With a range of −1500..1500 and a height of 300, level 0
            // gives 150. At least five bands are needed.
            curvePath.lineTo((lineStart - off * 2),
                    (getHeight() - ((equalizer.getBandLevel((short) 0) - minBandLevel) * getHeight()) / bandSpan));

            curvePath.lineTo((lineStart - off),
                    (getHeight() - ((equalizer.getBandLevel((short) 1) - minBandLevel) * getHeight()) / bandSpan));

            curvePath.lineTo((lineStart),
                    (getHeight() - ((equalizer.getBandLevel((short) 2) - minBandLevel) * getHeight()) / bandSpan));

            curvePath.lineTo((lineStart + off),
                    (getHeight() - ((equalizer.getBandLevel((short) 3) - minBandLevel) * getHeight()) / bandSpan));

            curvePath.lineTo((lineStart + off * 2),
                    (getHeight() - ((equalizer.getBandLevel((short) 4) - minBandLevel) * getHeight()) / bandSpan));
        }

        curvePath.lineTo(getWidth() - 3, getHeight() / 2);

        curvePath.lineTo(getWidth() + 5, getHeight() / 2);

        // The final points go below the bottom-right corner and back to the start, which closes
        // the fill under the curve.
        curvePath.lineTo(getWidth() + 50, getHeight() + 50);

        curvePath.lineTo(-5, getHeight() + 5);

        curvePath.computeBounds(new RectF(), false);
        paint.setPathEffect(cornerEffect);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.equlizer_view));

        canvas.drawPath(curvePath, paint);
    }

    /**
     * The equalizer must not be null. No redraw is requested here, so the new curve appears on the
     * next invalidation.
     */
    public void setEqualizer(Equalizer equalizer) {

        this.equalizer = equalizer;

        // The range is read only once. A zero span would make onDraw's integer divisions throw.
        bandSpan = (short) (equalizer.getBandLevelRange()[1] - equalizer.getBandLevelRange()[0]);
        minBandLevel = equalizer.getBandLevelRange()[0];
    }
}
