/*
 * Turns a push payload, passed as JSON in the "message" extra, into SonGcmData and acts on its
 * action code: it rings the bell, hands the payload to PushNotifier, posts a notification that
 * opens PushedViewActivity, or sends content actions to processPush. processPush either opens
 * locally stored content or calls fetchAndRoute, which asks CloudApi for the content's details and
 * then shows an error, queues a download or calls startDownload. startDownload weighs the
 * installed version, file presence and price flags to choose between launchInstalledApp and
 * openContent. openContent posts an update notification for NUPD and otherwise opens or queues
 * downloads. createInstallIntent builds an INST payload addressed back to this service.
 */
package net.melsafen.jhub.service;


import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.io.File;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.exception.ContentException;
import net.melsafen.jhub.content.types.ContentTypes;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.activity.PushedViewActivity;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.ContentStore;
import net.melsafen.jhub.jstore.service.DownloadQueue;
import app.track.ViewTracker;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.NotificationPoster;
import net.melsafen.jhub.util.SessionUtils;

public class PushIntentService extends IntentService {
	static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("PushIntentService");
	
	public PushIntentService() {
		super("PushIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// getExtras can return null, so the bundle is checked before the "message" extra is read.
		Bundle bundle = intent.getExtras();
		if (bundle != null && !bundle.isEmpty()) { // has effect of unparcelling
													// Bundle
			if (intent.hasExtra("message")) {
				SonGcmData pushData = JSonService.getGson().fromJson(intent.getStringExtra("message"), SonGcmData.class);
				// A null parse result, or an action that is blank after trimming, is logged and
				// dropped, so handlePush can rely on a non-blank action.
				if (pushData == null || pushData.getAction() == null || pushData.getAction().trim().length() == 0) {
					logger.debug("null action. ignored.");
				} else {
					handlePush(pushData);
				}
			}
		}
	}

	/**
	 * When report is true, a "received" event is tracked before the action is examined, so it is
	 * recorded even for unknown actions. Any Throwable from the branches is caught and logged, so
	 * it never leaves the service.
	 */
	private void handlePush(SonGcmData pushData) {
		try {
			// first receiving, then handling
			if (pushData.getReport() != null && pushData.getReport()) {
				ViewTracker.trackEvent("push", "received", pushData.getId());
			}

			// Action codes are matched case-sensitively; a code not listed falls to default and is
			// ignored apart from any tracking above.
			switch (pushData.getAction()) {
			case "EMPTY":
				if (pushData.getBell() != null && pushData.getBell()) {
					GeneralUtil.playBell(getApplicationContext());
				}
				break;
			case "CUPD":
				PushNotifier.notifyEvent(getContext(), pushData, PushNotifier.PushEvent.CUPD_PUSH_RECEIVED);
				break;
			case "FUPDA":
				PushNotifier.notifyEvent(getContext(), pushData, PushNotifier.PushEvent.FUPDA_PUSH_RECEIVED);
				break;
			// FNTF posts a notification built from a custom view of the payload and, unlike the
			// group below, is not stored as a cloud message.
			case "FNTF": {
				Intent fntfIntent = new Intent(getContext(), PushedViewActivity.class);
				fntfIntent.putExtra("PARAM_MESSAGE", pushData);
				fntfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				NotificationPoster.post(fntfIntent, pushData, GeneralUtil.buildNotificationView(pushData));
				break;
			}
			// These seven actions share one path: a notification using the payload's title,
			// message and large icon that opens PushedViewActivity with the payload, followed by
			// saveCloudMessage so the message also lands in the stored message list.
			case "UNTF":
			case "CATG":
			case "COLL":
			case "SRCH":
			case "SURF":
			case "MESG":
            case "PROP":
				Intent intent;
				intent = new Intent(getContext(), PushedViewActivity.class);
				intent.putExtra("PARAM_MESSAGE", pushData);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				NotificationPoster
						.post(intent, pushData, pushData.getNotificationTitle(),
								pushData.getNotificationMessage(), GeneralUtil.getLargeIcon(pushData), false, true,
								-1);
				saveCloudMessage(pushData);
				break;

			// Content actions go through processPush, which decides between opening stored content
			// and fetching it from the server.
			case "NUPD":
			case "FUPD":
			case "INST":
			case "PUSH":
				processPush(pushData);
				break;
			default:
				break;
			}

		} catch (Throwable e) {
			logger.error("failed handling push", e);
		}
	}

	public static Intent createInstallIntent(Context context) {
		Intent pushIntent = new Intent();
		SonGcmData pushData = new SonGcmData();
		pushData.setAction("INST");
		pushData.setProduct(JHubApp.me.getString(R.string.parsehub));
		pushData.setUrl(context.getString(R.string.schemeName) + "://APP?uuidString=" + JHubApp.getUuid());
		pushIntent.putExtra("message", JSonService.getGson().toJson(pushData));
		ComponentName cn = new ComponentName(context.getPackageName(), PushIntentService.class.getName());
		return pushIntent.setComponent(cn);
	}

	private void processPush(SonGcmData pushData) {
		try {
			// Fetch-only content types always go to the server, whatever the action, including
			// NUPD and FUPD.
			if (ContentTypes.isFetchOnly(pushData.getContentType())) {
				fetchAndRoute(pushData);
			} else if (!pushData.getAction().equals("NUPD") && !pushData.getAction().equals("FUPD")) {
				if (ContentStore.getInstance().hasContent(pushData.getUuid(), pushData.getContentType())) {
					// Content already stored locally is acted on only for PUSH; an INST for stored
					// content does nothing.
					if (pushData.getAction().equals("PUSH")) {

						if (pushData.getBell() != null && pushData.getBell()) {
							GeneralUtil.playBell(getApplicationContext());
						}

						// At most one of the app, viewer or game paths runs, checked in that
						// order; a type matching none still gets the bell and the view event.
						if (ContentTypes.isApp(pushData.getContentType())) {
							GeneralUtil.openApp(JHubApp.me, pushData.getUuid(), true);
						} else if (ContentTypes.isViewer(pushData.getContentType())) {
							Intent intent = GeneralUtil.createViewerIntent(JHubApp.me, pushData.getContentType(), true);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else if (ContentTypes.isGame(pushData.getContentType())) {
							GeneralUtil.openGame(JHubApp.me, pushData.getUuid(), true);
						}

						ViewTracker.trackEvent("push", "view", pushData.getId());
					}
				} else {
					fetchAndRoute(pushData);
				}
			}
		} catch (Throwable e) {
			logger.error("failed process push", e);
		}
	}

	/**
	 * Fetches the content's details with the current session. A null or zero error code means
	 * success, and the compatibility level then decides the route; any other code only produces a
	 * user message, and only for PUSH. Levels other than 0, 1 and 2 do nothing.
	 */
	private void fetchAndRoute(SonGcmData pushData) {

		String sessionId = SessionUtils.getSessionId();

		SonContent sonContent = CloudApi.getInstance().getContent(sessionId, pushData.getUuid(), pushData.getContentType(), null, null, null);

		if (sonContent.getErrorCode() == null || sonContent.getErrorCode() == 0) {
			switch (sonContent.getCompatibilityLevel()) {
			// Level 0 means the device cannot use the content; the user is told only for PUSH, and
			// other actions end silently.
			case 0:
				if (pushData.getAction().equals("PUSH")) {
					String message = ThemedActivityHelper.getCategoryTitle(getContext(), pushData.getContentType()) + " "
							+ pushData.getProduct() + " " + getContext().getString(R.string._is_incompatible_with_your_devive);
					JHubApp.me.showMessage(null, message);
				}
				break;
			case 1:
			case 2:
				// Fetch-only types go through the install and version checks in startDownload. Any
				// other type is queued at once as a single QUEUED Dwn built from the payload's
				// product, type and uuid; since processPush sends NUPD and FUPD here only for
				// fetch-only types, this queued branch serves INST and PUSH.
				if (ContentTypes.isFetchOnly(pushData.getContentType())) {
					startDownload(sonContent, pushData);
				} else {
					ViewTracker.trackEvent("push", "view", pushData.getId());
					Dwn dwn = new Dwn();
					dwn.setTitle(pushData.getProduct());
					dwn.setType(pushData.getContentType());
					dwn.setUuid(pushData.getUuid());
					dwn.setStatus(Dwn.DownloadStatus.QUEUED);
					DownloadQueue.getInstance().enqueue(JHubApp.me, dwn);
					if (pushData.getBell() != null && pushData.getBell()) {
						GeneralUtil.playBell(getApplicationContext());
					}
				}
				break;
			}
		} else { // Error non-zero
			if (pushData.getAction().equals("PUSH")) {
				String message;
				// Known codes give "<error_downloading> <product> - <reason>"; for example, 101
				// yields the not-paid reason after the product name. Any other code falls back to
				// the generic failed_download text without the product.
				switch (sonContent.getErrorCode()) {
				case 98:
					message = getContext().getString(R.string.error_downloading) + " " + pushData.getProduct() + " - " +
							getContext().getString(R.string.failed_download_404);
					break;
				case 100:
					message = getContext().getString(R.string.error_downloading) + " " + pushData.getProduct() + " - " +
							getContext().getString(R.string.failed_download_no_login);
					break;
				case 101:
					message = getContext().getString(R.string.error_downloading) + " " + pushData.getProduct() + " - " +
							getContext().getString(R.string.failed_download_not_paid);
					break;
				case 110:
					message = getContext().getString(R.string.error_downloading) + " " + pushData.getProduct() + " - " +
							getContext().getString(R.string.failed_download_no_derik);
					break;
				case 120:
					message = getContext().getString(R.string.error_downloading) + " " + pushData.getProduct() + " - " +
						getContext().getString(R.string.failed_download_no_resource);
					break;
				case 503:
					message = getContext().getString(R.string.error_downloading) + " " + pushData.getProduct() + " - " +
							getContext().getString(R.string.failed_temp_down);
					break;
				case 500:
					message = getContext().getString(R.string.error_downloading) + " " + pushData.getProduct() + " - " +
							getContext().getString(R.string.failed_download_server_fault);
					break;
				default:
					message = getContext().getString(R.string.failed_download);
				}
				JHubApp.me.showMessage(null, message);
			}
		}
	}

	/**
	 * Decides, for fetch-only content, whether to launch the installed app, fetch files through
	 * openContent, or do nothing. Three price groups are checked in order: cost above zero, else
	 * deric above zero, else free; within each group the installed version code is compared with
	 * the server's. Any Throwable is caught and logged.
	 */
	private void startDownload(final SonContent sonContent, final SonGcmData pushData) {
		try {
			boolean costCondition = sonContent.getCost() != null && sonContent.getCost() > 0L;
			boolean derikCondition = !costCondition && sonContent.getDeric() != null && sonContent.getDeric() > 0L;

			PackageInfo pi = null;

			// A NameNotFoundException means the package is not installed and leaves pi null.
			try {
				pi = JHubApp.me.getPackageManager().getPackageInfo(sonContent.getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}

			// NUPD and FUPD only apply to an installed package; for a package that is not
			// installed, they end here.
			if (pi != null || (!pushData.getAction().equals("NUPD") && !pushData.getAction().equals("FUPD"))) {

				Long versionCode = 0L;

				if (pi != null) {
					versionCode = (long) pi.versionCode;
				}

				GeneralUtil.prepareContent(sonContent);

				// apkExists tells whether a temp APK for the server's version code is already on
				// disk.
				boolean apkExists = TempFiles.getApkFile(sonContent.getPackageName(),
						String.valueOf(sonContent.getVersionCode())).exists();

				// obbExists stays true when no obb is listed; each listed obb also needs the
				// package directory plus either a package-local or a shared copy. For example,
				// with dataObb listed, patchObb null, the directory present and only the shared
				// copy present, the result is true.
				boolean obbExists = true;

				if (sonContent.getDataObb() != null) {
					obbExists &= TempFiles.getPackageDir(sonContent.getPackageName()).exists()
							&& (TempFiles.getObbFile(sonContent.getPackageName(), sonContent.getDataObb()).exists()
									|| TempFiles.getSharedObbFile(sonContent.getDataObb()).exists());
				}

				if (sonContent.getPatchObb() != null) {
					obbExists &= TempFiles.getPackageDir(sonContent.getPackageName()).exists()
							&& (TempFiles.getObbFile(sonContent.getPackageName(), sonContent.getPatchObb()).exists()
									|| TempFiles.getSharedObbFile(sonContent.getPatchObb()).exists());
				}

				// For content with a cost, a missing file set is fetched only when paid is true,
				// so unpaid content with missing files does nothing.
				if (costCondition) {

					if (pi != null) {

						// When the same version is installed, PUSH launches it if the obb files
						// are present; otherwise the missing files are fetched.
						if (versionCode.equals(sonContent.getVersionCode())) {
							if (obbExists) {
								if (pushData.getAction().equals("PUSH")) {
									launchInstalledApp(JHubApp.me, sonContent, pushData);
								}
							} else {
								openContent(sonContent, pushData);
							}
						} else if (versionCode > sonContent.getVersionCode()) {

							// The installed version is newer than the server's, so nothing is
							// fetched and PUSH just launches the app.
							if (pushData.getAction().equals("PUSH")) {
								launchInstalledApp(JHubApp.me, sonContent, pushData);
							}

						} else { // update needed
							// Files already downloaded for the newer version are used only when
							// isDownloadable approves; a false result does nothing.
							if (apkExists && obbExists) {
                                boolean safe = GeneralUtil.isDownloadable(sonContent);
                                if(safe) {
                                    openContent(sonContent, pushData);
                                }

                            } else {
                                if (sonContent.getPaid() != null && sonContent.getPaid()) {
                                    openContent(sonContent, pushData);
								}
							}
						}
					} else { // app is not installed
						if (apkExists && obbExists) {
                            boolean safe = GeneralUtil.isDownloadable(sonContent);
                            if(safe) {
                                openContent(sonContent, pushData);
                            }
						} else {
							if (sonContent.getPaid() != null && sonContent.getPaid()) {
								openContent(sonContent, pushData);
							}
						}
					}
				} else if (derikCondition) {
					// free content with a deric value

					if (pi != null) {

						// The deric group follows the same version comparison as the cost group,
						// except that missing files are always fetched.
						if (versionCode.equals(sonContent.getVersionCode())) {

							if (obbExists) {

								if (pushData.getAction().equals("PUSH")) {
									launchInstalledApp(JHubApp.me, sonContent, pushData);
								}

							} else {
								openContent(sonContent, pushData);
							}

						} else if (versionCode > sonContent.getVersionCode()) {

							if (pushData.getAction().equals("PUSH")) {
								launchInstalledApp(JHubApp.me, sonContent, pushData);
							}

						} else { // update needed

							if (apkExists && obbExists) {
								
								boolean safe = GeneralUtil.isDownloadable(sonContent);
								if(safe) {
                                    openContent(sonContent, pushData);
								}

							} else {

								// Both branches call openContent, so the paid flag does not change
								// the result here.
								if (sonContent.getPaid() != null && sonContent.getPaid()) {
									openContent(sonContent, pushData);
								} else {
									openContent(sonContent, pushData);
								}

							}

						}

					} else { // app is not installed

						if (apkExists && obbExists) {
							boolean safe = GeneralUtil.isDownloadable(sonContent);
							if(safe) {
                                openContent(sonContent, pushData);
							}
						} else {
							openContent(sonContent, pushData);
						}

					}
				} else {
					// Free content gets the same decisions again, with missing files always
					// fetched and no paid check.
					if (pi != null) {
						if (versionCode.equals(sonContent.getVersionCode())) {
							if (obbExists) {
                                if (pushData.getAction().equals("PUSH")) {
                                    launchInstalledApp(JHubApp.me, sonContent, pushData);
                                }
							} else {
                                openContent(sonContent, pushData);
							}
						} else if (versionCode > sonContent.getVersionCode()) {
							if (pushData.getAction().equals("PUSH")) {
								launchInstalledApp(JHubApp.me, sonContent, pushData);
							}
						} else { // update needed
							if (apkExists && obbExists) {
								boolean safe = GeneralUtil.isDownloadable(sonContent);
								if(safe) {
                                    openContent(sonContent, pushData);
								}
							} else {
                                openContent(sonContent, pushData);
							}
						}
					} else { // app is not installed
						if (apkExists && obbExists) {
							boolean safe = GeneralUtil.isDownloadable(sonContent);
							if(safe) {
                                openContent(sonContent, pushData);
							}
						} else {
                            openContent(sonContent, pushData);
						}
					}
				}
			}
		} catch (Throwable e) {
			logger.error("start download", e);
		}
	}


	/**
	 * For NUPD, it only posts a notification leading to the update screen, titled with the content
	 * and using the icon of the installed package; nothing is downloaded. Other actions either
	 * open an already downloaded APK or enqueue the download list, ringing the bell in both cases
	 * when bell is true.
	 */
	private void openContent(final SonContent sonContent, final SonGcmData pushData) {
        if(pushData.getAction().equals("NUPD")) {
            Intent intent = GeneralUtil.createUpdateIntent(JHubApp.me, pushData.getContentType(),
                    sonContent.getUuid(), sonContent.getPackageName(), sonContent.getTcCount(),
                    sonContent.getTitle(), sonContent.getVersionCode());
            if (pushData.getReport() != null && pushData.getReport()) {
                intent.putExtra("gcmData", pushData);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Drawable drawable = GeneralUtil.loadAppIcon(sonContent.getPackageName());
            NotificationPoster.post(intent, pushData, sonContent.getTitle(), pushData.getNotificationMessage(), GeneralUtil.toIcon(drawable), true, true, -1);
        } else {
            if (pushData.getReport() != null && pushData.getReport()) {
                ViewTracker.trackEvent("push", "view", pushData.getId());
            }
            try {
                // If buildDownloadList throws ContentException, the exception is printed and
                // nothing is opened or queued.
                List<Dwn> dwnList = GeneralUtil.buildDownloadList(sonContent,
                        pushData.getContentType());
                File checkAvail = TempFiles.getApkFile(sonContent.getPackageName(), String.valueOf(sonContent.getVersionCode()));
                // Only a list of exactly one entry whose APK for the server version is already on
                // disk is opened directly; any other list is queued, even if that APK exists.
                if (dwnList.size() == 1 && checkAvail.exists()) {
                    GeneralUtil.openDownloadedFile(getContext(), checkAvail, sonContent,
                            pushData.getContentType());
                    if (pushData.getBell() != null && pushData.getBell()) {
                        GeneralUtil.playBell(getApplicationContext());
                    }
                } else {
                    DownloadQueue.getInstance().enqueue(getContext(),
                            dwnList.toArray(new Dwn[dwnList.size()]));
                    if (pushData.getBell() != null && pushData.getBell()) {
                        GeneralUtil.playBell(getApplicationContext());
                    }
                }
            } catch (ContentException e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * getLaunchIntentForPackage returns null for a package with no launcher entry; in that case
	 * nothing happens, not even tracking or the bell. Any failure is printed and swallowed.
	 */
	private void launchInstalledApp(Context context, final SonContent sonContent, SonGcmData pushData) {
		try {
			final Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(sonContent.getPackageName());

			if (launchIntent != null) {
				if (pushData.getReport() != null && pushData.getReport()) {
					ViewTracker.trackEvent("push", "view", pushData.getId());
				}

				if (pushData.getBell() != null && pushData.getBell()) {
					GeneralUtil.playBell(getApplicationContext());
				}

				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(launchIntent);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the message only when no message with this id is saved yet, so a repeated delivery
	 * neither duplicates it nor resets its read state; a new entry starts unread. The broadcast
	 * goes out only after a save.
	 */
	private void saveCloudMessage(SonGcmData pushData){
		try {
			CloudMessageData cmd = ContentStore.getInstance().getCloudMessage(pushData.getId());
			if (cmd == null) {
				cmd = new CloudMessageData();
				cmd.setMessageId(pushData.getId());
				cmd.setProduct(pushData.getProduct());
				cmd.setAction(pushData.getAction());
				cmd.setNotificationTitle(pushData.getNotificationTitle());
				cmd.setNotificationMessage(pushData.getNotificationMessage());
				cmd.setText(pushData.getText());
				cmd.setUrl(pushData.getUrl());
				cmd.setPictureUrl(pushData.getPictureUrl());
				cmd.setReport(pushData.getReport());
				cmd.setRead(false);

				ContentStore.getInstance().saveMessage(cmd);

				//announce to CloudMessageActivity
				GeneralUtil.broadcastAction("net.melsafen.jhub.jstore.activity.CloudMessageActivity.UPDATE");
			}
		} catch (Exception e) {
			logger.error("unable to save cloudMessage", e);
		}
	}

	private Context getContext(){
		return JHubApp.me;
	}
}
