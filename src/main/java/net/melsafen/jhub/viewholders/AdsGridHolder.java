/*
 * Lays out a bound ad as a nested grid. bindAds builds a CardAdsAdapter for the ad, picks a column
 * count from the screen width, and installs a grid layout manager whose span lookup asks that same
 * adapter for each row's view type. A tap anywhere in the grid opens the ad link. bindAds must run
 * before the grid lays out, because the span lookup casts the recycler's current adapter.
 */
package net.melsafen.jhub.viewholders;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.listeners.RecyclerTouchListener;
import net.melsafen.jhub.adapter.CardAdsAdapter;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.WrapAbleRtlGridLayoutManager;

public class AdsGridHolder extends AdViewHolder2 {

    protected RecyclerView recycler;

    /**
     * View type 330 fills one column, and types 1 and 2 fill two columns; any other type gets a
     * span of 0.
     */
    protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int viewType = getGridAdapter().getItemViewType(position);
            switch (viewType) {
                case 330:
                    return 1;
                case 1:
                case 2:
                    return 2;
            }
            return 0;
        }
    };

    public AdsGridHolder(View itemView) {
        super(itemView);
        recycler = (RecyclerView) itemView.findViewById(R.id.ads_recycler);

        // Reads the inherited ad field when the tap happens, not when the listener is built, so it
        // opens whichever ad was bound last.
        recycler.addOnItemTouchListener(new RecyclerTouchListener(context, new RecyclerTouchListener.TapListener() {
            @Override
            public void onTap() {
                GeneralUtil.openAdLink(context, ad, false);
            }
        }));
    }

    protected CardAdsAdapter getGridAdapter() {
        return (CardAdsAdapter) recycler.getAdapter();
    }

    public boolean isSpanEnabled() {
        return true;
    }

    public void bindAds(SonAds ad, String title) {
        super.bindAd(ad);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width);
        // Columns are the screen width divided by the item-width dimension, rounded, with a
        // minimum of 1. For example, 1080 px over 300 px is 3.6, which gives 4 columns, and 100 px
        // over 300 px rounds to 0, which is raised to 1.
        int span = Math.max(1, Math.round((float) screenWidth / height));

        CardAdsAdapter adapter = new CardAdsAdapter(context, title, ad);

        recycler.setHasFixedSize(false);
        recycler.setLayoutManager(new WrapAbleRtlGridLayoutManager(context, span));
        recycler.setAdapter(adapter);
        recycler.setNestedScrollingEnabled(false);

        ((WrapAbleRtlGridLayoutManager) recycler.getLayoutManager()).setSpanSizeLookup(spanSizeLookup);

    }

}
