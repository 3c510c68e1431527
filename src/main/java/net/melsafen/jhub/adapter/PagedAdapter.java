package net.melsafen.jhub.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.viewholders.BaseHolder;

public abstract class PagedAdapter<T extends BaseHolder, G extends SonSuccess> extends RecyclerView.Adapter<T> {

    protected List<G> items = new ArrayList<>();
    /**
     * Page numbers start at 0. nextPage increments the page, and resetPage runs on construction
     * and on clear.
     */
    private Integer page = 0;

    public PagedAdapter() {
        super();
        this.resetPage();
    }

    public PagedAdapter(List<G> items) {
        super();
        this.items = items;
        this.resetPage();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(List<G> items) {
        // a trailing item of type 9 is dropped before the new page is appended
        if (this.items.size() > 0 && this.items.get(this.items.size() - 1).getItemType() == 9) {
            this.items.remove(this.items.size() - 1);
            notifyItemRemoved(this.items.size());
        }

        // The old size marks where the new page starts. Example: 20 items plus 10 gives notifyItemRangeInserted(20, 10).
        // The list passed in must not be null.
        int currentItems = this.items.size();
        this.items.addAll(items);

        // When the list was empty before, the change is reported through notifyDataSetChanged() rather than as a
        // range.
        if (currentItems == 0)
            notifyDataSetChanged();
        else
            notifyItemRangeInserted(currentItems, items.size());

    }

    @Override
    public int getItemViewType(int pos) {
        // Only item type 9 keeps its own type; everything else becomes 330.
        int viewType = 330;
        SonSuccess sonItem = items.get(pos);
        if (sonItem.getItemType() == 9)
            viewType = 9;

        return viewType;
    }

    public void clearItems() {
        if (items.size() > 0) {
            items.clear();
            notifyDataSetChanged();
        }
        // The page is reset even when there was nothing to clear.
        resetPage();
    }

    public int getLoadThreshold() {
        // The threshold and page size are read from integer resources on each call.
        return JHubApp.me.getResources().getInteger(R.integer.content_load_threshold);
    }


    public Integer getPage() {
        return page;
    }

    public List<G> getItems() {
        return items;
    }

    public Integer getPageSize() {
        return JHubApp.me.getResources().getInteger(R.integer.content_page_size);
    }

    public void nextPage() {
        page++;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void resetPage() {
        page = 0;
    }

}
