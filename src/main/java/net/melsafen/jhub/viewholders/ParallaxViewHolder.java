/*
 * Adds a parallax effect to an ad list: while the first item is visible, scrolling shifts the
 * inherited image layout and fades it.
 */
package net.melsafen.jhub.viewholders;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ParallaxViewHolder extends AdsRecyclerHolder {
    public ParallaxViewHolder(View itemView) {
        super(itemView);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The layout manager must be a LinearLayoutManager or this cast fails; once item 0
                // scrolls out of view, nothing is updated.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0) {
                    View v = recyclerView.getLayoutManager().findViewByPosition(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
                    // The offset is how far the first item's right edge lies beyond the screen
                    // width; the image moves by a fifth of it, truncated to whole pixels first.
                    float firstViewOffset = v.getRight() - context.getResources().getDisplayMetrics().widthPixels;

                    imageLayout.setTranslationX((int) firstViewOffset * 0.2f);

                    if (firstViewOffset >= 0) {
                        float translateFromRight = firstViewOffset;
                        float itemWidth = v.getWidth();
                        updateAlpha(translateFromRight, itemWidth);
                    }
                }
            }
        });
    }

    protected void updateAlpha(float translateFromRight, float itemWidth) {
        // An item width of 400 and an offset of 200 give 200 / 400 * 0.75 = 0.375, so alpha is
        // 0.625; an offset of 0 keeps full opacity.
        float alphaPercent = (float) Math.abs(translateFromRight) / itemWidth * 0.75f;
        imageLayout.setAlpha(1 - alphaPercent);
    }
}
