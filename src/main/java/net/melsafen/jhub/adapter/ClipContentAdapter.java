/*
 * Shows items as ItemAdapter does but gives view type 550 its own clip row layout; every other
 * type still goes through ItemAdapter and RowViewFactory.
 */
package net.melsafen.jhub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.listeners.IndexCallback;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.ItemThumbViewHolder;

public class ClipContentAdapter extends ItemAdapter {

    public ClipContentAdapter(Object owner, Context context, String contentType, List<SonItem> items, IndexCallback listener) {
        super(owner, context, contentType, items, listener);
    }

    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // ItemAdapter.getItemViewType yields 550 for CLIP content unless forcedViewType is 4440;
        // binding of this row still runs through RowViewFactory in ItemAdapter.
        if (viewType == 550) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_content_clip, viewGroup, false);
            return new ItemThumbViewHolder(itemView);
        }

        return super.onCreateViewHolder(viewGroup, viewType);
    }

}
