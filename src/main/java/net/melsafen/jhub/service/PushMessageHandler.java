/*
 * Handles one cloud push payload on whatever thread runs it, dispatching on the payload's action
 * code. run calls handlePush. It passes update actions to UpdateService, shows notifications for
 * message-style actions and stores them as cloud messages, and sends install and open actions
 * through processPush. processPush opens content the user already has; otherwise showDownloadError
 * asks the API for the content revision and either shows a toast or starts a download. For apps,
 * startDownload compares the installed version and the cached APK and OBB files to choose between
 * launching the app, doing nothing, or calling handleContent, which shows an update notification
 * or installs or queues the files.
 */
package net.melsafen.jhub.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.List;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import app.track.ViewTracker;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.exception.DataException;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.activity.PushedViewActivity;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.NotificationUtil;

public class PushMessageHandler implements Runnable {

	private static TagLogger log = LoggerFactory.getInstance().getLogger("ManagePushMessage");

	/**
	 * The payload that run handles; set once in the constructor.
	 */
	private SonGcmData data;
	private Context context;

	public PushMessageHandler(Context context, SonGcmData data) {
		super();
		this.context = context;
		this.data = data;
	}

	private Context getContext() {
		return context;
	}

	public static Intent buildInstallIntent(Context context) {
		Intent intent = new Intent();
		SonGcmData gcmData = new SonGcmData();
		gcmData.setAction("INST");
		gcmData.setProduct(JHubApp.me.getString(R.string.parshub));
		gcmData.setUrl(context.getString(R.string.schemeName) + "://APP" + "?uuidString=" + JHubApp.getMarketId());

		intent.putExtra("message", JSonService.getGson().toJson(gcmData));
		intent.setComponent(new ComponentName(context.getPackageName(), UpdateNotifyService.class.getName()));

		return intent;
	}

	private void launchApp(Context context, SonContent content, SonGcmData data) {
		try {
			Intent launchIntentForPackage = context.getPackageManager()
					.getLaunchIntentForPackage(content.getPackageName());
			// Nothing happens when the package has no launch activity, for example when it is not
			// installed.
			if (launchIntentForPackage != null) {
				if (data.getReport() != null && data.getReport()) {
					ViewTracker.trackEvent("push", "view", data.getId());
				}

				// The flag is needed because the activity is started from a context that need not
				// be an activity.
				launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntentForPackage);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void startDownload(SonContent content, SonGcmData gcmData) {
		try {
			boolean hasCost = content.getCost() != null && content.getCost() > 0;
			// Deric is considered only when there is no cost, so content with both counts as a
			// cost item.
			boolean hasDeric = !hasCost && content.getDeric() != null && content.getDeric() > 0;

			PackageInfo packageInfo = null;
			try {
				packageInfo = JHubApp.me.getPackageManager().getPackageInfo(content.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				// app not installed
			}
			// Update actions apply only to installed apps, so a missing package ends here.
			if (packageInfo == null && (gcmData.getAction().equals("NUPD") || gcmData.getAction().equals("FUPD"))) {
				return;
			}

			Long installedVersionCode = 0L;
			if (packageInfo != null)
				installedVersionCode = (long) packageInfo.versionCode;

			// OBB downloads are started before any of the checks below, so they run even on paths
			// that then return.
			GeneralUtil.startObbDownloads(content);

			boolean apkOk = FileHelper.getApkFile(content.getPackageName(), String.valueOf(content.getVersionCode())).exists();
			boolean obbOk = true;
			if (content.getDataObb() != null) {
				// Each declared OBB counts as present if the package's OBB folder holds the named
				// file or the per-package file exists; a missing data or patch OBB makes obbOk
				// false.
				obbOk &= (FileHelper.getObbPath(content.getPackageName()).exists()
						&& FileHelper.getObbFile(content.getPackageName(), content.getDataObb()).exists()
				) || FileHelper.getObbFileForPackage(content.getDataObb()).exists();
			}

			if (content.getPatchObb() != null) {
				obbOk &= (FileHelper.getObbPath(content.getPackageName()).exists()
						&& FileHelper.getObbFile(content.getPackageName(), content.getPatchObb()).exists()
				) || FileHelper.getObbFileForPackage(content.getPatchObb()).exists();
			}

			// Cost items reach handleContent when the app is missing or older only if the APK and
			// OBBs are cached or the content is marked paid. At the same version with OBBs
			// present, or with a newer version installed, PUSH launches the app and other actions
			// stop.
			if (hasCost) {
				if (packageInfo == null) {
					if ((apkOk && obbOk) || (content.getPaid() != null && content.getPaid())) {
						// install
					} else {
						return;
					}
				} else if (installedVersionCode.equals(content.getVersionCode())) {
					if (obbOk) {
						if (gcmData.getAction().equals("PUSH")) {
							launchApp(JHubApp.me, content, gcmData);
							return;
						} else
							return;
					} else {
						// install (obb)
					}
				} else if (installedVersionCode > content.getVersionCode()) {
					if (gcmData.getAction().equals("PUSH")) {
						launchApp(JHubApp.me, content, gcmData);
						return;
					} else
						return;
				} else {
					if ((apkOk && obbOk) || (content.getPaid() != null && content.getPaid())) {
						// install
					} else {
						return;
					}
				}
			} else if (hasDeric) {
				// Deric items go on to handleContent whenever the app is missing or older,
				// whatever the paid flag, since both branches fall through.
				if (packageInfo == null) {
					if ((apkOk && obbOk) || content.getPaid() == null || !content.getPaid()) {
						// install deric
					} else {
						// install deric
					}
				} else if (installedVersionCode.equals(content.getVersionCode())) {
					if (obbOk) {
						if (gcmData.getAction().equals("PUSH")) {
							launchApp(JHubApp.me, content, gcmData);
							return;
						} else
							return;
					} else {
						// install deric (obb)
					}
				} else if (installedVersionCode > content.getVersionCode()) {
					if (gcmData.getAction().equals("PUSH")) {
						launchApp(JHubApp.me, content, gcmData);
						return;
					} else
						return;
				} else {
					if ((apkOk && obbOk) || content.getPaid() == null || !content.getPaid()) {
						// install deric
					} else {
						// install deric
					}
				}
			} else {
				// Free items that are installed at the same version with OBBs present, or at a
				// higher version, launch on PUSH; everything else, including a missing app, falls
				// through. For example, installed 12 against offered 10 launches on PUSH.
				if (packageInfo != null) {
					if (installedVersionCode.equals(content.getVersionCode())) {
						if (obbOk) {
							if (gcmData.getAction().equals("PUSH")) {
								launchApp(JHubApp.me, content, gcmData);
								return;
							} else
								return;
						}
					} else {
						// up download
						if (installedVersionCode > content.getVersionCode()) {
							if (gcmData.getAction().equals("PUSH")) {
								launchApp(JHubApp.me, content, gcmData);
								return;
							} else
								return;
						}
					}
				}
			}

			// Reached only when no branch above returned.
			handleContent(content, gcmData);
		} catch (Throwable t) {
			log.error("start download", t);
		}
	}

	private void handlePush(SonGcmData gcmData) {
		try {
			// The received event is reported before dispatch, for every action.
			if (gcmData.getReport() != null && gcmData.getReport()) {
				ViewTracker.trackEvent("push", "received", gcmData.getId());
			}

			Context context;
			UpdateService.Trigger trigger;
			Intent intent;
			switch (gcmData.getAction()) {
				// CUPD and FUPDA differ only in the trigger passed to UpdateService.
				case "CUPD":
					context = getContext();
					trigger = UpdateService.Trigger.CUPD_PUSH_RECEIVED;
					UpdateService.startPushUpdate(context, gcmData, trigger);
					break;
				case "FUPDA":
					context = getContext();
					trigger = UpdateService.Trigger.FUPDA_PUSH_RECEIVED;
					UpdateService.startPushUpdate(context, gcmData, trigger);
					break;
				case "INST":
				case "PUSH":
				case "FUPD":
				case "NUPD":
					processPush(gcmData);
					break;
				// Follow notifications are shown but not stored as cloud messages, unlike the
				// group below.
				case "FNTF":
					intent = new Intent(getContext(), PushedViewActivity.class);
					intent.putExtra("PARAM_MESSAGE", gcmData);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					NotificationUtil.showFollowNotification(intent, gcmData, GeneralUtil.loadPictureBitmap(gcmData));
					break;
				case "UNTF":
				case "CATG":
				case "COLL":
				case "SRCH":
				case "SURF":
				case "MESG":
				case "PROP":
					intent = new Intent(getContext(), PushedViewActivity.class);
					intent.putExtra("PARAM_MESSAGE", gcmData);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					NotificationUtil.showGcmNotification(intent, gcmData, gcmData.getNotificationTitle(),
							gcmData.getNotificationMessage(), GeneralUtil.downloadIconBitmap(gcmData), false, true, -1);
					saveCloudMessage(gcmData);
					break;
				// EMPTY and unknown actions are ignored.
				case "EMPTY":
				default:
					break;
			}
		} catch (Throwable t) {
			log.error("failed handling push", t);
		}
	}

	private void handleContent(SonContent content, SonGcmData gcmData) {
		if (gcmData.getAction().equals("NUPD")) {
			// A positive PvCount becomes the error flag of the content intent.
			boolean appHasError = (content.getPvCount() > 0);

			Intent intent = GeneralUtil.createContentIntent(JHubApp.me, gcmData.getContentType(),
					content.getUuid(), null, content.getPackageName(), null, content.getTcCount(),
					appHasError, content.getTitle(), content.getVersionCode(),
					null, null);

			// The payload is attached only when reporting is on.
			if (gcmData.getReport() != null && gcmData.getReport())
				intent.putExtra("gcmData", gcmData);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Drawable drawable = GeneralUtil.getAppIcon(content.getPackageName());

			NotificationUtil.showGcmNotification(intent, gcmData, content.getTitle(),
					gcmData.getNotificationMessage(), GeneralUtil.drawableToBitmap(drawable), true, true, -1);
		} else {
			if (gcmData.getReport() != null && gcmData.getReport()) {
				ViewTracker.trackEvent("push", "view", gcmData.getId());
			}

			List<Dwn> downloadList;

			File file;
			try {
				downloadList = GeneralUtil
						.buildDownloadList(content, gcmData.getContentType());

				file = FileHelper.getApkFile(content.getPackageName(),
						String.valueOf(content.getVersionCode()));
			} catch (DataException e) {
				// If the download list or APK path cannot be built, nothing is installed or
				// queued.
				e.printStackTrace();
				return;
			}
			// A single download whose APK is already cached is installed directly; otherwise every
			// item in the list is queued.
			if (downloadList.size() == 1 && file.exists()) {
				GeneralUtil.installContentFile(getContext(), file, content, gcmData.getContentType());
			} else {
				DownloadScheduleReceiver.getInstance()
						.addDownloads(getContext(), downloadList.toArray(new Dwn[]{}));
			}

		}
	}

	private void processPush(SonGcmData gcmData) {
		try {
			// App content skips these checks and goes straight to showDownloadError, which also
			// drives app installs.
			if (!ContentCatalog.isAppType(gcmData.getContentType())) {
				// Update actions do nothing for non-app content.
				if (gcmData.getAction().equals("NUPD") || gcmData.getAction().equals("FUPD")) {
					return;
				}

				// Content the user already has is opened by type and reported as viewed for PUSH,
				// and left alone for other actions; in both cases no download starts.
				if (AppService.getInstance().hasContent(gcmData.getUuid(), gcmData.getContentType())) {
					if (gcmData.getAction().equals("PUSH")) {
						if (ContentCatalog.isMusicType(gcmData.getContentType())) {
							GeneralUtil.startMediaTabs(JHubApp.me, gcmData.getUuid(), true);
						} else if (ContentCatalog.isAudioBookType(gcmData.getContentType())) {
							GeneralUtil.startAudioBookTabs(JHubApp.me, gcmData.getUuid(), true);
						} else if (ContentCatalog.isBookType(gcmData.getContentType())) {
							Intent display = GeneralUtil.createIntroShopIntent(JHubApp.me,
									gcmData.getContentType(), true);
							display.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(display);
						} else if (ContentCatalog.isMovieType(gcmData.getContentType())) {
							GeneralUtil.startMovieTabs(JHubApp.me, gcmData.getUuid(), true);
						}

						ViewTracker.trackEvent("push", "view", gcmData.getId());
					}
					return;
				}
			}

			showDownloadError(gcmData);
		} catch (Throwable t) {
			log.error("failed process push", t);
		}
	}

	private void saveCloudMessage(SonGcmData data) {
		try {
			// A message id that is already stored is skipped, so a repeated push is saved only
			// once.
			if (AppService.getInstance().findCloudMessage(data.getId()) != null) {
				return;
			}

			CloudMessageData cloudMessageData = new CloudMessageData();
			cloudMessageData.setMessageId(data.getId());
			cloudMessageData.setProduct(data.getProduct());
			cloudMessageData.setAction(data.getAction());
			cloudMessageData.setNotificationTitle(data.getNotificationTitle());
			cloudMessageData.setNotificationMessage(data.getNotificationMessage());
			cloudMessageData.setText(data.getText());
			cloudMessageData.setUrl(data.getUrl());
			cloudMessageData.setPictureUrl(data.getPictureUrl());
			cloudMessageData.setReport(data.getReport());
			cloudMessageData.setRead(false);

			AppService.getInstance().saveCloudMessage(cloudMessageData);

			// Tells listeners to refresh once the new unread message is stored.
			BroadcastHandler.sendBroadcast("net.melsafen.jhub.jstore.activity.CloudMessageActivity.UPDATE");
		} catch (Exception e) {
			log.error("unable to save cloudMessage", e);
		}
	}

	private void showDownloadError(SonGcmData gcmData) {
		String authToken = AccountUtil.getAuthToken();
		// Fetches the current revision of the pushed content; its error code and compatibility
		// level decide the outcome.
		SonContent content = ApiService.getInstance().getContentRevision(authToken, gcmData.getUuid(), gcmData.getContentType(), null, null, null);

		String message;
		// With no error code, level 0 shows an incompatibility toast only for PUSH, levels 1 and 2
		// start a download, and any other level does nothing.
		if (content.getErrorCode() == null || content.getErrorCode() == 0) {
			int compatibility = content.getCompatibilityLevel();
			if (compatibility == 0) {
				if (gcmData.getAction().equals("PUSH")) {
					message = ThemedActivityHelper.getCategoryTitle(getContext(), gcmData.getContentType()) + " " + gcmData.getProduct() + " " + getContext()
							.getString(R.string._is_incompatible_with_your_devive);
				} else
					return;
			} else if (compatibility == 1 || compatibility == 2) {
				// Apps go through the version and file checks in startDownload; other content is
				// queued directly as one download.
				if (ContentCatalog.isAppType(gcmData.getContentType())) {
					startDownload(content, gcmData);
					return;
				} else {
					ViewTracker.trackEvent("push", "view", gcmData.getId());

					Dwn download = new Dwn();
					download.setTitle(gcmData.getProduct());
					download.setType(gcmData.getContentType());
					download.setUuid(gcmData.getUuid());
					download.setStatus(Dwn.DownloadStatus.QUEUED);

					DownloadScheduleReceiver.getInstance().scheduleStart(JHubApp.me, download);
					return;
				}
			} else {
				return;
			}
		} else if (!gcmData.getAction().equals("PUSH")) {
			return;
		} else {
			final int errorCode = content.getErrorCode();
			// Each known code adds its own reason after the product name; unknown codes get a
			// generic failure message.
			switch (errorCode) {
				case 100:
					message = getContext().getString(R.string.error_downloading) + " " + gcmData.getProduct() + " - " + getContext().getString(R.string
							.failed_download_no_login);
					break;
				case 101:
					message = getContext().getString(R.string.error_downloading) + " " + gcmData.getProduct() + " - " + getContext().getString(R.string
							.failed_download_not_paid);
					break;
				case 110:
					message = getContext().getString(R.string.error_downloading) + " " + gcmData.getProduct() + " - " + getContext().getString(R.string
							.failed_download_no_derik);
					break;
				case 98:
					message = getContext().getString(R.string.error_downloading) + " " + gcmData.getProduct() + " - " + getContext().getString(R.string
							.failed_download_404);
					break;
				case 500:
					message = getContext().getString(R.string.error_downloading) + " " + gcmData.getProduct() + " - " + getContext().getString(R.string
							.failed_download_server_fault);
					break;
				case 120:
					message = getContext().getString(R.string.error_downloading) + " " + gcmData.getProduct() + " - " + getContext().getString(R.string
							.failed_download_no_resource);
					break;
				case 503:
					message = getContext().getString(R.string.error_downloading) + " " + gcmData.getProduct() + " - " + getContext().getString(R.string
							.failed_temp_down);
					break;
				default:
					message = getContext().getString(R.string.failed_download);
			}
		}

		// Reached only on the paths that set message; every other path has already returned.
		JHubApp.me.showToast(null, message);
	}

	@Override
	public void run() {
		handlePush(data);
	}
}
