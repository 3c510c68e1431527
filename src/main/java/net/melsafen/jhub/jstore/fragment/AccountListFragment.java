/*
 * Shows a paged list of accounts in the order given by sortOrder, with the filter bar hidden.
 * loadData cancels any running page task and starts AccountListLoadTask. That task asks ApiService
 * for the adapter's current page and hands the accounts to showResults. Binding the row at a fixed
 * distance from the end calls requestLoad to pull the next page, and a short page sets allLoaded.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.viewholders.UserViewHolder;
import net.melsafen.jhub.util.DataHolder;

@TrackedName("AccountList")
public class AccountListFragment extends ListFragment implements UserViewHolder.UserListener {

    public AccountListFragment() {
        LoggerFactory.getInstance().getLogger("AccountListFragment");
    }

    /**
     * Stores the title and the sort key under PARAM_CAT_TITLE and PARAM_SORT, next to the position
     * arguments.
     */
    public static Fragment newInstance(int pos, String title, String sort) {
        Fragment tabFragment = new AccountListFragment();
        Bundle bundle = BaseFragment.createArguments(pos);
        bundle.putString("PARAM_CAT_TITLE", title);
        bundle.putString("PARAM_SORT", sort);
        tabFragment.setArguments(bundle);
        return tabFragment;
    }

    @Override
    public void onMoreClick(View v, UserViewHolder holder) {

    }

    @Override
    public void loadData() {
        if (!isAttached()) {
            return;
        }
        showRetryStrip(false, null);
        if (pageLoadTask != null) {
            pageLoadTask.cancel(true);
        }
        pageLoadTask = new AccountListLoadTask();
        pageLoadTask.execute();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        getView().findViewById(R.id.linFilter).setVisibility(View.GONE);
        // The adapter starts empty; rows arrive only through showResults.
        AccountListAdapter adapter = new AccountListAdapter(new ArrayList<SonAccount>());
        getRecyclerView().setAdapter(adapter);
    }

    private class AccountListAdapter extends PagedAdapter<BaseHolder, SonAccount> {

        public AccountListAdapter(ArrayList<SonAccount> items) {
            super(items);
        }

        /**
         * Item type 9 keeps view type 9 and every other item maps to 334; RowViewFactory chooses
         * the holder from that number.
         */
        @Override
        public int getItemViewType(int position) {
            int type = items.get(position).getItemType();
            if (type == 9) return 9;
            return 334;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            DataHolder dataHolder = new DataHolder();
            dataHolder.setFlag(false);
            return RowViewFactory
                    .createViewHolder(AccountListFragment.this, getContext(), parent, viewType,
                            dataHolder);
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // request the next page once the list nears its end
            if (position == getItemCount() - getPageSize() / getLoadThreshold()) {
                // Example: with 40 items, page size 20 and threshold 4, this fires at position 35.
                // The test is equality, so it fires only when that exact position is bound.
                requestLoad();
            }
            RowViewFactory.bindViewHolder(holder, items.get(position), null);
        }
    }

    private class AccountListLoadTask extends PagedListFragment.PageLoadTask<Void, Void, SonAccountList> {
        @Override
        protected SonAccountList doInBackground(Void... params) {
            SonAccountList list =
                    ApiService.getInstance()
                            .getAccountPage(null, sortOrder, getPageAdapter().getPageSize(),
                                    getPageAdapter().getPage());
            return list;
        }

        @Override
        protected void processResult(SonAccountList list) {
            // A page shorter than the page size marks the end of the list. With size 20, a page of
            // 12 accounts sets allLoaded.
            if (list.getAccounts().size() < getPageAdapter().getPageSize()) {
                allLoaded = true;
            }

            showResults(list.getAccounts(), null);
        }
    }
}
