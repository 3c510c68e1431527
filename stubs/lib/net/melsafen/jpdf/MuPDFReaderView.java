package net.melsafen.jpdf;
/*
 * Stand-in (stubs/lib) for the native PDF library's viewer classes (MuPDF's Android viewer under
 * net.melsafen.jpdf, served by no registry); pages are opened and drawn by pdfbox-android. This one
 * stands in for the reader view: it shows one page of its adapter at a time, a horizontal fling
 * moves to the next (leftward) or previous position, a tap is reported as a tap on the page.
 */

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class MuPDFReaderView extends FrameLayout {

    private final GestureDetector gestures;
    private Adapter adapter;
    private View displayed;
    private int current;

    public MuPDFReaderView(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onHit(MuPDFView.Hit.Nothing);
                onTapMainDocArea();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                onDocMotion();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) > Math.abs(vy))
                    moveTo(current + (vx < 0 ? 1 : -1));
                return true;
            }
        });
    }

    private void moveTo(int i) {
        if (adapter == null)
            return;
        if (i >= 0 && i < adapter.getCount())
            setDisplayedViewIndex(i);
        else if (adapter instanceof MuPDFPageAdapter)
            ((MuPDFPageAdapter) adapter).onMovePastEnd(i);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        current = 0;
        refresh(false);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public View getDisplayedView() {
        return displayed;
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    /** An index the adapter does not have is ignored. */
    public void setDisplayedViewIndex(int i) {
        if (adapter != null && i >= 0 && i < adapter.getCount()) {
            current = i;
            refresh(false);
            onMoveToChild(i);
        }
    }

    /** Builds the shown page's view again (after the adapter changed). */
    public void refresh(boolean reflow) {
        removeAllViews();
        displayed = null;
        if (adapter != null && current < adapter.getCount()) {
            displayed = adapter.getView(current, null, this);
            addView(displayed, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    protected void onMoveToChild(int i) {
    }

    protected void onDocMotion() {
    }

    protected void onHit(MuPDFView.Hit item) {
    }

    protected void onTapMainDocArea() {
    }
}
