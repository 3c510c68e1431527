/*
 * Base RecyclerView holder for the store's lists. It caches the root view and its Context for
 * subclasses, holds an optional item-click listener, and offers empty appear and disappear hooks
 * for subclasses to override. It can also collapse a row to zero size.
 */
package net.melsafen.jhub.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import net.melsafen.jhub.json.SonSuccess;

public class BaseHolder extends RecyclerView.ViewHolder {
	
	public interface ItemListener<T extends SonSuccess> {
		public void onItemClick(T item);
	}

	public View rootView;
	
	public Context context;
	
	protected ItemListener listener;

	public BaseHolder(View view) {
		super(view);
		rootView = view;
		context = rootView.getContext();
	}

	/**
	 * Empty hook; subclasses override it to react when the row comes on screen.
	 */
	public void onAppear() {

	}

	public void onDisappear() {

	}

	public void setItemListener(ItemListener listener) {
		this.listener = listener;
	}

    // Hidden rows are shrunk to zero size so they take no space in the list
    public void setVisibleState(boolean visibleState) {

        // The cast assumes the item view was laid out by a RecyclerView. The params are edited in
        // place and set back so the new size is applied on the next layout.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        if (visibleState) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            itemView.setVisibility(View.VISIBLE);
        } else {
            itemView.setVisibility(View.GONE);
            params.height = 0;
            params.width = 0;
        }
        itemView.setLayoutParams(params);

    }

}
