/*
 * Shows a one-shot list of items for the profile screen, loaded in two stages. loadContent runs
 * only while the list is empty. It first fetches sign info with ProfileTask, and may show a
 * warning strip that switches the profile tabs to the default tab. Success and failure both finish
 * by calling requestLoad when the list is still empty. Page loading goes through VasListTask and
 * VasAdapter. Both tasks send the ticket from ProfileSlidingTabsActivity as the page name.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonVASList;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@TrackedName("VasList")
public class VasFragment extends PagedListFragment {

	/**
	 * The sign info from the last successful ProfileTask. showMtnWarning reads it.
	 */
	private SonSign sign;
	
	public static Fragment newInstance(int position) {
		Fragment fragment = new VasFragment();
		Bundle args = BaseFragment.createArguments(position);
		fragment.setArguments(args);
		return fragment;
	}

	private class ProfileTask extends SonSuccessTask<Object, Void, SonSign> {

		@Override
		protected SonSign doInBackground(Object... params) {
			return ApiService.getInstance().getSignInfo(getActivityPageName());
		}

		@Override
		protected void onPreExecute() {
			if (!isAttached())
				return;

			setProgressVisible(true);
		}

		@Override
		protected void onWarnings(List<String> warnings) {

		}

		@Override
		protected void onFailure(SonSign result) {
			if (!isAttached())
				return;

			setProgressVisible(false);
			// A failed profile fetch is only logged, and the list load below still proceeds.
			log.info("failed getting user profile error code #" + result.getErrorCode());
			showEmptyStateIfNeeded();
		}

		@Override
		protected void onSuccess(SonSign result) {
			if (!isAttached())
				return;

			setProgressVisible(false);
			sign = result;

			// The warning is shown before the list is requested, so it appears even if the list
			// stays empty.
			showMtnWarning();
			showEmptyStateIfNeeded();
		}

	}

	private void loadUserProfile() {
		if (!isAttached())
			return;

		showRetryStrip(false, null);

		// ProfileTask uses loadTask while the list uses pageLoadTask, so a profile reload does not
		// cancel a running list load.
		if (loadTask != null)
			loadTask.cancel(true);

		loadTask = new ProfileTask();
		loadTask.execute();
	}

	private void showEmptyStateIfNeeded() {
		if (!isAttached())
			return;

		// requestLoad is called only when the adapter is still empty, so an already filled list is
		// not refetched.
		if(getRecyclerView().getAdapter().getItemCount()==0)
			requestLoad();
	}

	private void showMtnWarning() {
		if (!isAttached())
			return;

		// The warning appears only for sign info that was fetched and has no MTN number. It is
		// never hidden here once shown.
		if (sign != null && sign.getMtnNum() == null) {

			getView().findViewById(R.id.warrnin_notification_relative).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.warrnin_notification_relative).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ProfileSlidingTabsActivity)getActivity()).selectDefaultTab();
				}
			});
			((TextView)getView().findViewById(R.id.warning_notification)).setText(R.string.setYourMtnNo);
		}

	}

	@Override
	public void loadContent() {
		if (!isAttached())
			return;

		showRetryStrip(false, null);

		// only load when nothing has been loaded yet
        if(getPageAdapter().getItemCount()==0)
		    loadUserProfile();
	}

	@Override
	protected void loadData() {
		if (!isAttached())
			return;

		showRetryStrip(false, null);

		// A running list task is cancelled first, so only the newest response reaches showResults.
		if (pageLoadTask != null)
			pageLoadTask.cancel(true);

		pageLoadTask = new VasListTask();
		pageLoadTask.execute();
	}

	@Override
	protected String getEmptyMessage() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.vas_fragment,container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AutofitGridRecyclerView recyclerView = getRecyclerView();
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(new VasAdapter(new ArrayList<SonSuccess>()));
		recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);
		// A fragment created without arguments does not load when its view is created.
		if (getArguments() != null && getArguments().getBoolean(
				"FRAGMENT_LOAD_ON_CREATION"))
			loadContent();
	}

	protected String getActivityPageName() {
		if (!isAttached())
			return null;
		// The activity's ticket is used as the page name for both API calls. The result is null
		// when the fragment is detached.
		return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
	}

	protected class VasListTask extends PageLoadTask<Void, Void, SonVASList> {
		@Override
		protected SonVASList doInBackground(Void... params) {
			return ApiService.getInstance().getVasList(getActivityPageName());
		}

		@Override
		protected void processResult(SonVASList result) {
			// The whole list arrives in one response, so the list is marked fully loaded before
			// the results are shown.
			allLoaded = true;

			showResults(result.getSonVASes(), null);
		}
	}
	private class VasAdapter extends PagedAdapter<BaseHolder, SonSuccess> {

		public VasAdapter(ArrayList<SonSuccess> list) {
			super(list);
		}

		@Override
		public BaseHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
			return RowViewFactory.createViewHolder(VasFragment.this, getContext(), parent, viewType,null);
		}

		@Override
		public void onBindViewHolder(BaseHolder viewHolder, final int position) {
			RowViewFactory.bindViewHolder(viewHolder, items.get(position), null);
		}

		@Override
		public int getItemViewType(int position) {
			// Item type 9 keeps its own view type. Every other item shares view type 1001 and is
			// rendered by the same holder kind from RowViewFactory.
			if(items.get(position).getItemType()==9){
				return 9;
			}else{
			return 1001;
			}
		}
	}

}
