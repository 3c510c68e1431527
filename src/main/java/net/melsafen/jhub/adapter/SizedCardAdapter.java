/*
 * Card adapter whose store cards all share one width derived from the screen. The constructor
 * computes the width, onCreateViewHolder picks a store, clip or cover row by view type, and
 * onBindViewHolder lets ItemListAdapter bind the data before setting the row's linItemHolder size.
 */
package net.melsafen.jhub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.CoverHolder;
import net.melsafen.jhub.viewholders.GridItemViewHolder;
import net.melsafen.jhub.viewholders.StoreItemViewHolder;

public class SizedCardAdapter extends ItemListAdapter {
    private int itemWidth = 0;

    public SizedCardAdapter(Context context, int viewType, String contentType, List<SonItem> items) {
        super(context, viewType, contentType, items);
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int minWidth = context.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width);
        // At least one column: 720 pixels over a 250 pixel minimum is 2.88, rounded to 3.
        int columns = Math.max(1, Math.round(screenWidth / minWidth));
        screenWidth = (int) screenWidth / columns;
        // With 720 / 3 = 240, the width is 240 - 120 / 3 = 200.
        itemWidth = (int) (screenWidth - (screenWidth / 2F) / columns);
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position){
        super.onBindViewHolder(holder, position);

        View itemView;
        FrameLayout.LayoutParams params;
        // Store cards get the computed width, cover and grid rows wrap their content, and other
        // holders keep their layout as inflated.
        if(holder instanceof StoreItemViewHolder) {
            itemView = holder.itemView.findViewById(R.id.linItemHolder);
            params = new FrameLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(params);
        } else if (holder instanceof CoverHolder || holder instanceof GridItemViewHolder){
            itemView = holder.itemView.findViewById(R.id.linItemHolder);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(params);
        }
    }

    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        BaseHolder viewHolder = null;
        View itemView;
        if(viewType == 330){
            // Inflated with no parent, so the layout root's own layout attributes are not applied;
            // sizing comes from the bind step.
            itemView = LayoutInflater.from(context).inflate(R.layout.row_card_wrap, null);
            viewHolder = new StoreItemViewHolder(itemView);
        }else if(viewType == 550){
            // Clip rows use GridItemViewHolder here, whereas ItemCardAdapter uses
            // ClipCardViewHolder for the same type.
            itemView = LayoutInflater.from(context).inflate(R.layout.row_list_clip, null);
            viewHolder = new GridItemViewHolder(itemView);
        }else if(viewType == 440){
            itemView = LayoutInflater.from(context).inflate(R.layout.row_card_vision_wrap, null);
            viewHolder = new CoverHolder(itemView);
        }

        return viewHolder;
    }
}
