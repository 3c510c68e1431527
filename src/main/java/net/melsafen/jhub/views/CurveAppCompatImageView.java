/*
 * Image view that clips everything it draws to a rounded rectangle the size of the view, with
 * corner radii of 18 pixels.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CurveAppCompatImageView extends AppCompatImageView {
    private Path path;

    public CurveAppCompatImageView(Context context) {
        super(context);
        initPath();
    }

    public CurveAppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPath();
    }

    public CurveAppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPath();
    }

    private void initPath() {
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle is rebuilt on each draw from the current size. The reused path is reset
        // first so shapes from earlier draws do not pile up.
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, 18, 18, Path.Direction.CW);
        // Clipping before super.onDraw keeps the image inside the rounded shape. The radii are raw
        // pixels, so the curve looks smaller on denser screens.
        canvas.clipPath(path);
        super.onDraw(canvas);

    }
}
