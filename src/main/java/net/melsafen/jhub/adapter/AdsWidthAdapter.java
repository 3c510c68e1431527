/*
 * Sizes ad rows to a width derived from the screen. The constructor works out one card width from
 * the screen width and a minimum item width, onCreateViewHolder inflates a card, empty or image
 * row by view type, and onBindViewHolder binds the row and fixes its linItemHolder width. Card
 * rows take one card width, while empty and image rows take two.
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
import net.melsafen.jhub.viewholders.AdsItemViewHolder;
import net.melsafen.jhub.viewholders.AdsItemCardViewHolder;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.SimpleViewHolder;

public class AdsWidthAdapter extends AdsListAdapter {


    protected int cardWidth = 0;

    public AdsWidthAdapter(Context context, String contentType, SonAds ads) {
        super(context, contentType, ads);

        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int minWidth = context.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width);
        // The column count is the screen width over the minimum width, rounded and never below 1:
        // 1080 over 300 is 3.6, so 4 columns.
        int columns = Math.max(1, Math.round(screenWidth / minWidth));
        // The cast binds to screenWidth alone, so this is integer division: 1080 / 4 gives 270.
        screenWidth = (int) screenWidth / columns;
        // Half a column is taken away spread over the columns: 270 - 135 / 4 = 236.25, stored as
        // 236.
        cardWidth = (int) (screenWidth - (screenWidth / 2F) / columns);
    }


    @Override
    public void onBindViewHolder(BaseHolder holder, int position){
        View itemView;
        FrameLayout.LayoutParams params;
        if(holder instanceof AdsItemCardViewHolder) {
            SonItem item = items.get(position);
            ((AdsItemCardViewHolder) holder).bind(item, contentType);
            itemView = holder.itemView.findViewById(R.id.linItemHolder);
            params = new FrameLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(params);
        } else if (holder instanceof SimpleViewHolder) {
            itemView = holder.itemView.findViewById(R.id.linItemHolder);
            params = new FrameLayout.LayoutParams(cardWidth * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(params);
        } else if (holder instanceof AdsItemViewHolder){
            ((AdsItemViewHolder)holder).bind(ads, cardWidth * 2);

            itemView = holder.itemView.findViewById(R.id.linItemHolder);
            params = new FrameLayout.LayoutParams(cardWidth * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(params);
        }
    }

    /**
     * Types come from AdsListAdapter: 330 for items whose type is 0, otherwise the item's own
     * type. Besides 330 only 1 and 2 are handled, and any other type returns null.
     */
    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        BaseHolder viewHolder = null;
        View itemView;
        if(viewType == 330){
            itemView = LayoutInflater.from(context).inflate(R.layout.row_card_ads_wrap, null);
            viewHolder = new AdsItemCardViewHolder(itemView);
        }else if(viewType == 1){
            itemView = LayoutInflater.from(context).inflate(R.layout.row_empty_ads_wrap, null);
            viewHolder = new SimpleViewHolder(itemView);
        }else if(viewType == 2){
            itemView = LayoutInflater.from(context).inflate(R.layout.row_card_ads_image_wrap, null);
            viewHolder = new AdsItemViewHolder(itemView);
        }

        return viewHolder;
    }
}
