/*
 * Binds a row of accounts into a horizontally scrolling list that snaps to its end edge. The
 * constructor sets up the inherited recyclerView once. bindGrid first lets the parent bind the
 * title and "more" button. It then hides the row when there are no accounts, or builds a new grid
 * adapter sized by how many item widths fit across the screen.
 */
package net.melsafen.jhub.viewholders;

import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccountRow;
import net.melsafen.jhub.adapter.AccountGridAdapter;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.views.snap.GravitySnapDelegate;

public class AccountGridRowHolder extends AccountRowHolder {

    public AccountGridRowHolder(View itemView, UserFollowViewHolder.AccountListener l) {
        super(itemView, l);
        recyclerView.setHasFixedSize(true);
        // The reverse flag is true, so the first item is laid out at the end edge, which matches
        // the END snap gravity attached below.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        new GravitySnapDelegate(Gravity.END).attachToRecyclerView(recyclerView);
    }

    public void bindGrid(boolean isNewpaper, final SonAccountRow sonStore) {
        super.bind(sonStore);

        if (sonStore.getAccounts() == null || sonStore.getAccounts().size() == 0) {
            setVisibleState(false);
        } else {
            setVisibleState(true);
            // number of items that fit into the screen width, at least one
            int columnWidth;
            if (isNewpaper && AccountUtil.getAccount() != null) {
                // The newspaper item width applies only when an account exists. Math.round rounds
                // to the nearest count: a 1080 px screen over 400 px items is 2.7, which gives 3.
                // Math.max keeps at least one column when the ratio falls below 0.5.
                columnWidth = Math.round((float) context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDimensionPixelSize(R.dimen.newspaper_grid_items_width));
                columnWidth = Math.max(1, columnWidth);
            } else {
                columnWidth = Math.round((float) context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width));
                columnWidth = Math.max(1, columnWidth);
            }
            // A new adapter is set on every bind, so a recycled holder never keeps the previous
            // row's accounts.
            AccountGridAdapter adapter = new AccountGridAdapter(context, listener3, isNewpaper, sonStore.getAccounts(), columnWidth);
            recyclerView.setAdapter(adapter);
        }
    }
}
