/*
 * Creates card rows for ItemListAdapter: a store card, a clip card or a movie card, picked by the
 * view type ItemListAdapter reports, with binding left to ItemListAdapter.
 */
package net.melsafen.jhub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.ClipCardViewHolder;
import net.melsafen.jhub.viewholders.MovieViewHolder;
import net.melsafen.jhub.viewholders.StoreItemViewHolder;

public class ItemCardAdapter extends ItemListAdapter {

    /**
     * viewType is the type used for non-CLIP items, so only 330 or 440 give those rows a holder
     * here.
     */
    public ItemCardAdapter(Context context, int viewType, String contentType, List<SonItem> items) {
        super(context, viewType, contentType, items);
    }

    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        BaseHolder viewHolder = null;
        View itemView;
        // 330, 550 and 440 are handled here; any other type returns null. 550 comes from CLIP
        // content in ItemListAdapter.getItemViewType.
        if(viewType == 330){
            // Rows are inflated against the parent without attaching, so their root layout
            // parameters apply.
            itemView = LayoutInflater.from(context).inflate(R.layout.row_card_wrap, viewGroup, false);
            viewHolder = new StoreItemViewHolder(itemView);
        }else if(viewType == 550){
            itemView = LayoutInflater.from(context).inflate(R.layout.row_list_clip, viewGroup, false);
            viewHolder = new ClipCardViewHolder(itemView);
        }else if(viewType == 440){
            itemView = LayoutInflater.from(context).inflate(R.layout.row_card_vision, viewGroup, false);
            viewHolder = new MovieViewHolder(itemView);
        }

        return viewHolder;
    }

}
