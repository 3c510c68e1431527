package net.melsafen.jhub.adapter;

import android.content.Context;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonSuccess;

public abstract class AdsListAdapter extends ItemListAdapter {

    protected SonAds ads;

    public AdsListAdapter(Context context, String contentType, SonAds ads) {
        // ads must not be null. The 0 passed up is not consulted here, because getItemViewType is
        // overridden below.
        super(context, 0, contentType, ads.getItems());
        this.ads = ads;
    }

    @Override
    public int getItemViewType(int pos) {
        SonSuccess sonItem = items.get(pos);
        int viewType;
        // A nonzero item type is used as the view type as is, while 0 maps to 330. Example: type 2
        // selects the image holder in subclasses.
        if (sonItem.getItemType() != 0)
            viewType = sonItem.getItemType();
        else
            viewType = 330;

        return viewType;
    }

}
