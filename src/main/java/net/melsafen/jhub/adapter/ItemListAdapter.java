/*
 * Base adapter for a plain list of SonItem rows. getItemViewType gives CLIP items type 550 and
 * every other item the type fixed at construction, subclasses create holders for those types, and
 * onBindViewHolder binds store, clip and movie holders with the adapter's content type.
 */
package net.melsafen.jhub.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.ClipCardViewHolder;
import net.melsafen.jhub.viewholders.MovieViewHolder;
import net.melsafen.jhub.viewholders.StoreItemViewHolder;

public abstract class ItemListAdapter extends RecyclerView.Adapter<BaseHolder> {


    protected List<SonItem> items = new ArrayList<>();
    protected Context context;
    /**
     * The view type given to every item that is not CLIP content.
     */
    private int viewType;
    protected String contentType;

    public ItemListAdapter(Context context, int viewType, String contentType, List<SonItem> items) {
        super();
        this.items = items;
        this.context = context;
        this.viewType = viewType;
        this.contentType = contentType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * An item without its own content type inherits the adapter's, so a null item or a null field
     * falls back instead of reaching the CLIP check as null.
     */
    protected String contentTypeOf(SonItem item) {
        if (item == null || item.getContentType() == null)
            return this.contentType;
        else
            return item.getContentType();
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        SonItem item = items.get(position);
        // Holders are bound with the adapter's content type, even though getItemViewType chooses rows by
        // each item's own type.
        if(holder instanceof StoreItemViewHolder)
            ((StoreItemViewHolder) holder).bind(item, this.contentType);
        else if(holder instanceof ClipCardViewHolder)
            ((ClipCardViewHolder) holder).bindItem(item, this.contentType);
        else if(holder instanceof MovieViewHolder)
            ((MovieViewHolder) holder).bindItem(item, this.contentType);
    }

    public int getItemViewType(int pos) {
        int viewType;

        SonItem item = items.get(pos);
        // Example: an item whose content type is CLIP gets 550 whatever the adapter's type; an
        // item with none in an adapter built for CLIP gets 550 as well.
        if ("CLIP".equals(contentTypeOf(item)))
            viewType = 550;
        else
            viewType = this.viewType;

        return viewType;
    }

}
