/*
 * Shows ads as a horizontal carousel that snaps to the end. The constructor sets up the inherited
 * recycler once; each bindAds passes the data to bindAd and installs a fresh AdsWidthAdapter for
 * the section.
 */
package net.melsafen.jhub.viewholders;

import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;

import net.melsafen.jhub.adapter.AdsWidthAdapter;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.views.snap.GravitySnapDelegate;

public class AdsRecyclerHolder extends AdsGridHolder {

    public AdsRecyclerHolder(View itemView) {
        super(itemView);

        recycler.setHasFixedSize(true);
        // The third argument is reverseLayout, so when isSpanEnabled returns true the items run
        // from the end.
        recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, isSpanEnabled()));
        recycler.setNestedScrollingEnabled(false);

        GravitySnapDelegate adSnapDelegate = new GravitySnapDelegate(Gravity.END);
        adSnapDelegate.attachToRecyclerView(recycler);
    }

    @Override
    public void bindAds(SonAds data, String section) {
        super.bindAd(data);

        AdsWidthAdapter adsAdapter = new AdsWidthAdapter(context, section, data);

        recycler.setAdapter(adsAdapter);
    }
}
