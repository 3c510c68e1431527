/*
 * Generic base for book lists: it holds a list of BookItems, reports its size, hands each holder
 * its item through setBookItems, and gives every row view type 330.
 */
package net.melsafen.jhub.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.viewholders.BookItemHolder;

public abstract class BookAdapter<G extends BookItemHolder> extends RecyclerView.Adapter<G> {

    protected List<BookItems> items = new ArrayList<>();

    public BookAdapter(List<BookItems> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void onBindViewHolder(BookItemHolder holder, int position) {
        holder.setBookItems(items.get(position));
    }

    public int getItemViewType(int pos) {
        return 330;
    }

    /**
     * An out-of-range position throws, as List.get does.
     */
    public BookItems getItem(int position){
        return  items.get(position);
    }

}
