/*
 * Shows the signed-in profile's purchased items in a paged grid. Pages are fetched with the ticket
 * of the hosting ProfileSlidingTabsActivity, and PagedListFragment drives paging through
 * requestLoad and its loading and allLoaded flags. Tapping an item while an account is signed in
 * sends a renewal request. On success the item is marked not renewable, its expiry date is updated
 * when one is returned, and that row is redrawn. The host activity must be a
 * ProfileSlidingTabsActivity, because getProfileToken casts to it.
 */
package net.melsafen.jhub.jstore.fragment;


import net.melsafen.jhub.viewholders.BaseHolder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.viewholders.StoreItemHolder.OnItemClickListener;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@TrackedName("BoughtProfile")
public class BoughtProfileFragment extends PagedListFragment implements OnItemClickListener {

	public static Fragment newInstance(int number) {
		Fragment view = new BoughtProfileFragment();
		Bundle args = createArguments(number);
		view.setArguments(args);
		return view;
	}

	/**
	 * Holds at most one renewal at a time; a new click cancels the previous task.
	 */
	private PurchaseRenewTask task;

	@Override
	public void onItemClick(SonItem item, int position) {
		if (AccountUtil.getAccount() == null)
			return;

		if (task != null)
			task.cancel(true);
		task = new PurchaseRenewTask(item, position);
		task.execute();
	}

	/**
	 * Failures and warnings are deliberately ignored, so the row stays unchanged when a renewal
	 * fails.
	 */
	private class PurchaseRenewTask extends SonSuccessTask<Void, Void, SonItem> {

		private SonItem item;
		private int position;

		public PurchaseRenewTask(SonItem item, int position) {
			this.item = item;
			this.position = position;
		}

		@Override
		protected SonItem doInBackground(Void... arg0) {
			return ApiService.getInstance().renewPurchase(getProfileToken(), item.getPurchaseToken(), item.getPackageName());
		}

		@Override
		protected void onFailure(SonItem pkg) {
		}

		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onSuccess(SonItem result) {
			// The request can finish after the fragment is detached; the adapter is not touched
			// then.
			if (!isAttached())
				return;

			// The bound item is changed in place, and only the row at the position captured at
			// click time is redrawn.
			item.setRenewable(false);
			if (result.getExpireDate() != null)
				item.setExpireDate(result.getExpireDate());
			getPageAdapter().notifyItemChanged(position);
		}
	}

	public class BoughtItemsAdapter extends PagedAdapter<BaseHolder, SonSuccess> {

		public BoughtItemsAdapter(ArrayList<SonSuccess> items) {
			super(items);
		}

		@Override
		public void onBindViewHolder(BaseHolder holder, final int position) {
			// Prefetch trigger. For example, with 20 items, a page size of 20 and a load threshold
			// of 4, binding position 15 calls requestLoad. That call is dropped while a load runs
			// or once all pages are loaded.
			if (position == this.getItemCount() - getPageSize() / getLoadThreshold())
				requestLoad();

			// The row position reaches the row factory through the code field of an ApiResponse.
			ApiResponse apiResponse = new ApiResponse<>();
			apiResponse.setCode(position);
			RowViewFactory.bindViewHolder(holder, items.get(position), apiResponse);

		}

		@Override
		public int getItemViewType(int position) {
			// Type 9 marks the progress row appended by setProgressVisible; every other item uses
			// row type 999.
			if (items.get(position).getItemType() == 9)
				return 9;

			return 999;
		}

		@Override
		public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return RowViewFactory.createViewHolder(BoughtProfileFragment.this, getContext(), viewGroup, viewType, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bought_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AutofitGridRecyclerView recyclerView = getRecyclerView();
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(new BoughtItemsAdapter(new ArrayList<SonSuccess>()));
		// The shared lookup asks RowViewFactory for each position's span, so rows such as the
		// progress row can take a different width.
		recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

		// Loads on view creation only when the argument flag is set; otherwise loadContent must be
		// called later.
		if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
			loadContent();
	};

	protected String getEmptyMessage() {
		return getString(R.string.no_item_bought);
	};

	protected class BoughtListLoadTask extends PageLoadTask<Void, Void, SonList> {

		@Override
		protected SonList doInBackground(Void... voids) {
			return ApiService.getInstance().getBoughtItems(getProfileToken(), getPageAdapter().getPageSize(), getPageAdapter().getPage());
		}

		@Override
		protected void processResult(SonList resultList) {
			// A page shorter than the page size is the last one. For example, 13 items on a
			// 20-item page set allLoaded, and requestLoad stops.
			if (resultList.getItems().size() < getPageAdapter().getPageSize())
				allLoaded = true;

			showResults(resultList.getItems(), null);
		}

	}

	public void loadData() {
		if (!isAttached())
			return;
		showRetryStrip(false, null);
		if (pageLoadTask != null)
			pageLoadTask.cancel(true);
		pageLoadTask = new BoughtListLoadTask();
		pageLoadTask.execute();
	}

	protected String getProfileToken() {
		// Returns null when detached, so a background request started just before detaching gets
		// no ticket.
		if (!isAttached())
			return null;
		return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
	}

}
