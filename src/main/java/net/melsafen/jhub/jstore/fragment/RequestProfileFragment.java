/*
 * Shows the requests of the profile held by the host ProfileSlidingTabsActivity as a paged grid.
 * onViewCreated sets up an ItemAdapter on an autofit grid, loadData starts an ItemsLoadTask for
 * the adapter's current page, and processResult appends the results and stops paging after a short
 * page. The adapter reports selected indices back through onIndexSelected, which requests the next
 * page near the end.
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
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.listeners.IndexCallback;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.ItemAdapter;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@TrackedName("RequestProfile")
public class RequestProfileFragment extends PagedListFragment implements
		IndexCallback {

	public static Fragment newInstance(int position) {
		Fragment f = new RequestProfileFragment();
		Bundle args = createArguments(position);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onIndexSelected(int index) {
		// Only this exact index triggers a load: with 60 items, page size 20 and threshold 2,
		// index 50 requests the next page.
		if (index == getPageAdapter().getItemCount() - getPageAdapter().getPageSize() / getPageAdapter().getLoadThreshold())
			requestLoad();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bought_fragment, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		AutofitGridRecyclerView mygrid = getRecyclerView();
		mygrid.setHasFixedSize(true);
		ItemAdapter adapter = new ItemAdapter(this, getContext(), "GLOBAL", new ArrayList(), this);
		mygrid.setAdapter(adapter);
		// Registers the fragment's spanSizeLookup with the grid's layout manager so cells get
		// their column spans.
		mygrid.getManager().setSpanSizeLookup(spanSizeLookup);
		if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
			loadContent();
	}

	@Override
	protected String getEmptyMessage() {
		return getString(R.string.no_item_request);
	}

	/**
	 * Hides the retry strip and cancels any previous page load before starting a new one; does
	 * nothing once detached.
	 */
	@Override
	public void loadData() {
		if (!isAttached())
			return;

		showRetryStrip(false, null);

		if (pageLoadTask != null)
			pageLoadTask.cancel(true);

		pageLoadTask = new ItemsLoadTask();
		pageLoadTask.execute();
	}

	protected class ItemsLoadTask extends PageLoadTask<Void, Void, SonList> {
		@Override
		protected SonList doInBackground(Void... params) {
			return ApiService
					.getInstance()
					.getRequests(getProfileId(), getPageAdapter().getPageSize(),
							getPageAdapter().getPage());
		}

		@Override
		protected void processResult(SonList result) {
			// A page shorter than the page size means no more pages, e.g. 7 items with page size
			// 20 sets allLoaded.
			if (result.getItems().size() < getPageAdapter().getPageSize())
				allLoaded = true;
			showResults(result.getItems(), null);
		}
	}

	/**
	 * Null when detached, and the load task then passes that null to the API.
	 */
	protected String getProfileId() {
		if (!isAttached())
			return null;
		return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
	}
}
