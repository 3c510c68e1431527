/*
 * Shows a row of suggested accounts as a grid inside the holder's RecyclerView. bindAccounts hides
 * the row when the list is null or empty; otherwise it derives a column count from screen width,
 * caps the shown accounts by rows, and installs a fresh adapter and grid layout manager.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccountRow;
import net.melsafen.jhub.adapter.AccountSuggestionAdapter;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.views.GridSpacingDecoration;
import net.melsafen.jhub.views.WrapAbleRtlGridLayoutManager;

public class AccountRowViewHolder extends AccountRowHolder {

    public AccountRowViewHolder(View row, UserFollowViewHolder.AccountListener listener) {
        super(row, listener);
        // Spacing is added once per holder here; adding it in bindAccounts would stack another
        // decoration on each rebind.
        if (context.getString(R.string.marketId).equals("1"))
            recyclerView.addItemDecoration(new GridSpacingDecoration((int) context.getResources().getDimension(R.dimen.recycler_padding)));
    }


    public void bindAccounts(boolean accountFillWidth, SonAccountRow accountRow) {
        super.bind(accountRow);
        if (accountRow.getAccounts() == null || accountRow.getAccounts().size() == 0) {
            setVisibleState(false);
            return;
        }
        setVisibleState(true);
        WrapAbleRtlGridLayoutManager layoutManager;
        int maxColVisible;
        // Item width depends on fill-width mode with a signed-in account (newspaper grid width)
        // versus store item width; 1080 px over 300 px gives round(3.6) = 4 columns.
        if (accountFillWidth && AccountUtil.getAccount() != null)
            maxColVisible = Math.round((float) context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDimensionPixelSize(R.dimen.newspaper_grid_items_width));
        else
            maxColVisible = Math.round((float) context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width));

        //at least one column, so the division below can't fail
        maxColVisible = Math.max(1, maxColVisible);
        int accountSize = accountRow.getAccounts().size();
        // A null getMaxRowCount means one row; 4 columns by 3 rows caps at 12, 10 accounts cut it
        // to 4 × (10 / 4) = 8, and 3 accounts give 0 rows, falling back to 4.
        int maxAccountVisible = maxColVisible * (accountRow.getMaxRowCount() != null ? accountRow.getMaxRowCount() : 1);
        if (maxAccountVisible > accountSize) {
            int maxRowCount = (accountSize / maxColVisible);
            maxAccountVisible = maxColVisible * (maxRowCount != 0 ? maxRowCount : 1);
        }
        AccountSuggestionAdapter adapter = new AccountSuggestionAdapter(context, listener3, accountFillWidth, accountRow.getAccounts(), maxAccountVisible);
        recyclerView.setHasFixedSize(false);
        layoutManager = new WrapAbleRtlGridLayoutManager(context, maxColVisible);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
    }
}
