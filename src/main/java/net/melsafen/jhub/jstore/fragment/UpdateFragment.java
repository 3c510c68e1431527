/*
 * Lists pending app updates in a grid and drives single and bulk updating from it. LoadUpdatesTask
 * reads the stored updates off the main thread, and filterUpdates keeps only packages whose
 * installed version differs from the update. UpdateRows puts three header rows in front of the
 * results, and onPostExecute replaces the adapter contents only when the rows changed or a reload
 * is forced. Clicking a row, or running update-all, starts a ContentTask. It fetches the content
 * link, marks the row busy while it runs, then opens the content screen, installs an APK already
 * on disk, or queues downloads. Install-state events refresh either one visible row or the whole
 * list.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.exception.DataException;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.UpdateService;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.DownloadViewHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.viewholders.UpdateSummaryViewHolder;
import net.melsafen.jhub.viewholders.UpdateTimeViewHolder;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.util.UpdateResult;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ToastUtils;

@TrackedName("Update")
public class UpdateFragment extends BaseFragment
		implements UpdateSummaryViewHolder.UpdateListener, UpdateTimeViewHolder.UpdateTimeListener, DownloadViewHolder.DownloadListener {

	/**
	 * Android's SpanSizeLookup decides how many grid columns each row takes, keyed by the result
	 * code returned by the adapter's getItemViewType.
	 */
	private static final LoggerFactory.TagLogger logger = LoggerFactory.getInstance()
			.getLogger("UpdateFragment");

	/**
	 * This is read from the arguments when the view is created. It is cleared after a load that
	 * performs update-all, so a later loadContent does not repeat it.
	 */
	private boolean cameFromUpdateAll;
	private AsyncTask<Void, Void, UpdateRows> updatesTask;

	protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

		@Override
		public int getSpanSize(int position) {
			// Header rows (18, 19, 20, added by UpdateRows) take the span count from
			// getManager().getSpanCount(), and update rows (21) take one column. Any other code gets 0.
			switch (getUpdateAdapter().getItemViewType(position)) {
				case 18:
				case 19:
				case 20:
					return getRecyclerView().getManager().getSpanCount();
				case 21:
					return 1;
				default:
					return 0;
			}
		}
	};

	private List<UpdateResult> filterUpdates(List<UpdateData> updates) {

		// Result order is enabled packages first, then user-disabled ones, each group in input
		// order.
		List<UpdateResult> rv = new ArrayList<>();
		List<UpdateData> disabledUpdateDates = new ArrayList<>();

		// When detached, the empty list is returned before the input list is modified.
		if (!isAttached())
			return rv;

		// user-disabled (or unknown) packages are moved to a separate list and shown last
		for (int i = 0; i < updates.size(); i++) {
			try {
				// If the enabled-state lookup throws, the update also falls through to the
				// disabled list.
				if (getActivity().getPackageManager().getApplicationEnabledSetting(updates.get(i)
						.getPackageName()) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
					continue;
			} catch (Exception e) {
			}

			disabledUpdateDates.add(updates.get(i));
			// Removing from the caller's list and stepping i back keeps the next element from
			// being skipped. The removal also leaves only enabled entries in updates for the loop
			// below.
			updates.remove(i);
			i--;
		}

		for (UpdateData updateData : updates) {
			try {
				// A package that is not installed throws here and gets no row. A row is added when
				// the installed version code differs in either direction: installed 40 with update
				// 41 yields a row, while 41 with 41 does not.
				PackageInfo packageInfo = JHubApp.me.getPackageManager().getPackageInfo(
						updateData.getPackageName(), PackageManager.GET_META_DATA);
				if (packageInfo.versionCode != updateData.getVersion()) {
					rv.add(new UpdateResult(21, updateData, true));
				}
			} catch (Exception e) {

			}
		}

		for (UpdateData updateData : disabledUpdateDates) {
			try {
				PackageInfo packageInfo = JHubApp.me.getPackageManager().getPackageInfo(
						updateData.getPackageName(), PackageManager.GET_META_DATA);
				if (packageInfo.versionCode != updateData.getVersion()) {
					// Disabled packages get the same version check, but with false as the third
					// argument.
					rv.add(new UpdateResult(21, updateData, false));
				}
			} catch (Exception e) {

			}
		}

		return rv;
	}



	public static UpdateFragment newInstance(int position, boolean cameFromUpdateAll) {
		UpdateFragment fragment = new UpdateFragment();
		Bundle args = createArguments(position);
		args.putBoolean("cameFromUpdateAllNotify", cameFromUpdateAll);
		fragment.setArguments(args);
		return fragment;
	}

	private void setRowBusy(UpdateData updateData, boolean busy) {

		if (!isAttached())
			return;

		int i = getUpdateAdapter().indexOfUpdate(updateData);
		if (i != -1) {
			// The dismissed flag of the row's UpdateResult serves as its busy marker. Only that
			// row is re-bound.
			getUpdateAdapter().getItems().get(i).setDismissed(busy);
			getUpdateAdapter().notifyItemChanged(i);
		}
	}

	private void showProgress(boolean show) {

		if (!isAttached())
			return;

		getView().findViewById(R.id.progressOnscreen).setVisibility(
				show ? View.VISIBLE : View.GONE);
	}

	private boolean rowsChanged(List<UpdateResult> oldRows, List<UpdateResult> newRows) {

		// An empty old list always counts as changed, so the first load always applies. New rows
		// always contain the three headers, so they are never empty.
		if (oldRows == null || newRows == null || oldRows.size() != newRows.size()
				|| oldRows.size() == 0)
			return true;

		// Rows are compared by position. Pairs where either side has no update data, such as
		// headers, are skipped, so only a uuid mismatch at the same index counts as a change.
		for (int i = 0; i < oldRows.size(); i++)
			if (oldRows.get(i).getUpdateData() != null && newRows.get(i).getUpdateData() != null
					&& !oldRows.get(i).getUpdateData().getUuid()
					.equals(newRows.get(i).getUpdateData().getUuid()))
				return true;

		return false;
	}

	private View findRowView(UpdateData updateData) {
		if (!isAttached())
			return null;

		int i = getUpdateAdapter().indexOfUpdate(updateData);
		if (i != -1) {
			// The holder is null when the row is scrolled off screen, and the method then returns
			// null.
			DownloadViewHolder holder = (DownloadViewHolder) getRecyclerView().findViewHolderForAdapterPosition(i);
			if (holder != null)
				return holder.rootView;
		}

		return null;
	}

	private UpdateAdapter getUpdateAdapter() {
		return (UpdateAdapter) getRecyclerView().getAdapter();
	}

	private AutofitGridRecyclerView getRecyclerView() {
		return (AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view);
	}

	private void clearFirstRowBusy() {
		// The busy flag set on the first header by onUpdateClick is cleared when a reload finds
		// nothing new.
		getUpdateAdapter().getItems().get(0).setDismissed(false);
		getUpdateAdapter().notifyDataSetChanged();
	}

	public void onInstallStateChanged(long uuid, InstallStateEvent event) {
		// Progress events re-bind only the matching visible row. Any other event kind rebinds the
		// whole list, because rows may need to change.
		if (event.getEvent().equals(InstallStateEvent.EventKind.UPDATED)
				|| event.getEvent().equals(InstallStateEvent.EventKind.DONE)) {
			int i = getUpdateAdapter().indexOfUuid(uuid);
			DownloadViewHolder holder = null;
			if (i != -1)
				holder = (DownloadViewHolder) getRecyclerView().findViewHolderForAdapterPosition(i);
			if (holder != null)
				holder.updateDownloadState();
		} else {
			getUpdateAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onMoreClick(UpdateData updateData) {
		// Removal and the widget refresh run while holding the update DAO's monitor, so they do
		// not interleave with other code that locks the same object.
		synchronized (AppService.getInstance().updateDao) {
			AppService.getInstance().removeInstalledUpdate(getActivity(), updateData.getUuid());
			BroadcastHandler.refreshWidgets();
		}
	}
	public void loadUpdates(boolean updateAll, boolean force) {

		// A running load is cancelled, so a stale task cannot overwrite newer rows.
		if (updatesTask != null)
			updatesTask.cancel(true);

		updatesTask = new LoadUpdatesTask(updateAll, force);
		updatesTask.execute();

		// The update-all request is consumed here, so only this load performs it.
		if (updateAll)
			cameFromUpdateAll = false;
	}

	@Override
	public void onDownloadClick(UpdateData updateData) {

		if (!isAttached())
			return;

		// Ignored updates cannot be started from a row click.
		if (updateData.getIgnored())
			return;

		loadTask = new ContentTask(updateData, "ACTION_UPDATE_SINGLE");
		loadTask.execute();
	}

	@Override
	public void onCancelAll() {

		if (!isAttached())
			return;

		for (UpdateResult ur : getUpdateAdapter().getItems())
			if (ur.getUpdateData() != null && !ur.getUpdateData().getIgnored()
					&& DownloadScheduleReceiver.getInstance().findDownloadByVersion(
					ur.getUpdateData().getUuid(), ur.getUpdateData().getVersion()) != null) {

				DownloadScheduleReceiver.getInstance().cancelDownloads(
						ur.getUpdateData().getUuid(), ur.getUpdateData().getVersion());
			}
	}

	@Override
	public void onUpdateClick() {
		// The first row is marked busy before the service starts, and the change is shown with a
		// single-item notify.
		getUpdateAdapter().getItems().get(0).setDismissed(true);
		UpdateService.startUpdate(getActivity(), UpdateService.Trigger.UPDATE_BUTTON);
		getUpdateAdapter().notifyItemChanged(0);
	}

	@Override
	public void loadContent() {
		// The pending update-all flag from the notification is passed along, and the load is not
		// forced.
		loadUpdates(cameFromUpdateAll, false);
	}

	@Override
	public void reselect() {
		((DownloadListActivity) getActivity()).setDeleteAllEnabled(this, false);
		((DownloadListActivity) getActivity()).setCancelAllEnabled(this, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.update_fragment, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (updatesTask != null)
			updatesTask.cancel(true);

		// Widgets are refreshed when the view goes away, after the loading task has been
		// cancelled.
		BroadcastHandler.refreshWidgets();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AutofitGridRecyclerView recyclerView = getRecyclerView();
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(new UpdateAdapter());
		recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);
		// The flag is reset in the arguments after it is read, so a recreated view does not
		// trigger update-all again.
		cameFromUpdateAll = getArguments().getBoolean("cameFromUpdateAllNotify");
		getArguments().putBoolean("cameFromUpdateAllNotify", false);
		// Loading starts at view creation only when the arguments request it.
		if (getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
			loadContent();
			reselect();
		}
	}

	public void updateAll() {
		if (!isAttached())
			return;

		List<UpdateResult> items = getUpdateAdapter().getItems();
		// One ContentTask is started per matching row. Each task marks its own row busy, and
		// loadTask ends up holding the last task started.
		for (UpdateResult ur : items)
			if (ur.getUpdateData() != null && !ur.getUpdateData().getIgnored() && ur.isMandatory()) {
				loadTask = new ContentTask(ur.getUpdateData(), "ACTION_UPDATE_ALL");
				loadTask.execute();
			}
	}

	private class LoadUpdatesTask extends AsyncTask<Void, Void, UpdateRows> {

		private boolean updateAll;
		private boolean force;

		public LoadUpdatesTask(boolean updateAll, boolean force) {
			this.updateAll = updateAll;
			this.force = force;
		}

		@Override
		protected UpdateRows doInBackground(Void... params) {

			List<UpdateData> updates = AppService.getInstance().getUpdates();

			List<UpdateResult> rows = new ArrayList<UpdateResult>();

			rows.addAll(filterUpdates(updates));

			return new UpdateRows(rows);
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected void onPostExecute(UpdateRows updateRows) {

			// Even when force is false, changed rows are applied. Update-all runs only after the
			// new items are in the adapter.
			if (rowsChanged(getUpdateAdapter().getItems(), updateRows.getRows()) || force) {
				getUpdateAdapter().setItems(updateRows.getRows());
				if (updateAll)
					UpdateFragment.this.updateAll();
			} else {
				clearFirstRowBusy();
			}

			showProgress(false);
		}

	}

	public class UpdateAdapter extends RecyclerView.Adapter<BaseHolder> {

		List<UpdateResult> items = new ArrayList<>();

		public UpdateAdapter() {
			items = new ArrayList<>();
		}

		private int indexOfUuid(long uuid) {
			for (int i = 0; i < items.size(); i++) {
				// Only update rows (code 21) are compared, because header rows carry no update
				// data.
				if (items.get(i).getResultCode() == 21) {
					if (items.get(i).getUpdateData().getUuid().equals(uuid)) {
						return i;
					}
				}
			}

			return -1;
		}

		private int indexOfUpdate(UpdateData updateData) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getResultCode() == 21) {
					if (items.get(i).getUpdateData().getUuid().equals(updateData.getUuid())) {
						return i;
					}
				}
			}

			return -1;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		public void setItems(List<UpdateResult> newItems) {
			// The existing list object is refilled, so references returned by getItems stay valid.
			items.clear();
			items.addAll(newItems);
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(BaseHolder viewHolder, int position) {
			// The whole item list is wrapped in an ApiResponse, so the factory can see every row
			// while binding one.
			ApiResponse updateData = new ApiResponse();
			updateData.setItems(items);
			RowViewFactory.bindViewHolder(viewHolder, items.get(position), updateData);
		}

		@Override
		public int getItemViewType(int position) {
			// The row's result code doubles as the view type, which is what spanSizeLookup
			// switches on.
			return items.get(position).getResultCode();
		}

		@Override
		public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return RowViewFactory
					.createViewHolder(UpdateFragment.this, getContext(), parent, viewType, null);
		}

		public List<UpdateResult> getItems() {
			return items;
		}
	}

	private class ContentTask extends SonSuccessTask<Object, Void, SonContent> {

		private UpdateData updateData;
		private String action;

		public ContentTask(UpdateData updateData, String action) {
			this.updateData = updateData;
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			// The row is marked busy before the request. Both onFailure and the end of onSuccess
			// clear the flag.
			setRowBusy(updateData, true);
		}

		@Override
		protected SonContent doInBackground(Object... params) {
			return ApiService.getInstance().getContentLink(AccountUtil.getAuthToken(),
					updateData.getUuid());
		}

		@Override
		protected void onWarnings(List<String> warnings) {

		}

		@Override
		protected void onFailure(SonContent result) {
			if (!isAttached())
				return;

			ToastUtils.makeText(getActivity(),
					GeneralUtil.getErrorMessage(getActivity(), result), Toast.LENGTH_SHORT).show();
			setRowBusy(updateData, false);
		}

		@Override
		protected void onSuccess(SonContent result) {
			if (!isAttached())
				return;

			logger.debug("got content details for " + result.getTitle());

			// A server version newer than the stored update starts a single-package refresh with a
			// version-change trigger. Handling then continues with the fetched result.
			if (result.getVersionCode() > updateData.getVersion())
				UpdateService.startSingleUpdate(getActivity(), result.getPackageName(),
						UpdateService.Trigger.VERSION_CHANGE);

			// Level 0 only shows a toast. Level 1 opens the content screen, but only for a
			// single-row action. A null or any other level goes on to install or download.
			if (result.getCompatibilityLevel() != null && result.getCompatibilityLevel() == 0) {

				ToastUtils.makeText(
						getActivity(),
						result.getTitle() + " "
								+ getString(R.string._is_incompatible_with_your_devive),
						Toast.LENGTH_SHORT).show();

			} else if (result.getCompatibilityLevel() != null
					&& result.getCompatibilityLevel() == 1) {

				if (action.equals("ACTION_UPDATE_SINGLE")) {

					Intent intent = GeneralUtil.createContentIntent(getActivity(),
							updateData.getType(), result.getUuid(), result.getVersionCode(),
							result.getPackageName(), null, null, null, result.getTitle(),
							result.getVersionCode(), null, null);

					// findRowView may return null when the row is not visible.
					GeneralUtil.startActivityWithTransition(getActivity(), intent,
							findRowView(updateData));
				}

			} else {

				File file = null;

				List<Dwn> downloads = null;
				try {
					// A DataException from either call leaves file or downloads null, so the
					// branches below skip the steps that depend on them.
					downloads = GeneralUtil.buildDownloadList(result, updateData.getType());
					file = FileHelper.getApkFile(result.getPackageName(),
							String.valueOf(result.getVersionCode()));
				} catch (DataException x) {
					ToastUtils.makeText(getActivity(), x.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}

				// An APK already saved for this package and version code is installed directly
				// instead of being downloaded again.
				if (file != null && file.exists()) {
					GeneralUtil.installContentFile(getContext(), file, result,
							updateData.getType());
				} else if (downloads != null) {
					List<Dwn> tmpList = new ArrayList<>();
					tmpList.addAll(downloads);
					logger.debug("adding downloads");
					DownloadScheduleReceiver.getInstance().addDownloads(getActivity(),
							tmpList.toArray(new Dwn[0]));
				}
			}

			setRowBusy(updateData, false);
		}

	}

	private class UpdateRows {

		private List<UpdateResult> rows = new ArrayList<>();

		public UpdateRows(List<UpdateResult> rows) {
			// header rows come before the update items
			this.rows.add(new UpdateResult(18));
			this.rows.add(new UpdateResult(20));
			this.rows.add(new UpdateResult(19));
			this.rows.addAll(rows);
		}

		public List<UpdateResult> getRows() {
			return rows;
		}

	}
}
