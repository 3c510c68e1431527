/*
 * Hosts a nested grid of item cards whose column count is worked out from the screen width on each
 * bind. Spacing is added once in the constructor, because calling addItemDecoration on every bind
 * would stack another decoration each time.
 */
package net.melsafen.jhub.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.adapter.ItemCardAdapter;
import net.melsafen.jhub.views.GridSpacingDecoration;
import net.melsafen.jhub.views.WrapAbleRtlGridLayoutManager;

public class GridViewHolder extends BaseHolder {

    private RecyclerView gridRecycler;

    public GridViewHolder(View itemView) {
        super(itemView);
        gridRecycler = (RecyclerView) itemView.findViewById(R.id.grid_recycler);

        int pixels = (int) context.getResources().getDimension(R.dimen.recycler_padding);
        gridRecycler.addItemDecoration(new GridSpacingDecoration(pixels));
    }

    public void bindItems(int bookmarks, String source, List<SonItem> list) {
        int scr_w = context.getResources().getDisplayMetrics().widthPixels;
        int item_width = context.getResources().getDimensionPixelSize(R.dimen.full_grid_items_width);
        int columns = 1;
        // Columns are screen width over item width, rounded and at least 1. For example, 1080 px
        // over 300 px gives 3.6, which rounds to 4, while 100 over 300 rounds to 0 and is raised
        // to 1.
        columns = Math.max(columns, Math.round((float) scr_w / (float) item_width));
        ItemCardAdapter adapter = new ItemCardAdapter(context, bookmarks, source, list);
        gridRecycler.setHasFixedSize(false);
        gridRecycler.setLayoutManager(new WrapAbleRtlGridLayoutManager(context, columns));
        gridRecycler.setAdapter(adapter);
        gridRecycler.setNestedScrollingEnabled(false);
    }
}
