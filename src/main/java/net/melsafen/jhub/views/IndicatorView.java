/*
 * Draws one dot image per page, with the dot at currentIndex active. setViewPager reads the page
 * count from the pager's adapter, listens for page selections and rebuilds the dots to match the
 * current item. activeIndex remembers which dot is lit, so each selection changes only two images.
 * Child position i is assumed to be the dot for page i.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;

public class IndicatorView extends LinearLayout {

    private Integer pageCount = 0;
    private Integer currentIndex = 0;
    private Integer activeIndex = 0;
    private ViewPager viewPager;

    /**
     * No orientation is set here; LinearLayout's default orientation is already horizontal.
     */
    public IndicatorView(Context context) {
        super(context);

        rebuildIndicators();
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        rebuildIndicators();
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);
        rebuildIndicators();
    }

    @TargetApi(21)
    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setOrientation(HORIZONTAL);
        rebuildIndicators();
    }

    /**
     * Builds the dots straight away for a fixed count and selected index, without a pager.
     */
    public IndicatorView(Context context, Integer pageCount, Integer currentIndex) {
        super(context);

        this.pageCount = pageCount;
        this.currentIndex = currentIndex;
        setOrientation(HORIZONTAL);
        rebuildIndicators();
    }

    /**
     * Clears all children and resets activeIndex; a pageCount of 0 leaves the row empty. Each dot
     * has 5 dp of padding on its left and right.
     */
    private void rebuildIndicators() {

        removeAllViews();
        activeIndex = currentIndex;

        for (int i = 0; i < pageCount; i++) {

            ImageView img = new ImageView(getContext());
            img.setPadding(GeneralUtil.dpToPx(5), 0, GeneralUtil.dpToPx(5), 0);
            img.setImageResource(i == currentIndex ? R.drawable.indicator_active : R.drawable.indicator_deactive);
            addView(img);
        }
    }

    public void setViewPager(ViewPager viewPager) {

        this.viewPager = viewPager;
        // The adapter must already be set on the pager. The count is read once, so later changes
        // to the adapter are not reflected until setViewPager is called again.
        pageCount = this.viewPager.getAdapter().getCount();
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // Lights the new page's dot, then dims the one recorded in activeIndex, and records
            // the new page.
            @Override
            public void onPageSelected(int currentPage) {

                ((ImageView) getChildAt(currentPage)).setImageResource(R.drawable.indicator_active);
                ((ImageView) getChildAt(activeIndex)).setImageResource(R.drawable.indicator_deactive);
                activeIndex = currentPage;
            }
        });

        // The dots are rebuilt after the listener is added, so they start at the pager's current
        // page rather than at 0.
        this.currentIndex = this.viewPager.getCurrentItem();
        rebuildIndicators();
    }
}
