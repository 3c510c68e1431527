/*
 * Category row that shows its title through the parent's bind and its items in a nested horizontal
 * list. The list is configured once in the constructor. bindRow then swaps in a new
 * SizedCardAdapter for each row it shows, sized by the given column count.
 */
package net.melsafen.jhub.viewholders;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonCategoryRow;
import net.melsafen.jhub.adapter.SizedCardAdapter;
import net.melsafen.jhub.views.RowSpacingDecoration;
import net.melsafen.jhub.views.snap.GravitySnapDelegate;

public class CategoryRowViewHolder extends CategoryTitleViewHolder {

    private RecyclerView horizontalRecycler;

    public CategoryRowViewHolder(View itemView) {
        super(itemView);
        horizontalRecycler = (RecyclerView) itemView.findViewById(R.id.horizontal_recycler);
        horizontalRecycler.setHasFixedSize(true);
        // Reverse layout places the first item at the end side, and the END snap below settles
        // scrolling with an item aligned to that same edge.
        horizontalRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
        horizontalRecycler.setNestedScrollingEnabled(false);
        horizontalRecycler.addItemDecoration(new RowSpacingDecoration());
        new GravitySnapDelegate(Gravity.END).attachToRecyclerView(horizontalRecycler);
    }

    public void bindRow(SonCategoryRow row, int columns) {
        super.bind(row);
        SizedCardAdapter adapter = new SizedCardAdapter(context, columns, row.getType(), row.getSonItems());
        // A fresh adapter per bind keeps a recycled holder from showing the previous row's items.
        horizontalRecycler.setAdapter(adapter);
    }
}
