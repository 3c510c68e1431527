/*
 * Rotating knob image for the bass level. changeLevel turns a drag delta into an angle clamped to
 * 0–270 degrees, sends the scaled level to PlaybackService when the angle changes, and redraws.
 * onDraw rotates the image about its centre by that angle.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import net.melsafen.jhub.service.PlaybackService;

public class BassButton extends AppCompatImageView {

    private int degree = 0;

    public BassButton(Context context) {
        super(context);
    }

    public BassButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void changeLevel(int degreeChanged) {
        // The delta is subtracted, so a positive degreeChanged turns the knob back.
        int degree = this.degree + -degreeChanged;
        if (degree < 0)
            degree = 0;
        else if (degree >= 270)
            degree = 270;

        if (this.degree != degree) {
            Intent intent = new Intent(getContext(), PlaybackService.class);
            intent.setAction("net.melsafen.jhub.jmediahub.BASS_UPDATE");
            // Maps 0..270 degrees onto 0..1000 using integer division: 135 gives 500 and 1 gives
            // 3.
            intent.putExtra("level", degree * 1000 / 270);
            getContext().startService(intent);
        }
        this.degree = degree;
        invalidate();
    }

    public int getLevel() {
        return degree * 1000 / 270;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(degree, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    public void setDegree(int degree) {
        // Unlike changeLevel, this neither clamps the angle nor notifies PlaybackService.
        this.degree = degree;
        invalidate();
    }
}
