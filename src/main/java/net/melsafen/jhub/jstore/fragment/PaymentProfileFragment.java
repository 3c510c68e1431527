/*
 * Shows the payments of the profile whose ticket the host ProfileSlidingTabsActivity holds, as a
 * paged grid. onViewCreated installs an empty PaymentAdapter and the inherited spanSizeLookup, and
 * loads at once when FRAGMENT_LOAD_ON_CREATION is set. loadData cancels any running page task and
 * starts PaymentLoadTask, which fetches the adapter's current page. processResult marks the end on
 * a short page and passes the payments to showResults, while binding a row near the end calls
 * requestLoad for the next one.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonPayment;
import net.melsafen.jhub.json.SonPaymentList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.PaymentViewHolder;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@TrackedName("PaymentProfile")
public class PaymentProfileFragment extends PagedListFragment {

    public static Fragment newInstance(int pos) {
        Fragment tabFragment = new PaymentProfileFragment();
        tabFragment.setArguments(BaseFragment.createArguments(pos));
        return tabFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bought_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AutofitGridRecyclerView rv = getRecyclerView();
        // Tells RecyclerView that changes to the adapter's content do not change the view's own
        // size.
        rv.setHasFixedSize(true);

        // The adapter starts empty; rows arrive only through showResults.
        PaymentAdapter adapter = new PaymentAdapter(new ArrayList<SonSuccess>());
        rv.setAdapter(adapter);

        rv.getManager().setSpanSizeLookup(spanSizeLookup);

        Bundle args = getArguments();
        if (args != null && args.getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            loadContent();
        }
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_item_payment);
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
        pageLoadTask = new PaymentLoadTask();
        pageLoadTask.execute();
    }

    private class PaymentAdapter extends PagedAdapter<BaseHolder, SonSuccess> {

        public PaymentAdapter(ArrayList<SonSuccess> items) {
            super(items);
        }

        /**
         * Item type 9 becomes view type 9, the inline progress row; every other item becomes 999,
         * a payment card.
         */
        @Override
        public int getItemViewType(int position) {
            int type = items.get(position).getItemType();
            if (type == 9) return 9;
            return 999;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // getItemViewType returns only 9 or 999, so one of these cases always matches.
            switch (viewType) {
                case 9:
                    View inlineProgress = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.merge_inline_progress, getRecyclerView(), false);
                    return new BaseHolder(inlineProgress);

                case 999:
                    View paymentView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_card_horizontal, parent, false);
                    return new PaymentViewHolder(paymentView);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(BaseHolder viewHolder, int position) {
            // request the next page once the list nears its end
            if (position == getItemCount() - getPageSize() / getLoadThreshold()) {
                // Example: with 30 items, page size 10 and threshold 2, this fires only when
                // position 25 is bound.
                requestLoad();
            }
            // Items are held as SonSuccess; only rows with a PaymentViewHolder are cast to
            // SonPayment, so the progress row is never cast.
            if (viewHolder instanceof PaymentViewHolder) {
                SonPayment myPaymentType = (SonPayment) items.get(position);
                ((PaymentViewHolder) viewHolder).bind(myPaymentType);
            }
        }
    }

    protected class PaymentLoadTask extends PageLoadTask<Void, Void, SonPaymentList> {
        @Override
        protected SonPaymentList doInBackground(Void... params) {
            SonPaymentList list =
                    ApiService.getInstance().getPaymentList(getProfileId(),
                            getPageAdapter().getPageSize(), getPageAdapter().getPage());

            return list;
        }

        @Override
        protected void processResult(SonPaymentList list) {
            // A page shorter than the page size marks the end. With size 20, a page of 7 payments
            // sets allLoaded.
            if (list.getPayments().size() < getPageAdapter().getPageSize()) {
                allLoaded = true;
            }

            showResults(list.getPayments(), null);
        }
    }

    /**
     * Returns null when detached; otherwise the host must be a ProfileSlidingTabsActivity.
     */
    protected String getProfileId() {
        if (!isAttached()) {
            return null;
        }
        return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
    }
}
