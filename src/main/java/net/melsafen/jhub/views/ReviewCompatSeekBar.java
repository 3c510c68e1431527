/*
 * A seek bar for giving a review score from 0 to 100 in steps of 10. Every constructor installs a
 * change listener that snaps each new progress down to a multiple of 10 and recolors the bar.
 * applyTint sets the starting max of 100 and progress of 60.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.SeekBar;

import net.melsafen.jhub.R;

public class ReviewCompatSeekBar extends CompatSeekBar {

    public ReviewCompatSeekBar(Context context) {
        super(context);
        setupListener();
    }

    public ReviewCompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListener();
    }

    public ReviewCompatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListener();
    }

    private void setupListener() {
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division rounds down to the step, so 67 becomes 60 and 9 becomes 0.
                // Calling setProgress here can re-enter this listener, but a multiple of 10 maps
                // to itself, so the snapping settles.
                int progress_ = progress/10*10;
                ReviewCompatSeekBar.this.setProgress(progress_);
                setProgressColor(progress_);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

    }

    private void setProgressColor(int progress) {

            int color;

            int unselectColor = ContextCompat.getColor(getContext(), R.color.gray_400);

            // Bands are 81–100 green, 61–80 lime, 41–60 yellow, 21–40 orange and 0–20 red; the
            // starting value of 60 is yellow.
            if (progress > 80) {
                color = ContextCompat.getColor(getContext(), R.color.rating_green);
            } else if (progress > 60) {
                color = ContextCompat.getColor(getContext(), R.color.rating_lime);
            } else if (progress > 40) {
                color = ContextCompat.getColor(getContext(), R.color.rating_yellow);
            } else if (progress > 20) {
                color = ContextCompat.getColor(getContext(), R.color.rating_orange);
            } else {
                color = ContextCompat.getColor(getContext(), R.color.rating_red);
            }

            // mutate gives this bar its own drawable state, so the color filter does not spread to
            // other views built from the same drawable resource.
            getProgressDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


            // getThumb is available only from API 16, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getThumb() != null) {
                getThumb().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }


            // Layer 0 of a layered progress drawable is treated as the background track and
            // grayed; any exception, such as a missing layer, is ignored.
            if (getProgressDrawable().mutate() instanceof LayerDrawable) {
                LayerDrawable cur = (LayerDrawable) getProgressDrawable().mutate();
                try {
                    cur.getDrawable(0).setColorFilter(unselectColor, PorterDuff.Mode.SRC_ATOP);
                } catch (Exception exp) {
                }

            }
    }

    @Override
    public void applyTint(AttributeSet attrs) {
        super.applyTint(attrs);
        this.incrementProgressBy(10);
        this.setMax(100);
        this.setProgress(60);

            setProgressColor(getProgress());


    }
}
