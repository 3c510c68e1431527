/*
 * Turns a RecyclerView into a grid whose column count follows its measured width. Construction
 * reads android:columnWidth, installs a one-span RtlGridLayoutManager with spacing and no change
 * animations, and each onMeasure then resets the span count from the width. Without the attribute
 * the grid stays at one column.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;

import net.melsafen.jhub.R;

public class AutofitGridRecyclerView extends RecyclerView {
    /**
     * Column width in pixels from android:columnWidth. It is -1 when absent, which turns off the
     * span recalculation in onMeasure.
     */
    private int columnWidth = -1;

    /**
     * Public and replaceable through setSmoothScrollManager; onMeasure updates whichever manager
     * this field holds.
     */
    public RtlGridLayoutManager layoutManager;

    public AutofitGridRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public AutofitGridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitGridRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = new int[]{
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        layoutManager = new RtlGridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);

        addItemDecoration(new GridSpacingDecoration((int) getResources().
                getDimension(R.dimen.recycler_padding)));

        RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator != null && itemAnimator instanceof SimpleItemAnimator) {
            SimpleItemAnimator defaultItemAnimator = (SimpleItemAnimator) itemAnimator;
            // With change animations off, item changes rebind in place instead of cross-fading old
            // and new views.
            defaultItemAnimator.setSupportsChangeAnimations(false);
        }
    }

    public RtlGridLayoutManager getManager() {
        return layoutManager;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // super must run first so getMeasuredWidth reflects this pass.
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Rounds width / columnWidth to the nearest whole number and never goes below one
            // column. For example, 1080 px over 300 px gives 3.6, so 4 spans; 100 px over 300 px
            // rounds to 0 and is raised to 1.
            int spanCount = Math.max(1, Math.round((float) getMeasuredWidth() / columnWidth));
            layoutManager.setSpanCount(spanCount);
        }
    }

    /**
     * A SmoothScrollGridLayoutManager is stored in the RtlGridLayoutManager field, so it must be a
     * subtype of it. When columnWidth is set, onMeasure overwrites its span count on the next
     * pass.
     */
    public void setSmoothScrollManager(SmoothScrollGridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        setLayoutManager(this.layoutManager);
    }
}
