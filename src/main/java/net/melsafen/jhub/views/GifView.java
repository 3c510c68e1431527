/*
 * View that plays a GIF through android.graphics.Movie, loaded either from a raw resource or
 * handed in directly. Each draw picks the frame from the time since the first draw, scales the
 * movie to cover the canvas, and calls invalidate so drawing repeats. Measurement sets the view to
 * the display width and keeps the movie's aspect ratio. The context must be an Activity, since
 * both onDraw and onMeasure cast it to read the display size.
 */
package net.melsafen.jhub.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

    /**
     * Position for each frame
     */
    private int frameTime = 0;
    /**
     * <code>Movie</code> object
     */
    private Movie movie;
    /**
     * Time image was first loaded
     */
    private long startTime = 0;
    /**
     * ID for GIF file.
     */
    private int resourceId;

    /**
     * Constructor
     *
     * @param context   <code>Context</code>
     * @param attrs     <code>AttributeSet</code>
     */
    @SuppressLint("NewApi")
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The Movie is drawn on a software layer, which is set only from Honeycomb onward, where
        // layer types exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void updateFrameTime() {
        long curTime = SystemClock.uptimeMillis();
        // The clock starts on the first draw and is never reset, so a movie set later carries on
        // from the time already elapsed.
        if (startTime == 0) {
            startTime = curTime;
        }

        int duration = movie.duration();
        // A zero duration would make the modulo below divide by zero, so it is treated as one
        // second. Example: 2500 ms since the start with a 1000 ms movie gives a frame time of 500.
        if (duration == 0) {
            duration = 1000;
        }
        frameTime = (int) ((curTime - startTime) % duration);
    }

    private void drawMovie(Canvas canvas) {
        movie.setTime(frameTime);
        movie.draw(canvas, 0.0f, 0.0f);
        // This restore closes the save made in onDraw before scaling, so drawMovie must only be
        // called after a matching save.
        canvas.restore();
    }


    /**
     * Draw GIF file image.
     *
     * @param canvas    <code>Canvas</code> object
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            updateFrameTime();
            Activity activity = (Activity) getContext();
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Taking the larger ratio makes the movie cover the whole canvas and crop one side. A
            // 1080x600 canvas with a 540x400 movie gives ratios 1.5 and 2, so the scale is 2.
            float scalex = Math.max(((float) canvas.getHeight()) / movie.height(), ((float) canvas.getWidth()) / movie.width());

            Log.i("LOGSC", "scale: " + scalex);
            canvas.save();
            canvas.scale(scalex, scalex);
            drawMovie(canvas);
            // Invalidating from onDraw schedules the next frame, so the animation keeps running
            // while a movie is set.
            invalidate();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (movie != null) {
            Log.i("LOGSC", "mMovie.height(): " + movie.height() + "  mMovie.width(): " + movie.width());
            int fixedwidth = movie.width();
            Activity activity = (Activity) getContext();
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Dividing by the movie's own width makes the measured width equal the display width,
            // with the height following the aspect ratio. A 400x300 movie on a 1080 px display
            // measures 1080x810.
            setMeasuredDimension((int) (((float) movie.width()) / fixedwidth * size.x), (int) (((float) movie.height()) / fixedwidth * size.x));
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }

    }

    public void setImageResource(int mId) {
        resourceId = mId;
        InputStream is = getResources().openRawResource(resourceId);
        try {
            movie = Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.w("LOGSC", "close failed", e);
            }
        }
        // requestLayout makes onMeasure recompute the size for the new movie.
        requestLayout();
    }

    public void setMovieData(Movie movie) {
        // Passing null makes the view draw nothing and measure to its suggested minimum.
        this.movie = movie;
        requestLayout();
    }
}
