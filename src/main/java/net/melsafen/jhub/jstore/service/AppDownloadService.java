/*
 * Downloads app APKs and OBB expansion files in a background service. createDownloadTask picks an
 * ApkDownloadCommand or an ObbDownloadCommand from the start intent. Each command holds a wake
 * lock while its downloader's start() runs, then calls stopSelfResult. Each downloader gets a
 * download ticket and streams the file over HttpConnection with itself as the DownloadListener,
 * turning listener events into notification updates and sendDownloadEvent calls. Exceptions thrown
 * from onEvent come back to start(), which retries, reports failure or clears the notification.
 * Finished APKs are moved or patched into place and handed to InstallLauncher, while OBB files are
 * renamed into the package's OBB path or parked with an ObbData record.
 */
package net.melsafen.jhub.jstore.service;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import app.http.DownloadEvent;
import app.http.DownloadException;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.http.ResumableFileOutputStream;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.cache.DwnDao;
import net.melsafen.jhub.exception.AppException;
import net.melsafen.jhub.exception.CancelledException;
import net.melsafen.jhub.exception.CancelledThreadException;
import net.melsafen.jhub.exception.CodedException;
import net.melsafen.jhub.exception.JHubException;
import net.melsafen.jhub.exception.MessageException;
import net.melsafen.jhub.exception.PatchCrcException;
import net.melsafen.jhub.exception.UnsupportedException;
import net.melsafen.jhub.install.InstallCallback;
import net.melsafen.jhub.install.InstallLauncher;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.ObbData;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DiffPatchTool;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.NamedCallback;
import net.melsafen.jhub.util.PrefsHelper;

/**
 * Both downloaders treat a download as live only while its dwnId is still in the inherited
 * downloadMap, and report through the inherited notification helpers and sendDownloadEvent.
 */
public class AppDownloadService extends BaseDownloadService {

    /**
     * Wraps an ObbDownloader built from the start intent; the obbData extra becomes the
     * downloader's obbName, and startId is kept for the final stopSelfResult call.
     */
    class ObbDownloadCommand extends ServiceTask {

        public ObbDownloadCommand(Intent intent, int startId) {
            this.startId = startId;
            Bundle ext = intent.getExtras();

            // Bundle.getLong yields 0 for a missing key and getString yields null, so absent
            // extras produce a downloader with zero ids or null names rather than an error at this
            // point.
            task = new ObbDownloader(
                    ext.getLong("dwnId"), //
                    ext.getLong("uuid"), //
                    ext.getString("title"), //
                    ext.getLong("versionCode"), //
                    ext.getString("type"), //
                    ext.getString("packageName"), //
                    ext.getString("obbData")); //
        }

        private int startId;

        @Override
        public void run() {
            PowerManager.WakeLock wl = null;
            try {
                // The wake lock is keyed by the notification id and released in the finally block,
                // so it is dropped whether start() returns normally or throws.
                wl = acquireWakeLock(task.getNotificationId());
                logger.debug("Got wake lock for " + task.getNotificationId());
                task.start();
            } finally {
                if (wl != null) {
                    wl.release();
                    logger.debug("released wake lock ");
                }
            }
            // stopSelfResult stops the service only when startId is the most recent start request,
            // so a newer queued download keeps the service running.
            stopSelfResult(startId);

        }

        public ObbDownloader task;

        @Override
        public void cancel() {
            // The downloader only has a connection to cancel once download() has created it;
            // before that this call has no effect.
            if (task != null)
                task.cancel();
        }

    }

    /**
     * Downloads one OBB file, resuming from a partial temp file when one exists, then installs it
     * through installObb.
     */
    class ObbDownloader implements DownloadListener {

        private Long dwnId;
        private long uuid;
        /**
         * Last reported percent, kept across retries so the retry notification and RETRYING events
         * show how far the transfer got; it is cast to int wherever it is reported.
         */
        private double progress;
        private String title;
        private Long versionCode;
        private String type;
        private String packageName;
        private String obbName;
        /**
         * Each downloader takes a fresh id, which every retry of this download reuses for the
         * notification and the wake lock.
         */
        Integer notificationId = nextRequestId();

        /**
         * Time of the last UPDATED event, used to limit progress reports to about one per second.
         */
        private long lastUpdateTime;
        private Notification notification;
        private HttpConnection downloader;

        /**
         * Set by download() before the request starts; the CRC handler in start() deletes it, and
         * installObb treats null as nothing to move.
         */
        private File tempFile;
        /**
         * onEvent resets this to 0 on every PROGRESS event, so the limit of 3 applies to
         * consecutive failures with no progress in between.
         */
        private int retryCount = 0;
        /**
         * Auth token re-read on every attempt and used for the ticket request, the download URL
         * and getDownloadErrorMessage.
         */
        private String sessionId;


        private int getNotificationId() {
            return notificationId;
        }

        /**
         * Looks up the Dwn row by dwnId on each call, so the activity receives the row as stored
         * when the notification is built.
         */
        private Intent createDownloadIntent() {
            Intent notificationIntent = new Intent(AppDownloadService.this, DownloadListActivity.class);
            notificationIntent.putExtra("PARAM_DWN", new DwnDao().findById(dwnId.longValue()));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return notificationIntent;
        }

        ObbDownloader(Long dwnId, long uuid, String title, Long versionCode, String type,
                              String packageName, String obbName) {
            super();
            this.dwnId = dwnId;
            this.uuid = uuid;
            progress = 0;
            lastUpdateTime = 0;
            this.title = title;

            this.versionCode = versionCode;
            this.type = type;
            this.packageName = packageName;
            this.obbName = obbName;
        }

        private void notifyCancelled() {
            cancelNotification(getNotificationId());
        }

        public void cancel() {
            if (downloader != null)
                downloader.cancel();
        }

        /**
         * Runs one attempt and maps the outcome: success returns quietly, a cancellation clears
         * the notification, and other failures show an error notification, mark the Dwn FAILED and
         * send a FAILED event. A retry calls start() again recursively, reusing the same
         * notification and notification id.
         */
        public void start() {
            String msg = "";
            try {
                // Built on the first attempt only; recursive retries find it already set.
                if (notification == null)
                    notification = buildProgressNotification(title, createDownloadIntent(), getNotificationId(), true);
                sessionId = AccountUtil.getAuthToken();
                download();
                return;
            } catch (CancelledThreadException e) {
                cancelNotification(getNotificationId());
                return;
            } catch (CancelledException e) {
                // CancelledException comes from the CRC_ERROR event in onEvent, so the partial
                // file is deleted and the next attempt starts again from byte 0.
                boolean del = tempFile.delete();
                logger.error("crc check failure, deleting " + tempFile.getName() + " = " + del, e);
                msg = getResources().getString(R.string.file) + " " + GeneralUtil.truncateText(title) + " "
                    + getResources().getString(R.string.failed_crc_check);
            } catch (DownloadException e) {
                logger.error("Download failed with error: ", e);
                // A non-null message from getDownloadErrorMessage takes priority over the
                // connection and I/O messages.
                String responseMessage = getDownloadErrorMessage(e, sessionId);
                if (responseMessage != null) {
                    msg = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + " - "+responseMessage;
                } else if (!isRetryableException(e.getCause())) {
                    msg = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + " - "
                            + getString(R.string.failed_connect);

                        // Trace: failures raise retryCount to 1, 2 and 3, each followed by another
                        // attempt; a fourth failure without progress in between gives 4, which
                        // skips the retry and shows the error.
                        retryCount++;
                        if (retryCount <= 3) {
                            int delay = getBackoffDelay(retryCount);

                            updateRetryNotification(
                                    notification,
                                    getNotificationId(),
                                    R.drawable.ic_download_retrying,
                                    (int) progress);

                            try {
                                // The backoff is spent in 500 ms slices so that a removal is
                                // noticed quickly. For example, a delay of 2000 gives 4 slices, 4
                                // RETRYING events and 2 seconds of sleep. A delay under 500 gives
                                // no slices, so the retry starts at once.
                                for (int i = 0; i < delay / 500; i++) {
                                    sendDownloadEvent(InstallStateEvent.EventKind.RETRYING,
                                            (int) progress, uuid, dwnId, type, versionCode, 0L,
                                            null, null);
                                    Thread.sleep(500);
                                    // A null lookup means the download was removed during the
                                    // wait, so the wait ends the same way as a thread interrupt.
                                    if (BaseDownloadService.findDownloadByUuidVersionObb(uuid, null, obbName) == null) {
                                        logger.error("retry failed to abort. forcing interrupt");
                                        throw new InterruptedException();
                                    }
                                }
                            } catch (InterruptedException ex) {
                                // Both an interrupt and a removed download end here: the
                                // notification is cleared, and no FAILED status or event is
                                // written.
                                logger.error("cancelled during retry sleep!");
                                notifyCancelled();
                                return;
                            }

                            updateRetryNotification(
                                    notification,
                                    getNotificationId(),
                                    R.drawable.ic_downloading, null);
                            logger.info("retrying download...");
                            // Each retry adds a stack frame. Only consecutive failures are capped
                            // at 3, because progress resets the counter.
                            start();
                            return;
                        }
                    } else {
                        msg = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + " - "
                            + getString(R.string.io_error);
                    }

                showNotification(title, msg, R.drawable.ic_download_error,
                    createDownloadIntent(), getNotificationId());
                // Status FAILED and the error code are stored only when isInterrupted() is false.
                // The FAILED event is sent either way.
                if (!isInterrupted()) {
                    BaseDownloadService.setDownloadStatus(dwnId, Dwn.DownloadStatus.FAILED);
                    AppService.getInstance().setDownloadError(dwnId, e.code);
                }
                sendDownloadEvent(InstallStateEvent.EventKind.FAILED, -1, uuid, dwnId, type,
                    versionCode, null, null, null);
                return;
            } catch (JHubException e) {
                logger.error("Import failed with error: ", e);
                // An IOException cause is reported as a download I/O error; any other
                // JHubException is reported as an import error.
                if (e.getCause() instanceof IOException)
                    msg = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + " - " + getString(R.string.io_error);
                else
                    msg = getResources().getString(R.string.error_importing) + " " + GeneralUtil.truncateText(title);
            }

            // Reached only from the CancelledException and JHubException handlers. Unlike the
            // DownloadException path, FAILED is stored here without checking isInterrupted().
            showNotification(title, msg, R.drawable.ic_download_error,
                createDownloadIntent(), getNotificationId());
            BaseDownloadService.setDownloadStatus(dwnId, Dwn.DownloadStatus.FAILED);
            sendDownloadEvent(InstallStateEvent.EventKind.FAILED, -1, uuid, dwnId, type,
                versionCode, null, null, null);
        }

        /**
         * Handles three cases. If the OBB is already at the package's OBB path, nothing is
         * fetched. If a copy already exists at the other location, it is installed without
         * downloading. Otherwise a ticket is obtained, the file is downloaded to a temp file, and
         * then it is installed. Each case ends with DONE status and a DONE event, except a null
         * ticket, which returns early and changes neither.
         */
        private void download() throws JHubException {
            // obbFile is the package's own OBB path and final_ is the other location; installObb
            // chooses between the same two paths depending on whether the APK version is
            // installed.
            File obbFile = FileHelper.getObbFile(packageName, obbName);
            File final_ = FileHelper.getObbFileForPackage(obbName);
            if (obbFile.exists() && obbFile.length() > 0) {
                updateTitleNotification(notification, getNotificationId(), getString(R.string.app_name));
                logger.debug("obb final file already exists. skipped download: "
                    + obbFile.getAbsolutePath());
            } else {
                if (final_.exists() && final_.length() > 0) {
                    logger.debug("obb final file inside market already exists. skipped download: "
                        + obbFile.getAbsolutePath());
                    updateTitleNotification(notification, getNotificationId(), getString(R.string.app_name));
                    // tempFile is still null here, so installObb skips the rename and only records
                    // the pending ObbData or clears the notification.
                    installObb();
                } else {
                    updateTextNotification(notification, getNotificationId(), title, null);
                    updateProgressNotification(notification, getNotificationId(), (int) progress, -1, -1, -1);
                    Dwn download = AppService.getInstance().getDownload(dwnId);
                    // A missing Dwn row means the download was removed; CancelledThreadException
                    // makes start() clear the notification without reporting failure.
                    if (download == null) {
                        throw new CancelledThreadException("already cancelled");
                    }
                    // A ticket already stored on the Dwn is reused, so a retried or resumed
                    // download does not request a new one.
                    String downloadTicket = download.getDownloadTicket();

                    if (downloadTicket == null) {
                        // The kind requested depends on the file name: a name starting with main
                        // in any letter case, such as MAIN.3.obb, is requested as obb, and any
                        // other name as patch.
                        downloadTicket = requestDownloadTicket(dwnId, "app", obbName
                                .toLowerCase().startsWith("main") ? "obb" : "patch", uuid, versionCode,
                            packageName, false, sessionId);
                    }

                    if (downloadTicket == null) {
                        return;
                    }

                    HttpRequest downloadRequest = new NamedCallback(
                        ServerUrls.contentDownloadUrl(downloadTicket, sessionId), HttpRequest.HttpMethod.GET);
                    try {
                        tempFile = FileHelper.getObbTempFile(obbName);

                        if (tempFile.length() > 0) {
                            // partial-file
                            downloadRequest.setOutputStream(new ResumableFileOutputStream(tempFile));
                            downloadRequest.setFile(tempFile);
                            // The resume offset is rounded down to a multiple of 10240 bytes. For
                            // example, 25000 bytes already on disk give a range start of 20480, so
                            // the last 4520 bytes are fetched again.
                            long begin = (tempFile.length() / 10240) * 10240;
                            downloadRequest.rangeStart = begin;
                        } else {
                            // An empty or missing temp file starts from byte 0 with a plain
                            // FileOutputStream.
                            downloadRequest.setOutputStream(new FileOutputStream(tempFile));
                            downloadRequest.setFile(tempFile);
                        }
                    } catch (IOException e) {
                        // Opening either stream can fail; wrapping the IOException as the cause
                        // makes start() show the I/O error message.
                        throw new JHubException("Unable to make obb file", e);
                    }

                    // Passing this object as the listener routes every event of the request
                    // through onEvent below.
                    downloader = new HttpConnection(downloadRequest, this);

                    updateTitleNotification(notification, getNotificationId(), getString(R.string.app_name));
                    // installObb and the FETCHED event run only after execute() returns without an
                    // exception raised from onEvent.
                    downloader.execute();
                    // The title switches to installing once execute() has returned with all bytes
                    // written.
                    updateTitleNotification(notification, getNotificationId(), getString(R.string.installing));
                    installObb();
                sendDownloadEvent(InstallStateEvent.EventKind.FETCHED, -1, uuid, dwnId, type,
                    versionCode, null, null, null);
            }
            }
            BaseDownloadService.setDownloadStatus(dwnId, Dwn.DownloadStatus.DONE);
            sendDownloadEvent(InstallStateEvent.EventKind.DONE, -1, uuid, dwnId, type,
                versionCode, null, null, null);
        }

        /**
         * Moves tempFile to its destination. When the matching APK version is installed, that is
         * the package's OBB path. Otherwise it is the other location, and an ObbData row with
         * name, package, version and uuid is saved. Any failure, including renameTo returning
         * false, is rethrown as AppException.
         */
        private void installObb() throws AppException  {
            try {
                boolean apkInstalled = AppService.getInstance().isVersionInstalled(packageName,
                        versionCode);
                File final_ = null;
                boolean putPending = false;
                if (apkInstalled) {
                    logger.debug("apk already installed. installing obb to final destination...");

                    final_ = FileHelper.getObbFile(packageName, obbName);
                } else {
                    putPending = true;
                    final_ = FileHelper.getObbFileForPackage(obbName);
                    logger.debug("installing obb data " + obbName + " to "
                        + final_.getAbsolutePath());
                    // An existing copy is deleted only when a new temp file will replace it; with
                    // tempFile null, that copy is the file being installed.
                    if (tempFile != null && final_.exists()) {
                        final_.delete();
                    }
                }
                // A null tempFile counts as success, so the pending record and the notification
                // cancel still happen.
                if (!(tempFile == null ? true : tempFile.renameTo(final_))) {
                    throw new Exception("Unable to rename OBB");
                } else {
                    logger.debug("Renamed.");
                    if (putPending) {
                        logger.debug("Creating pending obb in table for after apk install");
                        ObbData obb = new ObbData();
                        obb.setObbData(obbName);
                        obb.setPackageName(packageName);
                        obb.setVersionCode(versionCode);
                        obb.setUuid(uuid);
                        AppService.getInstance().saveObb(obb);
                    }
                    cancelNotification(getNotificationId());
                }
            } catch (Exception e) {
                throw new AppException("Unable to rename OBB", e);
            }
        }

        @Override
        public void onEvent(HttpRequest request, DownloadEvent event) {

            // Once dwnId is gone from downloadMap, even a PROGRESS event stops the transfer with
            // CancelledThreadException.
            if (!downloadMap.containsKey(dwnId) ) {
                logger.info("download removed is being updated by mistake, dwnid is :" + dwnId
                    + ", is thread interupted::" + Thread.currentThread().isInterrupted());
                throw new CancelledThreadException("Cancelled by user by http download listener");
            }

            if (event.equals(DownloadEvent.STARTED)) {
                updateFullNotification(notification, getNotificationId(), title, null, (int) progress, -1);
                sendDownloadEvent(
                        InstallStateEvent.EventKind.STARTED, (int) progress, uuid, dwnId, type, versionCode, null, null, null);
            } else if (event.equals(DownloadEvent.PROGRESS)) {

                // Any progress restores the full retry budget for a later failure.
                retryCount = 0;

                // Limited to one update per second, except at 100 percent. For example, events 0.3
                // s and 0.8 s after the last update are dropped, and one at 1.2 s is sent.
                if (request.percent == 100
                    || (System.currentTimeMillis() - lastUpdateTime > 1000)) {
                    sendDownloadEvent(
                            InstallStateEvent.EventKind.UPDATED, request.percent, uuid, dwnId, type, versionCode, request.speed,
                            request.downloaded, request.contentLength);
                    updateProgressNotification(notification, getNotificationId(), request.percent, request.speed,
                            request.downloaded, request.contentLength);
                    lastUpdateTime = System.currentTimeMillis();
                    progress = request.percent;
                }
            } else if (event.equals(DownloadEvent.COMPLETED)) {
                updateProgressNotification(notification, getNotificationId(), 100, -1, request.downloaded, request.contentLength);
            } else if (event.equals(DownloadEvent.ERROR)) {
                String response = "";
                try {
                    // The error body is URL-decoded for the exception; a decode failure, including
                    // a null error, leaves response empty instead of losing the DownloadException.
                    response = URLDecoder.decode(request.error, "utf-8");
                } catch (Exception e2) {
                }
                throw new DownloadException(request.responseCode, request.responseMessage, response);
            } else if (event.equals(DownloadEvent.CRC_ERROR)) {
                throw new CancelledException();
            } else if (event.equals(DownloadEvent.CANCELLED)) {
                throw new CancelledThreadException("Cancelled by user by http download listener");
            }
        }
    }

    /**
     * Moves a parked OBB from the other location into the package's OBB path. Returns false
     * without touching files when the destination already exists; otherwise returns the renameTo
     * result.
     */
    public static boolean moveToFinal(String packageName, String obbName) {
        File final_ = FileHelper.getObbFile(packageName, obbName);
        if (final_.exists()) {
            return false;
        }
        File temp = FileHelper.getObbFileForPackage(obbName);
        return temp.renameTo(final_);
    }

    /**
     * Same wake-lock and stopSelfResult wrapper as ObbDownloadCommand, driving an ApkDownloader
     * built from the intent extras.
     */
    class ApkDownloadCommand extends ServiceTask {

        public ApkDownloadCommand(Intent intent, int startId) {
            this.startId = startId;
            Bundle ext = intent.getExtras();

            task = new ApkDownloader(ext.getLong("dwnId"), //
                    ext.getLong("uuid"), //
                    ext.getString("title"), //
                    ext.getLong("versionCode"), //
                    ext.getString("type"), //
                    ext.getString("packageName"));
        }

        private int startId;

        @Override
        public void run() {
            PowerManager.WakeLock wl = null;
            try {
                wl = acquireWakeLock(task.getNotificationId());
                task.start();
            } finally {
                if (wl != null)
                    wl.release();
            }
            stopSelfResult(startId);
        }

        public ApkDownloader task;

        @Override
        public void cancel() {
            if (task != null)
                task.cancel();
        }

    }

    /**
     * Downloads an APK, or a patch when the server responds with application/octet-stream, into a
     * temp file. handleResponse then builds the final APK and launches installation.
     */
    private class ApkDownloader implements DownloadListener {

        private Long dwnId;
        private long uuid;
        private int progress;
        private String title;
        private Long versionCode;
        private String type;
        private String packageName;
        Integer notificationId = nextRequestId();
        private long lastUpdateTime = 0;
        private Notification notification;
        private HttpConnection downloader;
        private File apkFile;
        private int retryCount = 0;
        private String sessionId;

        /**
         * True only when the PREFS_INCREMENTAL_UPDATE string equals "0". It decides whether the
         * installed PackageInfo is captured before downloading, for handleResponse to compare
         * against.
         */
        private final boolean incremental;

        private ApkDownloader(Long dwnId, long uuid, String title, Long versionCode, String type,
                              String packageName) {
            super();
            this.dwnId = dwnId;
            this.uuid = uuid;
            progress = 0;
            this.title = title;

            this.versionCode = versionCode;
            this.type = type;
            this.packageName = packageName;

            String incrementalPref = PrefsHelper.getStringPref(getApplicationContext(),
                    "PREFS_INCREMENTAL_UPDATE");
            incremental = (incrementalPref.equals("0"));
        }

        private int getNotificationId() {
            return notificationId;
        }

        public void cancel() {
            if (downloader != null)
                downloader.cancel();
        }

        private Intent createDownloadIntent() {
            Intent notificationIntent = new Intent(AppDownloadService.this, DownloadListActivity.class);
            notificationIntent.putExtra("PARAM_DWN", new DwnDao().findById(dwnId.longValue()));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return notificationIntent;
        }

        /**
         * Used by both launch paths in this class, so the progress notification is removed when
         * InstallLauncher reports completion.
         */
        private InstallCallback installCallback = new InstallCallback() {

            @Override
            public void onComplete() {
                cancelNotification(getNotificationId());
            }
        };


        private void notifyCancelled() {
            cancelNotification(getNotificationId());
        }

        /**
         * Same attempt, retry and failure handling as ObbDownloader.start(), using apkFile in
         * place of tempFile, with extra messages for the patch failures raised by handleResponse.
         */
        public void start() {
            String msg = "";
            try {
                if (notification == null)
                    notification = buildProgressNotification(title, createDownloadIntent(), getNotificationId(), true);
                sessionId = AccountUtil.getAuthToken();
                download();
                return;
            } catch (CancelledThreadException e) {
                cancelNotification(getNotificationId());
                return;
            } catch (CancelledException e) {
                boolean del = apkFile.delete();
                logger.error("crc check failure, deleting " + apkFile.getName() + " = " + del, e);
                msg = getResources().getString(R.string.file) + " " + GeneralUtil.truncateText(title) + " "
                    + getResources().getString(R.string.failed_crc_check);
            } catch (DownloadException e) {
                logger.error("Download failed with error: " + e.code, e);

                String responseMessage = getDownloadErrorMessage(e, sessionId);
                if (responseMessage != null) {
                    msg = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + " - " + responseMessage;
                } else if (!isRetryableException(e.getCause())) {
                    msg = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + " - "
                            + getString(R.string.failed_connect);

                        retryCount++;
                        if (retryCount <= 3) {
                            int delay = getBackoffDelay(retryCount);

                            updateRetryNotification(
                                    notification,
                                    getNotificationId(),
                                    R.drawable.ic_download_retrying,
                                    progress);

                            try {
                                for (int i = 0; i < delay / 500; i++) {
                                    sendDownloadEvent(InstallStateEvent.EventKind.RETRYING,
                                            progress, uuid, dwnId, type, versionCode, 0L,
                                            null, null);
                                    Thread.sleep(500);
                                    // Here the lookup is by uuid and versionCode, while the OBB
                                    // downloader looks up by uuid and OBB name.
                                    if (BaseDownloadService.findDownloadByUuidVersionObb(uuid, versionCode, null) == null) {
                                        logger.error("retry failed to abort. forcing interrupt");
                                        throw new InterruptedException();
                                    }
                                }
                            } catch (InterruptedException ex) {
                                logger.error("cancelled during retry sleep!");
                                notifyCancelled();
                                return;
                            }

                            updateRetryNotification(
                                    notification,
                                    getNotificationId(),
                                    R.drawable.ic_downloading, null);
                            logger.info("retrying download...");
                            start();
                            return;
                        }
                    } else {
                        msg = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + " - "
                            + getString(R.string.io_error);
                    }


                showNotification(title, msg, R.drawable.ic_download_error,
                    createDownloadIntent(), getNotificationId());
                if (!isInterrupted()) {
                    BaseDownloadService.setDownloadStatus(dwnId, Dwn.DownloadStatus.FAILED);
                    AppService.getInstance().setDownloadError(dwnId, e.code);
                }
                sendDownloadEvent(InstallStateEvent.EventKind.FAILED, -1, uuid, dwnId, type,
                    versionCode, null, null, null);
                return;
            } catch (JHubException e) {
                logger.error("Import failed with error: ", e);
                // Each patch failure from handleResponse gets its own message. For a changed
                // package, an unusable patch or a patch CRC mismatch, the downloaded file is
                // deleted, so the next attempt downloads from byte 0.
                if (e instanceof CodedException) {
                    msg = GeneralUtil.buildInstallErrorMessage(AppDownloadService.this, (CodedException)e, apkFile, title);
                } else if (e instanceof MessageException) {
                    msg = getResources().getString(R.string.error_importing) + " "
                            + GeneralUtil.truncateText(title) + "-"
                            + getResources().getString(R.string.error_package_deleted_changed);
                    apkFile.delete();
                } else if (e instanceof UnsupportedException) {
                    msg = getResources().getString(R.string.error_importing) + " "
                            + GeneralUtil.truncateText(title) + "-"
                            + getResources().getString(R.string.error_patch);
                    apkFile.delete();
                } else if (e instanceof PatchCrcException) {
                    msg = getResources().getString(R.string.error_importing) + " "
                            + GeneralUtil.truncateText(title) + "-"
                            + getResources().getString(R.string.error_crc_patch);
                    apkFile.delete();
                } else if (e.getCause() instanceof IOException)
                    msg = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + "-" + getString(R.string.io_error);
                else
                    msg = getResources().getString(R.string.error_importing) + " " + GeneralUtil.truncateText(title);
            }

            showNotification(title, msg, R.drawable.ic_download_error,
                createDownloadIntent(), getNotificationId());
            // FAILED is stored here without the isInterrupted() check used on the
            // DownloadException path.
            BaseDownloadService.setDownloadStatus(dwnId, Dwn.DownloadStatus.FAILED);
            sendDownloadEvent(InstallStateEvent.EventKind.FAILED, -1, uuid, dwnId, type,
                versionCode, null, null, null);
        }

        /**
         * If this version is already installed, nothing is fetched. If the final APK file already
         * has content, installation is launched directly. Otherwise a ticket is obtained, the APK
         * or patch is downloaded into a temp file, and handleResponse finishes it. Every path
         * except a null ticket ends with DONE status and a DONE event.
         */
        private void download() throws JHubException {
            boolean apkInstalled = AppService.getInstance().isVersionInstalled(packageName,
                    versionCode);
            File finalApk = FileHelper.getApkFile(packageName, String.valueOf(versionCode));
            if (apkInstalled) {
                logger.debug("already installed skipping download.");
            } else {
                if (finalApk.exists() && finalApk.length() > 0) {
                    logger.debug("apk already exists launching install.");
                    updateTitleNotification(notification, getNotificationId(), getString(R.string.app_name));
                    InstallLauncher.launch(AppDownloadService.this, uuid, packageName, finalApk, installCallback);
                } else {
                    updateTextNotification(notification, getNotificationId(), title, null);
                    updateProgressNotification(notification, getNotificationId(), progress, -1, -1, -1);
                    updateTitleNotification(notification, getNotificationId(), getString(R.string.download_prepare));

                    PackageInfo pInfo = null;
                    // Capturing the installed PackageInfo before the download lets handleResponse
                    // compare versionCode afterwards; a package that is not installed leaves pInfo
                    // null.
                    if (incremental) {
                        try {
                            pInfo = getPackageManager().getPackageInfo(packageName,
                                    PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e1) {
                        }
                    }

                    // The temp path depends on package and version, so a partial file left by an
                    // earlier attempt at the same version is found and resumed.
                    apkFile = FileHelper.getTempFile(packageName, String.valueOf(versionCode));

                    Dwn download = AppService.getInstance().getDownload(dwnId);
                    // A Dwn whose status is CANCELLED stops the attempt just as a missing row
                    // does.
                    if (download == null ||
                            download.getStatus() == Dwn.DownloadStatus.CANCELLED) {
                        throw new CancelledThreadException("already cancelled");
                    }

                    String downloadTicket = download.getDownloadTicket();

                    if (downloadTicket == null) {
                        // The boolean passed is true when no partial temp file exists yet.
                        downloadTicket = requestDownloadTicket(dwnId, "app", "apk", uuid,
                            versionCode, packageName, apkFile.length() == 0, sessionId);
                    }

                    // No ticket: return before DONE, leaving the status and events unchanged.
                    if (downloadTicket == null) {
                        return;
                    } else {
                        logger.debug("updated download in database with download ticket. starting download content...");
                        String url = ServerUrls.contentDownloadUrl(downloadTicket, sessionId);

                        // download apk with http headers
                        HttpRequest downloadRequest = new NamedCallback(url, HttpRequest.HttpMethod.GET);

                        try {
                            apkFile = FileHelper.getTempFile(packageName, String.valueOf(versionCode));

                            if (apkFile.length() > 0) {
                                // partial-file
                                downloadRequest.setOutputStream(new ResumableFileOutputStream(apkFile));
                                downloadRequest.setFile(apkFile);
                                // Same rounding as the OBB path; for example, 51300 bytes on disk
                                // give a range start of 51200.
                                long begin = (apkFile.length() / 10240) * 10240;
                                downloadRequest.rangeStart = begin;
                            } else {
                                downloadRequest.setOutputStream(new FileOutputStream(apkFile));
                                downloadRequest.setFile(apkFile);
                            }
                        } catch (IOException e) {
                            throw new JHubException("Unable to make apk file", e);
                        }

                        downloader = new HttpConnection(downloadRequest, this);
                        updateTitleNotification(notification, getNotificationId(), getString(R.string.app_name));
                        // handleResponse runs only after execute() returns without an exception
                        // from onEvent, and reads the headers recorded on the request.
                        downloader.execute();

                        handleResponse(pInfo, downloadRequest.responseHeaders);
                        sendDownloadEvent(InstallStateEvent.EventKind.FETCHED, -1, uuid, dwnId, type,
                            versionCode, null, null, null);
                    }
                }

            }
            setDownloadStatus(dwnId, Dwn.DownloadStatus.DONE);
            sendDownloadEvent(InstallStateEvent.EventKind.DONE, -1, uuid, dwnId, type,
                versionCode, null, null, null);
        }

        /**
         * An application/octet-stream content type means the downloaded file is a patch. It is
         * applied to the installed APK with DiffPatchTool and checked against the apk-crc header.
         * Any other type is a full APK, moved to its final name. Either way the resulting file
         * goes to InstallLauncher.
         */
        private void handleResponse(PackageInfo pInfo, Map<String, String> headers)
            throws JHubException {
            String contentType = headers.get("content-type");
            String crc = headers.get("apk-crc");

            // A missing or empty apk-crc header leaves 0, which the patched file's CRC must then
            // equal.
            Long receivedCrc = 0L;
            if (crc != null && crc.length() > 0)
                receivedCrc = Long.parseLong(crc);

            File finalFile = null;
            try {
                finalFile = FileHelper.getApkFile(packageName, String.valueOf(versionCode));
            } catch (Exception e) {
                throw new AppException("Unable to rename apk to prefered name+version ", e);
            }

            if (contentType.equals("application/octet-stream")) {
                updateTitleNotification(notification, getNotificationId(), getString(R.string.install_patch));
                try {
                    PackageManager packageManager = getPackageManager();
                    PackageInfo mainApk = packageManager
                            .getPackageInfo(packageName, PackageManager.GET_META_DATA);

                    // The patch is applied only against the version captured before the download;
                    // a different installed versionCode throws MessageException.
                    if (mainApk == null || pInfo.versionCode != mainApk.versionCode) {
                        throw new MessageException("package deleted or changed");
                    }

                    File sourceApkFile = new File(mainApk.applicationInfo.sourceDir);

                    // Free space must be at least 1.2 times the installed APK plus the patch. For
                    // example, a 40 MB APK and a 10 MB patch need 60 MB.
                    double spaceForPatch = sourceApkFile.length() + apkFile.length();

                    long requiredSpace = (long) (spaceForPatch * 1.2);

                    long availableSpace = FileHelper.getAvailableSpace(finalFile);

                    logger.info("space for patching: required is " + requiredSpace / 1024 / 1024
                        + "MB, available is  " + availableSpace / 1024 / 1024 + "MB for " + finalFile);

                    if (availableSpace < requiredSpace) {
                        throw new JHubException(new IOException("io exception, probably low space!"));
                    }

                    DiffPatchTool.patch(mainApk.applicationInfo.sourceDir,
                        finalFile.getAbsolutePath(), apkFile.getAbsolutePath());

                    // Output that is missing or under 1024 bytes is treated as a failed patch and
                    // removed.
                    if (!finalFile.exists() || finalFile.length() < 1024) {
                        finalFile.delete();
                        throw new UnsupportedException();
                    }
                    Long crc32ForFile = JHubApp.computeCrc32(finalFile.getAbsolutePath());
                    // A null CRC or a mismatch removes the patched file and throws
                    // PatchCrcException.
                    if (crc32ForFile == null || crc32ForFile.longValue() != receivedCrc.longValue()) {
                        finalFile.delete();
                        throw new PatchCrcException();
                    }

                    // The patch file is no longer needed once the patched APK has passed the CRC
                    // check.
                    apkFile.delete();
                } catch (PackageManager.NameNotFoundException e) {
                    // The package was removed between the download and patching.
                    throw new MessageException("package deleted");
                }
            } else {
                updateTitleNotification(notification, getNotificationId(), getString(R.string.install_prepare));

                // A failed move is wrapped with an IOException cause, so start() shows the I/O
                // message.
                if (GeneralUtil.moveFile(apkFile, finalFile) == false) {
                    logger.error("failed renaming " + apkFile + " to " + finalFile);
                    throw new JHubException("failed renaming " + apkFile + " to " + finalFile,
                            new IOException("failed rename, disk might be full."));
                }
            }

            InstallLauncher.launch(AppDownloadService.this, uuid, packageName, finalFile, installCallback);
        }

        @Override
        public void onEvent(HttpRequest request, DownloadEvent event) {

            if(event.equals(DownloadEvent.CANCELLED)) {
                // cancellation is handled further below
            }else{
                if (!downloadMap.containsKey(dwnId)) {
                    logger.info("download removed is being updated by mistake, dwnid is :" + dwnId + ", is thread interupted::" + Thread.currentThread().isInterrupted());
                    throw new CancelledThreadException("Cancelled by user by http download listener");
                }
            }

            if (event.equals(DownloadEvent.STARTED)) {
                updateFullNotification(notification, getNotificationId(), title, null, progress, -1);
                sendDownloadEvent(
                        InstallStateEvent.EventKind.STARTED, progress, uuid, dwnId, type, versionCode, null, null, null);
            } else if (event.equals(DownloadEvent.PROGRESS)) {

                // Any progress restores the full retry budget for a later failure.
                retryCount = 0;
                // update on a large enough step once the delay has passed, or on completion
                if ((progress != request.percent)
                        && (Math.abs(request.percent - progress) >= BaseDownloadService.maxConcurrent
                                && Math.abs(System.currentTimeMillis() - lastUpdateTime) > DEFAULT_DELAY
                        || request.percent == 100)
                        ) {
                    // Because && binds tighter than ||, an update needs a changed percent and
                    // either a large enough step after the delay or 100 percent. So a repeated 100
                    // after progress is already 100 is not sent again.
                    updateProgressNotification(notification, getNotificationId(), request.percent, request.speed,
                            request.downloaded, request.contentLength);
                    sendDownloadEvent(
                            InstallStateEvent.EventKind.UPDATED, request.percent, uuid, dwnId, type, versionCode, request.speed,
                            request.downloaded, request.contentLength);
                    progress = request.percent;
                    lastUpdateTime = System.currentTimeMillis();
                }
            } else if (event.equals(DownloadEvent.COMPLETED)) {
                // COMPLETED forces the notification to 100 even if the last throttled PROGRESS
                // update was skipped.
                updateProgressNotification(notification, getNotificationId(), 100, -1, request.downloaded, request.contentLength);
            } else if (event.equals(DownloadEvent.ERROR)) {
                String response = "";
                try {
                    response = URLDecoder.decode(request.error, "utf-8");
                } catch (Exception e2) {
                }
                throw new DownloadException(request.responseCode, request.responseMessage, response);
            } else if (event.equals(DownloadEvent.CRC_ERROR)) {
                throw new CancelledException();
            } else if (event.equals(DownloadEvent.CANCELLED)) {
                throw new CancelledThreadException("Cancelled by user by http download listener");
            }
        }
    }

    /**
     * Shared by both downloaders and both commands.
     */
    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("AppDownloadService");

    @Override
    public ServiceTask createDownloadTask(Intent intent, int startId) {
        // An obbData extra that is present and non-null selects an OBB download; anything else,
        // including obbData mapped to null, starts an APK download.
        if(!( intent.hasExtra("obbData") && intent.getExtras().get("obbData") != null)) { //Apk Download
            return new ApkDownloadCommand(intent, startId);
        } else { // Obb Download
            return new ObbDownloadCommand(intent, startId);
        }
    }

    /**
     * Returning null means clients can start this service but cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
