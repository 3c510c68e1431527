/*
 * Swaps the card row of AdsWidthAdapter for a transparent app row: type 330 gets an AppViewHolder
 * bound with the adapter's content type and sized to one card width, while empty and image rows
 * fall through to AdsWidthAdapter.
 */
package net.melsafen.jhub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.viewholders.AppViewHolder;
import net.melsafen.jhub.viewholders.BaseHolder;

public class TransparentAdsAdapter extends AdsWidthAdapter {


    public TransparentAdsAdapter(Context context, String contentType, SonAds ads) {
        super(context, contentType, ads);
    }


    @Override
    public void onBindViewHolder(BaseHolder holder, int position){
        if(holder instanceof AppViewHolder){
            SonItem item = items.get(position);
            ((AppViewHolder) holder).bind(item, this.contentType);
            View itemView = holder.itemView.findViewById(R.id.linItemHolder);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(params);
        } else {
            // Holders other than AppViewHolder, the empty and image rows, are bound and sized by
            // AdsWidthAdapter.
            super.onBindViewHolder(holder, position);
        }
    }

    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        BaseHolder viewHolder;
        View itemView;
        if(viewType == 330){
            itemView = LayoutInflater.from(context).inflate(R.layout.row_transparent_ads_wrap, null);
            viewHolder = new AppViewHolder(itemView);
        }else{
            // AdsWidthAdapter handles types 1 and 2 and returns null for anything else.
            viewHolder = super.onCreateViewHolder(viewGroup, viewType);
        }

        return viewHolder;
    }
}
