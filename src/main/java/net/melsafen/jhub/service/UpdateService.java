/*
 * Checks packages for newer versions through ApiService, stores the results through AppService,
 * and then, depending on the trigger, shows notifications, tracks a push view or queues downloads.
 * The static start methods build an instance in LIST or SINGLE mode and submit it to one static
 * single-thread executor, so runs happen one after another. run builds the package list and
 * queryUpdates sends it to getUpdates. saveItems keeps only versions newer than the installed one,
 * and saveUpdateData writes them under an update id. In LIST mode the enabled updates then drive
 * notifications and, for FUPDA pushes, downloadUpdates.
 */
package net.melsafen.jhub.service;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import app.track.ViewTracker;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.exception.DataException;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonUpdateQuery;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.AppItem;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.NotificationUtil;
import net.melsafen.jhub.util.PrefsHelper;

public class UpdateService implements Runnable {
	private static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("UpdateService");

    /**
     * LIST queries the packages from GeneralUtil.getInstalledPackageInfos; SINGLE queries only
     * packageName.
     */
    public enum Mode {
		SINGLE, LIST
	}

	/**
	 * Decides which of the notification, tracking and download steps queryUpdates takes.
	 */
	public enum Trigger {
		DASHBOARD,
		UPDATE_BUTTON,
		PACKAGE_CHANGE,
		VERSION_CHANGE,
		FUPDA_PUSH_RECEIVED,
		SCHEDULE_AUTO,
		CUPD_PUSH_RECEIVED
	}

	/**
	 * Shared by all instances, so submitted runs execute one at a time in submission order.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	private String packageName;
	private SonGcmData gcmData;
	private Mode mode;
	private Context context;
	private Trigger trigger;
	/**
	 * Set by downloadUpdates on error 98 or 503 and cleared in submitTask; once set, it stops the
	 * remaining queries and downloads of this instance.
	 */
	private boolean aborted;

	private UpdateService(Context context, Trigger trigger) {
		super();
		this.context = context;
		this.trigger = trigger;
		mode = Mode.LIST;
		packageName = null;
	}

	private UpdateService(Context context, String packageName, Trigger trigger) {
		super();
		this.context = context;
		this.trigger = trigger;
		mode = Mode.SINGLE;
		this.packageName = packageName;
	}

	private List<AppItem> buildUpdateList() {
		List<AppItem> packageList;
		if (Mode.LIST.equals(mode))
			packageList = GeneralUtil.getInstalledPackageInfos(context);
		else {
			packageList = new ArrayList<>();
			// Version code 0 is sent here; the installed version is compared only later, in
			// saveItems.
			packageList.add(new AppItem(packageName, 0));
		}
		return packageList;
	}

	/**
	 * Returns the item whose uuid equals this app's own market id, or null.
	 */
	private SonItem findCurrentItem(List<SonItem> items) {
		for (SonItem item : items) {
			if (JHubApp.getMarketId() == item.getUuid().longValue()) {
				return item;
			}
		}
		return null;
	}

	public static UpdateService startSingleUpdate(Context context,
			String packageName, Trigger trigger) {
		UpdateService updateService = new UpdateService(context, packageName,
				trigger);
		updateService.submitTask();
		return updateService;
	}

	public static UpdateService startPushUpdate(Context context,
			SonGcmData data, Trigger trigger) {
		UpdateService updateService = new UpdateService(context, trigger);
		// gcmData must be set before submitTask so the worker thread sees it.
		updateService.setGcmData(data);
		updateService.submitTask();
		return updateService;
	}

	public static UpdateService startUpdate(Context context, Trigger trigger) {
		UpdateService updateService = new UpdateService(context, trigger);
		updateService.submitTask();
		return updateService;
	}

	/**
	 * For each update that is not ignored, fetches its content revision. An apk file that already
	 * exists is installed at once; otherwise its download entries are collected. All collected
	 * entries go to DownloadScheduleReceiver in one batch. Null content, a DataException or any
	 * other non-zero error code skips only that item.
	 */
	private void downloadUpdates(UpdateData... datas) {
        if (datas == null || datas.length == 0) {
            return;
        }

		List<Dwn> downloads = new ArrayList<>();

        String token = AccountUtil.getAuthToken();
        for (UpdateData updateData : datas) {
            if (aborted)
				return;
			if (updateData.getIgnored())
				continue;
            SonContent content = ApiService.getInstance().getContentRevision(token, updateData.getUuid(), updateData.getType(), updateData.getVersion(), null, null);
            if (aborted)
                return;
            if (content == null)
                continue;
            if (content.getErrorCode() != null && content.getErrorCode() != 0) {
                // These errors stop the remaining downloads
                if (((content.getErrorCode() == 98) || (content.getErrorCode() == 503)) && !aborted) {
                    aborted = true;
                }
            } else {
                List<Dwn> updateDownloads;
                File apkFile;
                try {
                    updateDownloads = GeneralUtil.buildDownloadList(content, updateData.getType());
                    apkFile = FileHelper.getApkFile(updateData.getPackageName(), String.valueOf(updateData.getVersion()));
                } catch (DataException e) {
                    continue;
                }
                // An already downloaded file is installed directly
                if (apkFile.exists()) {
                    GeneralUtil.installContentFile(context, apkFile, content, updateData.getType());
                } else {
                    downloads.addAll(updateDownloads);
                }
            }
        }

		logger.debug("downloaded all is " + downloads.size());
		// An abort drops every collected download, though apks already installed in the loop stay
		// installed.
		if (aborted)
			return;
		logger.debug("adding downloads");
		DownloadScheduleReceiver.getInstance().addDownloads(context, downloads.toArray(new Dwn[] {}));
	}

    private void queryUpdates(List<AppItem> packageList) {
		if (aborted) {
			return;
		}
		List<SonUpdateQuery> updateList = new ArrayList<>();
		for (AppItem item : packageList) {
			SonUpdateQuery updateQuery = new SonUpdateQuery();
			updateQuery.setPackageName(item.name);
			// The item's int id is sent as its version code.
			updateQuery.setVersionCode((long) item.id);
			updateList.add(updateQuery);
		}
		final SonList list = ApiService.getInstance().getUpdates(updateList);
		// A null error code also counts as success.
		if (list.getErrorCode() == null || list.getErrorCode() == 0) {
			PrefsHelper.putStringPref(
					JHubApp.me,
					"PREFS_LAST_UPDATE_CHECK_TIMESTAMP",
					String.valueOf(System.currentTimeMillis()));
			if (Mode.SINGLE.equals(mode)) {
				// SINGLE passes null, so saveItems reuses the latest stored update id.
				saveItems(list.getItems(), null);
			} else if (Mode.LIST.equals(mode)) {
				// LIST stamps this batch with the current time.
				saveItems(list.getItems(), System.currentTimeMillis());
				List<UpdateData> updates = AppService.getInstance()
						.getEnabledUpdates(false);
				int totalUpdates = updates.size();
				// Only scheduled runs and CUPD pushes notify. If the server list holds this app
				// itself and it is not already queued for download, a new-app notification
				// appears; otherwise the update count is shown.
				if (totalUpdates > 0 && isScheduledOrPush()) {
					SonItem item = findCurrentItem(list.getItems());
					if (item != null && DownloadScheduleReceiver.getInstance().findDownload(item.getUuid()) == null) {
						NotificationUtil.showNewAppNotification(trigger == Trigger.CUPD_PUSH_RECEIVED);
					} else
						NotificationUtil.showUpdateNotification(totalUpdates, trigger == Trigger.CUPD_PUSH_RECEIVED);
				}
				if (totalUpdates > 0 && shouldShowReport()) {
					// gcmData is non-null here because shouldShowReport checked it.
					ViewTracker.trackEvent("push", "view", gcmData.getId());
				}
				// Only FUPDA pushes download automatically, passing every enabled update at once.
				if (totalUpdates > 0 && isFupdaPush()) {
                    downloadUpdates(updates.toArray(new UpdateData[]{}));
				}
			}
		} else {
			logger.error("updated service failed with errorId: "
					+ list.getErrorCode());
		}
		// Runs after both success and failure, but not when the run was already aborted on entry.
		BroadcastHandler.refreshWidgets();
	}

	/**
	 * First deletes stored updates whose package lookup throws. Then, for each item, it inserts a
	 * new record or refreshes the record with the same uuid, stamping it with updateId. A
	 * Throwable is only logged, so writes made before it remain.
	 */
	private static void saveUpdateData(List<SonItem> items, Long updateId) {
		if (items == null)
			return;
		try {
			AppService appService = AppService.getInstance();
			// Drop stored updates of packages that are no longer installed
			for (UpdateData updateData : appService.getUpdates()) {
				try {
					JHubApp.me.getPackageManager().getPackageInfo(
							updateData.getPackageName(), 0);
				} catch (Exception e) {
					appService.deleteUpdate(updateData);
				}
			}

			for (SonItem item : items) {
				UpdateData updateData = appService.getUpdate(item.getUuid());
				if (null == updateData) {
					updateData = new UpdateData();
					updateData.setAuthor(item.getAuthor());
					updateData.setCost(item.getCost());
					updateData.setDeric(item.getDeric());
					updateData.setIgnored(false);
					updateData.setPackageName(item.getPackageName());
					if (item.getFrate() != null)
						updateData.setRate(item.getFrate().longValue());
					updateData.setTime(updateId);
					updateData.setTitle(item.getTitle());
					updateData.setUuid(item.getUuid());
					updateData.setVersion(item.getVersionCode());
					updateData.setVersionName(item.getVersionName());
                    updateData.setType(item.getContentType());
					updateData.setTrial(item.getTrial());
					appService.saveUpdate(updateData);
				} else {
					updateData.setTime(updateId);
					updateData.setTrial(item.getTrial());
					updateData.setVersion(item.getVersionCode());
					updateData.setVersionName(item.getVersionName());
					updateData.setAuthor(item.getAuthor());
					updateData.setCost(item.getCost());
					updateData.setDeric(item.getDeric());

					if (item.getFrate() != null)
						updateData.setRate(item.getFrate().longValue());
					updateData.setTitle(item.getTitle());
					appService.updateUpdate(updateData);
				}
			}
			AppService.getInstance().getUpdateState(updateId);
		} catch (Throwable e) {
			logger.info("failed saving update data.", e);
		}
	}

	private boolean isFupdaPush() {
		return trigger.equals(Trigger.FUPDA_PUSH_RECEIVED);
	}

	private boolean isScheduledOrPush() {
		return trigger == Trigger.SCHEDULE_AUTO
				|| trigger == Trigger.CUPD_PUSH_RECEIVED;
	}

	/**
	 * True only for the two push triggers when gcmData carries a report flag of true; a null flag
	 * counts as false.
	 */
	private boolean shouldShowReport() {
		if (trigger.equals(Trigger.CUPD_PUSH_RECEIVED)
				|| trigger.equals(Trigger.FUPDA_PUSH_RECEIVED)) {
			return gcmData != null && gcmData.getReport() != null
					&& gcmData.getReport();
		}
		return false;
	}

	private void submitTask() {
		// Cleared before submission so the run starts unaborted.
		aborted = false;
		executor.submit(this);
	}

	/**
	 * Example: installed versionCode 41 with item 42 keeps the item, while 42 with 42 drops it.
	 * Items whose package is not installed make getPackageInfo throw and are silently left out.
	 */
	public void saveItems(List<SonItem> items, Long updateId) {
		// Keep only items newer than the installed version
		List<SonItem> toUpdateProducts = new ArrayList<>();
		if (items != null) {
			for (SonItem item : items) {
				try {
					PackageInfo packageInfo = JHubApp.me
							.getPackageManager().getPackageInfo(
									item.getPackageName(), 0);
					if (packageInfo.versionCode < item.getVersionCode()) {
						toUpdateProducts.add(item);
					}
				} catch (Exception e) {
				}
			}
		}
		// Holding updateDao makes reading the latest id and writing the records one step, with
		// respect to other code that locks the same dao.
		synchronized (AppService.getInstance().updateDao) {
			if (updateId == null) {
				updateId = AppService.getInstance().getLatestUpdateId();
				if (updateId == null) {
					// With no stored id at all, the current time becomes the id.
					updateId = System.currentTimeMillis();
				}
			}
			saveUpdateData(toUpdateProducts, updateId);
		}
	}

	public void setGcmData(SonGcmData gcmData) {
		this.gcmData = gcmData;
	}

	public void run() {
		// The package list must be built before the query, which uses it as the request body.
		List<AppItem> list = buildUpdateList();
		queryUpdates(list);
	}
}
