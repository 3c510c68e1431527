/*
 * Shows the store's start screen and keeps a self-update row at the top of its list in sync with
 * the update record for this market. DashboardTask loads the screen through the inherited
 * ScreenLoadTask flow. It reacts to two server error codes by signing the user out, and it can
 * prepend a message row to the first page. The content type passed to sign-out comes from the
 * hosting DashboardActivity, and is null once the fragment is detached.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;

@TrackedName("Dashboard")
public class DashboardFragment extends ShopFragment {

	public static DashboardFragment newInstance(int position) {
		DashboardFragment fragment = new DashboardFragment();
		Bundle args = BaseFragment.createArguments(position);
		// The fixed page name "start" is placed in the arguments next to the position from
		// createArguments.
		args.putSerializable("pageName", "start");
		fragment.setArguments(args);

		return fragment;
	}

	 @Override
	 public void onActivated() {
	 	// This returns early when no adapter exists yet, so activation before the first load does
	 	// nothing.
	 	if(getRowAdapter() == null) return;
	 	// rows of item type 465 announce an available update of the store itself
	 	List<Integer> oldUpdateItems =
	 			getRowAdapter().findRowsOfItemType(465);
		UpdateData update = AppService.getInstance()
				.getUpdate(Long.valueOf(JHubApp.getMarketId()));
		// The row is wanted only when the stored update is newer than the running build. For
		// example, update version 57 against version code 56 adds the row, while 56 against 56
		// removes any existing one.
		if (update != null &&
				update.getVersion() > GeneralUtil.getVersionCode(getContext())){
			// A new row is inserted only when none exists, so repeated activations do not stack
			// duplicate rows at index 0.
			if (oldUpdateItems.isEmpty()) {
				SonComplexRow updater = new SonComplexRow();
				updater.setItemType(465);
				getRowAdapter().getItems().add(0, updater);
				getRowAdapter().notifyDataSetChanged();
			}
		} else if (oldUpdateItems.size()>0){
			for (Integer ind:oldUpdateItems)
				 {
					SonComplexRow item =
							getRowAdapter().getItems().get(ind);
					getRowAdapter().getItems().remove(item);
					getRowAdapter().notifyItemRemoved(ind);
			}
		}
	 }

	private class DashboardTask extends ScreenLoadTask {

		@Override
		protected void onScreenLoaded(SonComplexScreen sonComplexScreen) {
			// Error codes are checked after the base class has already processed the screen.
			super.onScreenLoaded(sonComplexScreen);
			setLoadingRow(false);
			
			if (sonComplexScreen.getErrorCode() == 104) {
				AccountUtil.signOutThenRequest(getActivity(), null, getContentType());
				// For code 104, sign-out is requested with no follow-up action, and the exception
				// stops any further handling of this result.
				throw new SecurityException("");
			} else if (sonComplexScreen.getErrorCode() == 103) {

				AccountUtil.signOutThenRequest(getActivity(), new Runnable() {

					@Override
					public void run() {
						// The sign-out callback may not run on the main thread, so the fragment
						// reload is posted to the UI thread.
						runOnUi(new Runnable() {

							@Override
							public void run() {
								try{
									((DashboardActivity) getActivity()).reloadDashboardFragment();
								} catch (Throwable e) {
									// If the activity is gone or is not a DashboardActivity, the
									// failure is logged rather than thrown.
									logger.error("failed updating status after block signOut",e);
								}
							}
						});
					}
				}, getContentType());

				DialogPal.showAlert(getActivity(), getString(R.string.error),
						getString(R.string.youre_blocked));

			}
		}

		@Override
		protected void onPageLoaded(SonComplexScreen sonComplexScreen) {
			// A row of item type 6 is prepended only for the first page, and only when the
			// marketId string resource is "2". It is inserted before the base class consumes the
			// rows.
			if (getString(R.string.marketId).equals("2") && page == 0) {
				SonComplexRow msg = new SonComplexRow();
				msg.setItemType(6);
				if(sonComplexScreen.getRows() != null)
					sonComplexScreen.getRows().add(0, msg);
			}
			super.onPageLoaded(sonComplexScreen);
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			// A successful result goes through onPageLoaded, so the first-page message row is also
			// added on this path.
			onPageLoaded((SonComplexScreen) result);
		}
	}

	LoggerFactory.TagLogger logger = LoggerFactory.getInstance()
	.getLogger("DashboardFragment");

	@Override
	protected void startLoading() {
		// Any running load is cancelled first, so only the newest task delivers results.
		if (loadTask != null)
			loadTask.cancel(true);

		loadTask = new DashboardTask();
		loadTask.execute();
	}

	protected String getContentType() {
		if (!isAttached())
			return null;
		return ((DashboardActivity) getActivity()).getCurrentContentType();
	}

}
