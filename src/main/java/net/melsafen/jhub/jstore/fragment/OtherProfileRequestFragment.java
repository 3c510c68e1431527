/*
 * Request list for another user's profile: reuses RequestProfileFragment's grid and result
 * handling, but its load task queries requests for the profile id passed to newInstance.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;

@TrackedName("RequestOtherProfile")
public class OtherProfileRequestFragment extends RequestProfileFragment {

	protected long profileId;

	public static OtherProfileRequestFragment newInstance(int position,
			long profileId) {
		Bundle args = createArguments(position);
		args.putLong("profileId", profileId);
		OtherProfileRequestFragment f = new OtherProfileRequestFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the id is set before base setup runs; getArguments must
		// not be null, which newInstance ensures.
		profileId = getArguments().getLong("profileId");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getEmptyMessage() {
		return getString(R.string.no_item_request_by_user);
	}

	/**
	 * Cancels any page load still running before starting a new one, so only the latest task
	 * delivers results.
	 */
	@Override
	public void loadData() {
		if (!isAttached())
			return;

		showRetryStrip(false, null);

		if (pageLoadTask != null)
			pageLoadTask.cancel(true);

		pageLoadTask = new OtherItemsLoadTask();
		pageLoadTask.execute();
	}

	private class OtherItemsLoadTask extends ItemsLoadTask {
		@Override
		protected SonList doInBackground(Void... params) {
			// The viewer's ticket is sent only while an account is signed in, otherwise null,
			// together with the viewed profile id and the adapter's page size and page.
			return ApiService.getInstance()
					.getProfileRequests(
							AccountUtil.getAccount() != null ? getProfileId()
									: null, profileId, getPageAdapter()
									.getPageSize(), getPageAdapter().getPage());
		}
	}
}
