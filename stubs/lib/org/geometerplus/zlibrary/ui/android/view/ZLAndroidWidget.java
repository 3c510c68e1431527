package org.geometerplus.zlibrary.ui.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.view.c0;

import app.reader.library.core.application.Request;
import app.reader.library.core.view.PageMove;
import reader.engine.base.core.view.ViewWidget;

/**
 * Stand-in (stubs/lib) for the e-book text engine's Android widget: draws the paragraphs of the
 * shown text view from its page start down as far as they fit, turns pages by paragraphs, and
 * hands taps to the reader. Pages past the reader's page limit (an unpaid book's preview) are not
 * shown: turning there shows the buy banner instead.
 */
public class ZLAndroidWidget extends View implements ViewWidget {
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    public ZLAndroidWidget(Context context) {
        super(context);
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().density);
    }

    public ZLAndroidWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().density);
    }

    private static c0 textView() {
        final Request app = Request.getInstance();
        return app != null ? app.getView() : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final c0 view = textView();
        final ZLTextModel model = view != null ? view.R() : null;
        if (model == null) {
            return;
        }
        final Request app = Request.getInstance();
        if (view.pageIndex() >= app.pageLimit(view.pageCount())) {
            app.setBuyBannerVisible(true);
            return;
        }
        paint.setColor(Color.BLACK);
        final int width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        int y = getPaddingTop();
        int drawn = 0;
        for (int p = view.X().c(); p < model.d(); ++p) {
            final StaticLayout layout = new StaticLayout(model.a(p), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            if (drawn > 0 && y + layout.getHeight() > getHeight() - getPaddingBottom()) {
                break;
            }
            canvas.save();
            canvas.translate(getPaddingLeft(), y);
            layout.draw(canvas);
            canvas.restore();
            y += layout.getHeight();
            ++drawn;
        }
        view.setPageSize(drawn);
        app.refreshActivity();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && Request.getInstance() != null) {
            Request.getInstance().handleSwipe((int) event.getX(), (int) event.getY(), false);
        }
        return true;
    }

    public void repaint() {
        postInvalidate();
    }

    public void reset() {
        postInvalidate();
    }

    public void scrollPage(PageMove.Direction direction, PageMove.Orientation orientation, int speed) {
        final c0 view = textView();
        if (view == null) {
            return;
        }
        final boolean forward = direction == PageMove.Direction.next;
        final Request app = Request.getInstance();
        if (forward && view.pageIndex() + 1 >= app.pageLimit(view.pageCount())) {
            app.setBuyBannerVisible(true);
            return;
        }
        view.turnPage(forward);
        repaint();
    }

    public void scrollPage(PageMove.Direction direction, int x, int y, PageMove.Orientation orientation, int speed) {
        scrollPage(direction, orientation, speed);
    }

    public void setScreenBrightness(int percent) {
        if (getContext() instanceof Activity) {
            final Activity activity = (Activity) getContext();
            final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.screenBrightness = Math.max(1, Math.min(100, percent)) / 100f;
            activity.getWindow().setAttributes(attrs);
        }
    }
}
