/*
 * Binds an ad feed to rows that keep their layout's own width. onCreateViewHolder picks a card,
 * empty or image row by the view type AdsListAdapter reports, and onBindViewHolder binds each
 * kind, delaying the image row until the row has been measured.
 */
package net.melsafen.jhub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.viewholders.AdsItemViewHolder;
import net.melsafen.jhub.viewholders.AdsItemCardViewHolder;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.SimpleViewHolder;

public class CardAdsAdapter extends AdsListAdapter {


    public CardAdsAdapter(Context context, String contentType, SonAds ads) {
        super(context, contentType, ads);
    }


    @Override
    public void onBindViewHolder(final BaseHolder holder, int position){
        if(holder instanceof AdsItemCardViewHolder){
            SonItem item = items.get(position);
            ((AdsItemCardViewHolder) holder).bind(item, this.contentType);
        } else if (holder instanceof SimpleViewHolder) {
            // empty ad slots need no binding
        } else if (holder instanceof AdsItemViewHolder){
            final AdsItemViewHolder adsHolder = ((AdsItemViewHolder) holder);
            // Posting runs the bind after the pending layout pass, so getMeasuredWidth gives the
            // row's real width; read at once on a fresh row it would still be 0. The holder is
            // held in a final variable so the Runnable can capture it.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    adsHolder.bind(ads, holder.itemView.getMeasuredWidth());
                }
            });
        }
    }

    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        BaseHolder viewHolder = null;
        View itemView;
        if(viewType == 330){
            // Rows are inflated against the parent without attaching, so their root layout
            // parameters take effect; types other than 330, 1 and 2 return null.
            itemView = LayoutInflater.from(context).inflate(R.layout.row_card_ads_wrap, viewGroup, false);
            viewHolder = new AdsItemCardViewHolder(itemView);
        }else if(viewType == 1){
            itemView = LayoutInflater.from(context).inflate(R.layout.row_empty_ads_wrap, viewGroup, false);
            viewHolder = new SimpleViewHolder(itemView);
        }else if(viewType == 2){
            itemView = LayoutInflater.from(context).inflate(R.layout.row_card_ads_image_wrap, viewGroup, false);
            viewHolder = new AdsItemViewHolder(itemView);
        }

        return viewHolder;
    }
}
