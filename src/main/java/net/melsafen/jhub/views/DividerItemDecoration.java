/*
 * Draws a divider drawable between RecyclerView items and reserves room for it. getItemOffsets
 * adds the drawable's height below each item in a vertical list, or its width to the right of each
 * item otherwise, and onDraw paints the drawable into that gap for every attached child.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.melsafen.jhub.util.GeneralUtil;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Codes accepted by setOrientation; since these constants are private, callers pass 0 or 1
     * directly.
     */
    private static final int HORIZONTAL_LIST = 0;

    private static final int VERTICAL_LIST = 1;

    private static final int[] ATTRS = {
            android.R.attr.listDivider
    };

    private Drawable divider;

    private int orientation;

    /**
     * id is a drawable resource id; an orientation other than 0 or 1 makes the constructor throw
     * through setOrientation.
     */
    public DividerItemDecoration(Context context, int id, int orientation) {
        divider = ContextCompat.getDrawable(context, id);
        setOrientation(orientation);
    }

    /**
     * A vertical list gets horizontal lines between its rows, otherwise vertical lines are drawn.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == VERTICAL_LIST) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        // Vertical lines are inset by GeneralUtil.dpToPx(8) at top and bottom so they stop short
        // of the list's padded edges.
        final int top = parent.getPaddingTop() + GeneralUtil.dpToPx(8);
        final int bottom = parent.getHeight() - parent.getPaddingBottom() - GeneralUtil.dpToPx(8);

        final int childCount = parent.getChildCount();
        // Children are the attached views, so a line follows each visible item.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts just past the child's right margin and spans the drawable's intrinsic width,
            // matching the gap reserved in getItemOffsets.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Example: a child with bottom 200, bottomMargin 4 and a drawable 2 pixels high gets a
            // line from 204 to 206 across the padded width.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    /**
     * Any value other than 0 or 1 throws IllegalArgumentException.
     */
    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
