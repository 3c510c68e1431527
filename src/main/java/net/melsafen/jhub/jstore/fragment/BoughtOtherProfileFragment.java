/*
 * Shows the paged list of items bought by one given profile. It reuses the parent fragment's
 * adapter, item-click renewal and paging, and only swaps the load task so that the request carries
 * a profile id read from the arguments. The token is sent only while an account is signed in and
 * is null otherwise.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;

@TrackedName("BoughtOtherProfile")
public class BoughtOtherProfileFragment extends BoughtProfileFragment {

	protected long profileId;

	public static BoughtOtherProfileFragment newInstance(int number, long profileId) {
		Bundle b = createArguments(number);
		b.putLong("profileId", profileId);

		BoughtOtherProfileFragment boughtFragment = new BoughtOtherProfileFragment();
		boughtFragment.setArguments(b);

		return boughtFragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		// Read before delegating to the parent, so the id is already set when the view is created
		// and any page load can start.
		profileId = getArguments().getLong("profileId");

		super.onCreate(savedInstanceState);
	}

	protected String getEmptyMessage() {
		return getString(R.string.no_item_bought_by_user);
	};

	private class OtherProfileLoadTask extends BoughtListLoadTask {

		@Override
		protected SonList doInBackground(Void... voids) {
			// With no signed-in account the request goes out without a token, so it still returns
			// the profile's list.
			String token = AccountUtil.getAccount() == null ? null : getProfileToken();

			return ApiService.getInstance().getProfileBoughtItems(token, profileId, getPageAdapter().getPageSize(), getPageAdapter().getPage());
		}
	}

	/**
	 * Same flow as the parent's loadData, except it builds OtherProfileLoadTask. Any running page
	 * task is cancelled first, so only one page request is in flight.
	 */
	public void loadData() {
		if (!isAttached())
			return;
		showRetryStrip(false, null);
		if (pageLoadTask != null)
			pageLoadTask.cancel(true);
		pageLoadTask = new OtherProfileLoadTask();
		pageLoadTask.execute();
	}

}
