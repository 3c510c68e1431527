/*
 * Downloads one music item per start request and moves the finished file into the audio library,
 * reporting progress through notifications and download events. Each start intent becomes a
 * DownloadRunnable, which holds a wake lock while its DownloadTask runs and then stops the service
 * for that start ID. DownloadTask gets or reuses a download ticket and streams the content into a
 * temp file, resuming a partial one. A nested ProgressListener turns HTTP events into notification
 * updates or exceptions, which execute maps to messages, status changes and up to three retries
 * with backoff. A download is cancelled either by cancel on the HTTP connection or by its removal
 * from BaseDownloadService.downloadMap.
 */
package net.melsafen.jhub.jstore.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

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
import app.http.ResumableFileOutputStream;
import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.cache.DwnDao;
import net.melsafen.jhub.exception.CancelledException;
import net.melsafen.jhub.exception.CancelledThreadException;
import net.melsafen.jhub.exception.JHubException;
import net.melsafen.jhub.exception.NetworkException;
import net.melsafen.jhub.exception.RuntimeAppException;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ContentImporter;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.NamedCallback;

public class JMusicDownloadService extends BaseDownloadService {

	LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("JMusicDownloadService");

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: binding is refused by returning null.
		return null;
	}

	/**
	 * One instance lives across retries, so failCount, progress, the notification and the temp
	 * file carry over between recursive execute calls.
	 */
	private class DownloadTask {
		/**
		 * Fixed at construction, so every retry reuses the same notification, and the same value
		 * is passed to acquireWakeLock.
		 */
		Integer notificationId = nextRequestId();

		private long dwnId;
		private String mediaType;
		private long uuid;
		private String title;
		private String sessionId;
		private File tempFile;
		private HttpConnection downloader;
		private Notification notification;

		private int progress = 0;
		private long lastProgressTime = 0;

		private int failCount = 0;

		private DownloadTask(Long dwnId, long uuid, String title, Long albumuuid) {
			this.dwnId = dwnId;
			this.uuid = uuid;
			this.progress = 0;
			this.title = title;
			this.mediaType = "MUSIC";
		}

		/**
		 * Returns normally after the file is installed and marked DONE, or early with no status
		 * change when no ticket is available; a missing download record throws
		 * CancelledThreadException.
		 */
		private void downloadFile() throws NetworkException {
			updateTextNotification(notification, getNotificationId(), title, null);
			updateProgressNotification(notification, getNotificationId(), progress, -1L, -1L, -1L);

			Dwn dwn = AppService.getInstance().getDownload(dwnId);

			if (dwn == null) {
				throw new CancelledThreadException("already cancelled");
			}

			String ticket;
			// A ticket already on the record is reused; a new one is requested only when none is
			// stored.
			if (dwn.getDownloadTicket() == null) {
				ticket = requestDownloadTicket(dwnId, "music", "part", uuid, null, null, false, sessionId);
			} else
				ticket = dwn.getDownloadTicket();

			// Nothing is fetched, and execute treats this return as success, so no FAILED status
			// or event is produced.
			if (ticket == null) {
				return;
			}

			HttpRequest httpRequest = new NamedCallback(ServerUrls.contentDownloadUrl(ticket, sessionId), HttpRequest.HttpMethod.GET);

			try {
				// make destination file
				tempFile = FileHelper.getTempDownload(String.valueOf(uuid));

				// Bytes left by an earlier attempt are kept and resumed. For example, 25,000 bytes
				// gives rangeStart 20,480, which is two whole 10,240-byte blocks.
				if (tempFile.length() > 0) {
					httpRequest.setOutputStream(new ResumableFileOutputStream(tempFile));
					// resume from the last complete 10 KB block
					httpRequest.rangeStart = tempFile.length() / 10240L * 10240L;
				} else
					httpRequest.setOutputStream(new FileOutputStream(tempFile));
			} catch (IOException | RuntimeAppException io) {
				// Wrapping as DownloadException routes this to execute's DownloadException branch,
				// where a RuntimeAppException cause with no detailed message gets the I/O error
				// text and no retry.
				throw new DownloadException("Unable to make file", io);
			}

			downloader = new HttpConnection(httpRequest, new ProgressListener(title));

			updateTitleNotification(notification, getNotificationId(), getString(R.string.app_name));
			// The steps after this call take the transfer as finished and the temp file as
			// complete.
			downloader.execute();

			sendDownloadEvent(InstallStateEvent.EventKind.FETCHED, -1, uuid, dwnId, mediaType, null, null, null, null);

			// installing afterwards
			installFile();

			if (tempFile != null) {
				tempFile.delete();
			}

			// DONE is set only after installation, so a failure in installFile leaves the status
			// to execute's error handling.
			setDownloadStatus(dwnId, Dwn.DownloadStatus.DONE);
			sendDownloadEvent(InstallStateEvent.EventKind.DONE, -1, uuid, dwnId, mediaType, null, null, null, null);
			return;
		}

		private Intent buildListIntent() {
			Intent intent = new Intent(JMusicDownloadService.this, DownloadListActivity.class);
			// The record is read from the DAO each time the intent is built, so the activity gets
			// its current state.
			intent.putExtra("PARAM_DWN", new DwnDao().findById(dwnId));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}

		private int getNotificationId() {
			return notificationId;
		}

		private void installFile() throws NetworkException {
			ContentImporter importer = new ContentImporter();

			updateFullNotification(notification, getNotificationId(),
					getString(R.string.installing_audio) + " "
							+ GeneralUtil.truncateText(title), null, 0, -1);

			importer.moveAudioFile(tempFile, uuid);
			cancelNotification(getNotificationId());
		}

		private void removeNotification() {
			cancelNotification(getNotificationId());
		}

		/**
		 * Does nothing before downloadFile has created the connection; during a retry wait,
		 * cancellation is noticed only through the download record's removal.
		 */
		public void cancel() {
			if (downloader != null)
				downloader.cancel();
		}

		/**
		 * User cancellation only clears the notification, and the backoff branch retries by
		 * calling itself. Every other handled failure ends with an error notification and a FAILED
		 * event, and the download's status is set to FAILED unless the thread was interrupted.
		 */
		public void execute() {

			String message;
			int delay;

			try {
				// Built on the first attempt only and reused by retries.
				if (notification == null) {
					notification = buildProgressNotification(title, buildListIntent(), getNotificationId(), false);
				}

				// Fetched again on every attempt, including retries.
				sessionId = AccountUtil.getAuthToken();
				downloadFile();
				return;

			} catch (CancelledThreadException ctx) {
				cancelNotification(getNotificationId());
				return;
			} catch (CancelledException ce) {
				if (tempFile != null) {
					boolean res = tempFile.delete();
					logger.error("Crc check failure, deleting " + tempFile.getName() + " = " + res, ce);
				}
				message = getResources().getString(R.string.file) + " "
						+ GeneralUtil.truncateText(title) + " "
						+ getResources().getString(R.string.failed_crc_check);
			} catch (DownloadException de) {
				logger.error("Download failed with error code: " + de.code, de);

				// A detailed message takes priority and means no retry.
				String detailedError = getDownloadErrorMessage(de, this.sessionId);
				if (detailedError != null) {
					message = getResources().getString(R.string.error_downloading) + " "
							+ GeneralUtil.truncateText(title) + " - " + detailedError;
				} else if (isRetryableException(de.getCause())
						|| de.getCause() instanceof RuntimeAppException) {
					message = getResources().getString(R.string.error_downloading) + " "
							+ GeneralUtil.truncateText(title) + " - " + getString(R.string.io_error);
				} else {
					message = getResources().getString(R.string.error_downloading) + " "
							+ GeneralUtil.truncateText(title) + " - " + getString(R.string.failed_connect);

					// Every PROGRESS event resets failCount to 0, so the limit counts consecutive
					// attempts that made no progress; the fourth such failure falls through to the
					// error notification.
					failCount++;

					if (failCount <= 3) {

						// The wait runs in 500 ms steps and integer division drops the remainder,
						// e.g. a delay of 1,750 ms gives 3 steps, 1,500 ms in all.
						delay = getBackoffDelay(failCount);

						updateRetryNotification(notification, getNotificationId(), R.drawable.ic_download_retrying, progress);

						try {
							for (int i = 0; i < delay / 500; i++) {
								sendDownloadEvent(InstallStateEvent.EventKind.RETRYING, progress, uuid, dwnId, mediaType, -1L, 0L, null, null);
								Thread.sleep(500);
								// The download record vanishing during the wait is treated as
								// cancellation.
								if (findDownloadByUuid(uuid) == null) {
									logger.warn("retry failed to abort. forcing interrupt");
									throw new InterruptedException();
								}
							}
						} catch (InterruptedException e) {
							logger.warn("cancelled during retry sleep!");
							removeNotification();
							return;
						}

						updateRetryNotification(notification, getNotificationId(), R.drawable.ic_downloading, null);
						logger.info("retrying download...");

						// Retries recursively on this same task; the partial temp file is kept, so
						// the next attempt resumes it.
						execute();
						return;
					}
				}

				showNotification(title, message,
						R.drawable.ic_download_error, buildListIntent(), getNotificationId());

				// Status and error code are stored only when isInterrupted() is false; the FAILED
				// event is sent either way.
				if (!isInterrupted()) {
					setDownloadStatus(dwnId, Dwn.DownloadStatus.FAILED);
					AppService.getInstance().setDownloadError(dwnId, de.code);
				}

				sendDownloadEvent(InstallStateEvent.EventKind.FAILED, -1, uuid, dwnId, mediaType, null, null, null, null);
				return;
			} catch (JHubException ct) {

				// Deleting the temp file makes a later start download from scratch; the message
				// detail is picked from the type of the cause.
				if (tempFile != null)
					tempFile.delete();

				logger.error("import failed with error, dwnid is  " + dwnId, ct);
				if (ct.getCause() instanceof GeneralSecurityException) {
					message = (getResources().getString(R.string.error_importing))
							+ " "
							+ GeneralUtil.truncateText(title)
							+ " - "
							+ getString(R.string.generic_security_error);
				} else if (ct.getCause() instanceof SecurityException) {
					message = (getResources()
							.getString(R.string.error_importing))
							+ " "
							+ GeneralUtil.truncateText(title)
							+ " - "
							+ getString(R.string.security_error);
				} else if (ct.getCause() instanceof IOException) {
					message = (getResources()
							.getString(R.string.error_importing))
							+ " "
							+ GeneralUtil.truncateText(title)
							+ " - "
							+ getString(R.string.io_error);
				} else
					message = getResources()
							.getString(R.string.error_importing);
			}

			// Shared tail for the CRC and import-failure paths; every DownloadException path
			// returns before reaching it.
			showNotification(title, message,
					R.drawable.ic_download_error, buildListIntent(), getNotificationId());

			setDownloadStatus(dwnId, Dwn.DownloadStatus.FAILED);

			sendDownloadEvent(InstallStateEvent.EventKind.FAILED, -1, uuid, dwnId, mediaType, null, null, null, null);

			return;
		}

		final JMusicDownloadService getService() {
			return JMusicDownloadService.this;
		}

		class ProgressListener implements DownloadListener {

			private String title;

			ProgressListener(String title) {
				this.title = title;
			}

			@Override
			public void onEvent(HttpRequest request, DownloadEvent event) {

				// Throwing here is how a download removed from downloadMap is stopped; CANCELLED
				// events are left to their own branch below.
				if (!BaseDownloadService.downloadMap.containsKey(dwnId) && !event.equals(DownloadEvent.CANCELLED)) {
					logger.info("download removed is being updated by mistake, dwnid is :" + dwnId + ", is thread interupted::" + Thread.currentThread().isInterrupted());
					throw new CancelledThreadException("Cancelled by user by http download listener");
				}

				if (event.equals(DownloadEvent.STARTED)) {
					getService().updateFullNotification(notification, getNotificationId(),
							title, null, progress, -1);
				} else if (event.equals(DownloadEvent.PROGRESS)) {

					// Any progress resets the consecutive-failure count that execute uses to limit
					// retries.
					failCount = 0;

					// && binds tighter than ||, so 100% is always reported; otherwise the percent
					// must move at least maxConcurrent points from the last reported value and
					// more than DEFAULT_DELAY ms must have passed. E.g. if maxConcurrent were 2,
					// 40 to 41 is skipped and 40 to 42 is sent once enough time has passed.
					if (progress != request.percent
							&& Math.abs(request.percent - progress) >= maxConcurrent && Math
							.abs(System.currentTimeMillis() - lastProgressTime) > DEFAULT_DELAY || request.percent == 100) {

						sendDownloadEvent(InstallStateEvent.EventKind.UPDATED, request.percent, uuid, dwnId, mediaType, null,
								request.speed, request.downloaded, request.contentLength);

						getService().updateProgressNotification(
								notification, getNotificationId(),
								request.percent, request.speed, request.downloaded, request.contentLength);
						progress = request.percent;
						lastProgressTime = System.currentTimeMillis();
					}

				} else if (event.equals(DownloadEvent.COMPLETED)) {

					// nothing to do
				} else if (event.equals(DownloadEvent.ERROR)) {

					// decode the error text if possible
					String s = "";
					try {
						// Every exception is swallowed, so a null or malformed error leaves s
						// empty.
						s = URLDecoder.decode(request.error, "utf-8");
					} catch (Exception ignore) {
					}

					// Handled in execute, which decides between a detailed message, an I/O message
					// and a retry with backoff.
					throw new DownloadException(request.statusCode, request.responseMessage, s);

				} else if (event.equals(DownloadEvent.CRC_ERROR)) {
					// Handled in execute by deleting the temp file and reporting a CRC failure.
					throw new CancelledException();
				} else if (event.equals(DownloadEvent.CANCELLED)) {
					throw new CancelledThreadException(
							"Cancelled by user by http download listener, dwnid is " + dwnId);
				}

			}

		}

	}

	@Override
	public ServiceTask createDownloadTask(Intent intent, int startId) {
		return new DownloadRunnable(intent, startId);
	}

	/**
	 * Turns a start intent into a task the base service can run and cancel.
	 */
	class DownloadRunnable extends ServiceTask {
		private DownloadTask task;
		private int startId;

		public DownloadRunnable(Intent intent, int startId) {
			this.startId = startId;

			Bundle bundle = intent.getExtras();
			// dwnId and uuid read as 0 when the extras lack them; a missing albumuuid becomes
			// null.
			task = new DownloadTask(bundle.getLong("dwnId"),
					bundle.getLong("uuid"), intent.hasExtra("title") ? intent.getStringExtra("title") : null,
					intent.hasExtra("albumuuid") ? intent.getLongExtra("albumuuid", -1) : null);
		}

		@Override
		public void cancel() {
			if (task != null) {
				task.cancel();
			}
		}

		@Override
		public void run() {
			PowerManager.WakeLock wl = null;
			try {
				// The wake lock covers the whole attempt, including retries and backoff sleeps,
				// and is released even if execute throws.
				wl = acquireWakeLock(task.getNotificationId());
				task.execute();
			} finally {
				if (wl != null) {
					wl.release();
				}
			}
			// stopSelfResult stops the service only if this start ID is the latest one; it is
			// skipped when execute throws.
			stopSelfResult(startId);
		}
	}

}
