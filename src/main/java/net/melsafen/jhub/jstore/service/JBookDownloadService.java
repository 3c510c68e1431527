/*
 * Android service that downloads a book file over HTTP and imports it, reporting progress as
 * notifications and InstallStateEvents. Each start intent becomes a DownloadTask wrapping a
 * BookDownloader built from the intent's dwnId, uuid, type and title extras. DownloadTask holds a
 * wake lock while BookDownloader.run executes, then stops the service for its startId. run fetches
 * a token and DRM key. If the content already exists, it only re-imports the key; otherwise
 * download reuses or requests a ticket, streams into a resumable temp file and imports it.
 * ProgressListener turns HTTP events into UI updates or exceptions, which run maps to
 * cancellation, failure or a bounded retry.
 */
package net.melsafen.jhub.jstore.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;

import app.http.DownloadEvent;
import app.http.DownloadException;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.http.HttpRequest.HttpMethod;
import app.http.ResumableFileOutputStream;
import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.cache.DwnDao;
import net.melsafen.jhub.exception.CancelledException;
import net.melsafen.jhub.exception.CancelledThreadException;
import net.melsafen.jhub.exception.JHubException;
import net.melsafen.jhub.exception.RuntimeAppException;
import net.melsafen.jhub.exception.ServiceException;
import net.melsafen.jhub.json.SonKey;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BookImporter;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.NamedCallback;

public class JBookDownloadService extends BaseDownloadService {

	/**
	 * Holds all state for one download, shared between run, download and ProgressListener; run is
	 * the only entry point and may re-enter itself for retries.
	 */
	private class BookDownloader {

		class ProgressListener implements DownloadListener {

			private String fileName;

			ProgressListener(String fileName) {
				this.fileName = fileName;
			}

			@Override
			public void onEvent(HttpRequest req, DownloadEvent event) {

				// Once the dwnId key is gone from downloadMap, any event other than CANCELLED is
				// turned into a cancellation, so a removed download stops writing and only clears
				// its notification.
				if (!downloadMap.containsKey(dwnId) && !event.equals(DownloadEvent.CANCELLED)) {
					logger.info("download removed is being updated by mistake, dwnid is :" + dwnId + ", is thread interupted::"
							+ Thread.currentThread().isInterrupted());
					throw new CancelledThreadException("Cancelled by user by http download listener");
				}

				if (event.equals(DownloadEvent.STARTED)) {

					updateFullNotification(notification, getNotificationId(), fileName, null, progress, -1);
					sendDownloadEvent(InstallStateEvent.EventKind.STARTED, -1, uuid, dwnId, type, null, null, null, null);

				} else if (event.equals(DownloadEvent.PROGRESS)) {

					// Any data arriving resets the counter, so run's three-retry limit counts
					// consecutive failures without progress between them.
					retryCount = 0;

					// UI updates are throttled: the percent must move by at least maxConcurrent
					// points and more than DEFAULT_DELAY ms must have passed, except that 100
					// always gets through.
					if ((progress != req.percent && Math.abs(req.percent - progress) >= BaseDownloadService.maxConcurrent && Math
							.abs(System.currentTimeMillis() - lastUpdateTime) > BaseDownloadService.DEFAULT_DELAY) || req.percent == 100) {

						updateProgressNotification(notification, getNotificationId(), req.percent, req.speed, req.downloaded, req.contentLength);
						sendDownloadEvent(InstallStateEvent.EventKind.UPDATED, req.percent, uuid, dwnId, type, null, req.speed, req.downloaded, req.contentLength);

						// Recorded only when an update was sent, so the next comparison is against
						// the last reported values.
						progress = req.percent;
						lastUpdateTime = System.currentTimeMillis();
					}

				} else if (event.equals(DownloadEvent.COMPLETED)) {

					// COMPLETED only fills the bar; FETCHED and DONE are sent by download after
					// execute returns.
					updateProgressNotification(notification, getNotificationId(), 100, -1, req.downloaded, req.contentLength);

				} else if (event.equals(DownloadEvent.ERROR)) {
					String encodedMessage;

					try {
						// If decoding fails, the exception carries an empty message instead of
						// failing the error path itself.
						encodedMessage = URLDecoder.decode(req.error, "utf-8");
					} catch (Exception e) {
						encodedMessage = "";
					}
					throw new DownloadException(req.responseCode, req.responseMessage, encodedMessage);

				} else if (event.equals(DownloadEvent.CRC_ERROR)) {
					// A CRC failure ends up in run's CancelledException branch, which deletes the
					// temp file and marks the download FAILED.
					throw new CancelledException();

				} else if (event.equals(DownloadEvent.CANCELLED)) {
					throw new CancelledThreadException("Cancelled by user by http download listener");
				}
			}
		}

		private Notification notification;
		/**
		 * Taken once per downloader, so retries and every notification update share the same id.
		 */
		Integer notificationId = nextRequestId();
		/**
		 * Last reported percent; also shown on the retry notification.
		 */
		private int progress = 0;
		private long lastUpdateTime = 0;
		private String type;
		String title;
		private long uuid, dwnId;
		private SonKey key;
		private HttpConnection downloader;
		private String token;
		/**
		 * Set by download and read by run's error branches to delete a partial or failed file.
		 */
		private File file;
		/**
		 * Consecutive failed attempts; reset by progress events.
		 */
		private int retryCount = 0;

		private BookDownloader(long taskId, long uuid, String type, String title) {
			this.dwnId = taskId;
			this.type = type;
			this.uuid = uuid;
			this.progress = 0;
			// A null title becomes "" so notification text and truncateText always receive a
			// string.
			this.title = title == null ? "" : title;
		}

		/**
		 * Has no effect until download has created the connection.
		 */
		public void cancel() {
			if (downloader != null) {
				downloader.cancel();
			}
		}

		private void cancelNotification() {
			JBookDownloadService.this.cancelNotification(getNotificationId());
		}

		private Intent createListIntent() {
			Intent listIntent = new Intent(JBookDownloadService.this, DownloadListActivity.class);
			// The record is re-read on each call, so the list screen gets the download's current
			// state. NEW_TASK is required when starting an activity from a service context.
			listIntent.putExtra("PARAM_DWN", new DwnDao().findById(dwnId));
			listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return listIntent;
		}

		/**
		 * Relies on run having set notification, token and key first.
		 */
		private void download() throws ServiceException {

			updateTextNotification(notification, getNotificationId(), title, null);
			updateProgressNotification(notification, getNotificationId(), progress, -1, -1, -1);

			Dwn dwn = AppService.getInstance().getDownload(dwnId);
			// A removed download record counts as a cancellation. run then only clears the
			// notification.
			if (dwn == null) {
				throw new CancelledThreadException("already cancelled");
			}
			String downloadTicket;
			// A ticket stored on the record is reused; otherwise a new one is requested.
			if (dwn.getDownloadTicket() == null) {
				downloadTicket = requestDownloadTicket(dwnId, "book", "book", uuid, null, null, false, token);
			} else {
				downloadTicket = dwn.getDownloadTicket();
			}
			if (downloadTicket == null) {
				// A null ticket ends the attempt with no status change and no event.
				return;
			}

			String url = ServerUrls.contentDownloadUrl(downloadTicket, token);
			HttpRequest req = new NamedCallback(url, HttpMethod.GET);
			try {
				// Naming the temp file by uuid lets a later attempt for the same book find its
				// partial data.
				file = FileHelper.getTempFileByName(String.valueOf(uuid));
				// Example: 25,000 bytes on disk gives rangeStart 20,480, so the last partial block
				// is fetched again.
				if (file.length() > 0) {
					req.setOutputStream(new ResumableFileOutputStream(file));
					// resume from the last complete 10 KB block
					req.rangeStart = (file.length() / 10240) * 10240;
				} else {
					req.setOutputStream(new FileOutputStream(file));
				}
			} catch (IOException | RuntimeAppException e) {
				// A RuntimeAppException cause keeps run's DownloadException branch from retrying;
				// if no server message is found, it shows the I/O error text.
				throw new DownloadException("Unable to make file", e);
			}

			// The title serves as the file name shown by the STARTED notification.
			downloader = new HttpConnection(req, new ProgressListener(title));

			updateTitleNotification(notification, getNotificationId(), getString(R.string.app_name));
			// The steps below read the finished file. Listener errors reach run as the exceptions
			// thrown from onEvent.
			downloader.execute();

			updateFullNotification(notification, getNotificationId(), title, null, 0, -1);

			sendDownloadEvent(InstallStateEvent.EventKind.FETCHED, -1, uuid, dwnId, type, null, null, null, null);

			// The temp file is deleted only after a successful import; an import exception leaves
			// the deletion to run's JHubException branch.
			importBook(file);

			if (file != null) {
				file.delete();
			}

			// The status is stored before the DONE event is sent, so listeners reading the record
			// see the final state.
			setDownloadStatus(dwnId, Dwn.DownloadStatus.DONE);
			sendDownloadEvent(InstallStateEvent.EventKind.DONE, -1, uuid, dwnId, type, null, null, null, null);
		}

		private int getNotificationId() {
			return notificationId;
		}

		private void importBook(File file) throws ServiceException {
			logger.info("importing book...");
			// key is set by run before download() is called.
			new BookImporter(getAssets()).importBook(file.getParentFile(), file.getName(), Base64.decode(key.getKeyBase64(), Base64.DEFAULT));
			JBookDownloadService.this.cancelNotification(getNotificationId());
		}

		private void importDrm(SonKey drm) throws ServiceException {
			logger.info("importing drm...");
			// Used when the content is already installed; only the key for uuid is imported, and
			// no file is involved.
			new BookImporter(getAssets()).importDrm(uuid, Base64.decode(drm.getKeyBase64(), Base64.DEFAULT));
			JBookDownloadService.this.cancelNotification(getNotificationId());
		}

		public void run() {
			try {
				// Built only once, so retries through run reuse the same notification.
				if (notification == null) {
					notification = buildProgressNotification(title, createListIntent(), getNotificationId(), false);
				}
				token = AccountUtil.getAuthToken();
				logger.debug("Getting key for book...");
				// Token and key are fetched on every call, including retries, so each attempt uses
				// fresh credentials.
				key = requestDrmKey("book", token, uuid);
				// Installed content skips the download: the key is re-imported only when
				// isDrmValid is false, then the record is marked DONE.
				if (AppService.getInstance().hasContent(uuid, type)) {
					if (!BookContentService.getInstance().isDrmValid(uuid)) {
						logger.debug("importing drm only...");
						importDrm(key);
						logger.debug("done.");
					}
					setDownloadStatus(dwnId, Dwn.DownloadStatus.DONE);
					sendDownloadEvent(InstallStateEvent.EventKind.DONE, -1, uuid, dwnId, type, null, null, null, null);
					return;
				}
				download();
			} catch (CancelledThreadException e) {
				// Cancellation leaves the status untouched and sends no event; only the
				// notification is removed.
				JBookDownloadService.this.cancelNotification(getNotificationId());
				return;
			} catch (CancelledException e) {
				if (file != null) {
					boolean result = file.delete();
					logger.error("crc check failure, deleteing " + file.getName() + " = " + result, e);
				}
				showNotification(title, getResources().getString(R.string.file) + " " + GeneralUtil.truncateText(title) + " "
						+ getResources().getString(R.string.failed_crc_check), R.drawable.ic_download_error, createListIntent(),
						getNotificationId());
				setDownloadStatus(dwnId, Dwn.DownloadStatus.FAILED);
				sendDownloadEvent(InstallStateEvent.EventKind.FAILED, -1, uuid, dwnId, type, null, null, null, null);

			} catch (DownloadException e) {
				// Three outcomes: a server message from getDownloadErrorMessage is shown with no
				// retry. A connect failure is retried up to three times. Anything else is reported
				// as an I/O error.
				logger.error("Download failed with error: " + e.code, e);
				String error = getDownloadErrorMessage(e, token);
				if (error != null) {
					error = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + " - " + error;
				} else {
					// The retry path is taken only when isRetryableException returns false for the
					// cause and the cause is no RuntimeAppException.
					if (!isRetryableException(e.getCause()) && !(e.getCause() instanceof RuntimeAppException)) {
						error = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + " - "
								+ getString(R.string.failed_connect);
						retryCount++;
						// Example: the first failure sets retryCount to 1 and waits
						// getBackoffDelay(1). A fourth failure with no progress in between gives
						// 4, skips the retry and shows the failed-connect error.
						if (retryCount <= 3) {
							int delay = BaseDownloadService.getBackoffDelay(retryCount);
							updateRetryNotification(notification, getNotificationId(), R.drawable.ic_download_retrying, progress);
							try {
								// wait in 500 ms steps so a removed download stops the retry
								for (int i = 0; i < delay / 500; i++) {
									sendDownloadEvent(InstallStateEvent.EventKind.RETRYING, progress, uuid, dwnId, type, -1l, 0l, null, null);
									Thread.sleep(500);
									// A record that disappears during the wait is treated as
									// cancellation: the notification is cleared and the method
									// returns without a FAILED status.
									if (findDownloadByUuid(uuid) == null) {
										logger.error("retry failed to abort. forcing interrupt");
										throw new InterruptedException();
									}
								}
							} catch (InterruptedException e1) {
								logger.error("cancelled during retry sleep!");
								cancelNotification();
								return;
							}
							updateRetryNotification(notification, getNotificationId(), R.drawable.ic_downloading, null);
							logger.info("retrying download...");
							// Re-enters run on the same object and thread, so notification,
							// retryCount and progress carry over. The return skips the failure
							// handling below once the retry finishes.
							run();
							return;
						}
					} else {
						error = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + " - "
								+ getString(R.string.io_error);
					}
				}
				showNotification(title, error, R.drawable.ic_download_error, createListIntent(), getNotificationId());
				// The FAILED status and error code are stored only when isInterrupted() is false;
				// the FAILED event is sent either way.
				if (!isInterrupted()) {
					setDownloadStatus(dwnId, Dwn.DownloadStatus.FAILED);
					AppService.getInstance().setDownloadError(dwnId, e.code);
				}
				sendDownloadEvent(InstallStateEvent.EventKind.FAILED, -1, uuid, dwnId, type, null, null, null, null);
				return;
			} catch (JHubException e) {
				// Other JHubException failures, such as a failed import, delete the file. The
				// cause's type picks the message: GeneralSecurityException, SecurityException,
				// IOException or a generic text.
				if (file != null) {
					file.delete();
				}
				logger.error("Import failed with error: ", e);
				StringBuilder errBuilder = new StringBuilder();
				if (e.getCause() instanceof GeneralSecurityException) {
					errBuilder.append(getResources().getString(R.string.error_importing)).append(" ").append(GeneralUtil.truncateText(title))
							.append(" - ").append(getString(R.string.generic_security_error));
				} else if (e.getCause() instanceof SecurityException) {
					errBuilder.append(getResources().getString(R.string.error_importing)).append(" ").append(GeneralUtil.truncateText(title))
							.append(" - ").append(getString(R.string.security_error));
				} else if (e.getCause() instanceof IOException) {
					errBuilder.append(getResources().getString(R.string.error_importing)).append(" ").append(GeneralUtil.truncateText(title))
							.append(" - ").append(getString(R.string.io_error));
				} else {
					errBuilder.append(getResources().getString(R.string.error_importing)).append(" ").append(GeneralUtil.truncateText(title));
				}
				showNotification(title, errBuilder.toString(), R.drawable.ic_download_error, createListIntent(), getNotificationId());
				setDownloadStatus(dwnId, Dwn.DownloadStatus.FAILED);
				sendDownloadEvent(InstallStateEvent.EventKind.FAILED, -1, uuid, dwnId, type, null, null, null, null);
			}
		}

	}

	/**
	 * One task per start intent; its startId is kept so the service can stop itself once this task
	 * finishes.
	 */
	class DownloadTask extends ServiceTask {

		private int startId;
		public BookDownloader task;

		public DownloadTask(Intent i, int startId) {
			this.startId = startId;
			Bundle bundle = i.getExtras();
			// Bundle.getLong returns 0 for a missing key, so absent ids arrive as 0 rather than
			// failing here.
			task = new BookDownloader(bundle.getLong("dwnId"), bundle.getLong("uuid"), bundle.getString("type"), bundle.getString("title"));
		}

		@Override
		public void cancel() {
			if (task != null) {
				task.cancel();
			}
		}

		@Override
		public void run() {

			PowerManager.WakeLock wakeLock = null;
			try {
				// The lock is released in finally even if run throws.
				wakeLock = acquireWakeLock(task.getNotificationId());
				task.run();
			} finally {
				if (wakeLock != null) {
					wakeLock.release();
				}
			}
			// stopSelfResult stops the service only if startId is the most recent start request,
			// so a newer pending download keeps it alive.
			stopSelfResult(startId);
		}
	}

	/**
	 * Shared by the inner classes for all logging in this service.
	 */
	LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("JBookDownloadService");

	@Override
	public ServiceTask createDownloadTask(Intent i, int startId) {
		// Wraps each start intent and its startId in a DownloadTask.
		return new DownloadTask(i, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null makes this a started-only service that clients cannot bind to.
		return null;
	}

}
