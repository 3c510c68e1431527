/*
 * Paged adapter for SonItem rows that hands both holder creation and binding to RowViewFactory.
 * getItemViewType decides each row's type from its item type, its content type or a forced type,
 * and onBindViewHolder reports every bound position to the IndexCallback before binding.
 */
package net.melsafen.jhub.adapter;

import android.content.Context;
import android.view.ViewGroup;

import java.util.List;

import net.melsafen.jhub.listeners.IndexCallback;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;

public class ItemAdapter extends PagedAdapter<BaseHolder, SonItem> {
    private Context context;
    protected String contentType;
    protected IndexCallback listener;
    /**
     * Stays null until setClickable is called; it reaches the factory as the cancelled flag.
     */
    private Boolean clickable;
    private Object owner;
    /**
     * 333 is the fallback type. Setting 4440 switches getItemViewType to a video-aware mode that ignores
     * content type.
     */
    private int forcedViewType = 333;

    /**
     * Leaves context, contentType, owner and listener null, with items left as the empty list from
     * PagedAdapter.
     */
    public ItemAdapter() {}

    public ItemAdapter( Object owner , Context context, String contentType, List<SonItem> items, IndexCallback listener) {
        super();
        this.owner = owner;
        this.context = context;
        this.items = items;
        this.contentType = contentType;
        this.listener = listener;
    }

    protected String contentTypeOf(SonItem item) {
        if (item == null || item.getContentType() == null)
            return this.contentType;
        else
            return item.getContentType();
    }

    public void setClickable(Boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public void addItems(List<SonItem> items) {
        super.addItems(items);
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        if(listener != null)
            listener.onIndexSelected(position);

        // ApiResponse only carries extra values here: the message holds the adapter's content type
        // and cancelled holds clickable.
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setMessage(contentType);
        apiResponse.setCancelled(clickable);

        RowViewFactory.bindViewHolder(holder, items.get(position), apiResponse);
    }

    public int getItemViewType(int pos) {
        SonSuccess sonItem = items.get(pos);
        int viewType;
        // Item types 9 and 17 become the view type unchanged; PagedAdapter.addItems drops a
        // trailing type 9 item before appending a new page.
        if (sonItem.getItemType() == 9 || sonItem.getItemType() == 17)
            viewType = sonItem.getItemType();
        else {
            SonItem item = items.get(pos);

            // In mode 4440 an item whose video flag is true gets 5550 and any other item gets
            // 4440. Otherwise CLIP gives 550, POST gives 660, and the rest take forcedViewType,
            // 333 by default.
            if (forcedViewType == 4440) {
                if (item.getVideo() != null && item.getVideo())
                    viewType = 5550;
                else
                    viewType = forcedViewType;
            } else if ("CLIP".equals(contentTypeOf(item)))
                viewType = 550;
            else if ("POST".equals(contentTypeOf(item)))
                viewType = 660;
            else
                viewType = forcedViewType;
        }
        return viewType;
    }

    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return RowViewFactory.createViewHolder( owner, context, viewGroup, viewType, null);
    }

    /**
     * Does not notify the RecyclerView, so rows already shown keep their old type until they are
     * rebound.
     */
    public void setForcedViewType(int viewType){
        forcedViewType = viewType;
    }

}
