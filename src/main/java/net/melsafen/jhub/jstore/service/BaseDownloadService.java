/*
 * Runs content downloads in an Android service and keeps a static map from download database id to
 * its running task, its Future and its model. onStartCommand reads the intent and submits a
 * subclass-built task to a single-thread executor, so downloads run one at a time. It then
 * registers the entry and broadcasts a STARTED event. Tasks report back through setDownloadStatus,
 * setDownloadProgress and sendDownloadEvent. These write the database, update the map and send a
 * broadcast. A terminal status removes the entry, which frees its content category for
 * canStartDownload. The notification helpers use the manager set in onCreate and do nothing once
 * the worker thread is interrupted.
 */
package net.melsafen.jhub.jstore.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpRetryException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.http.DownloadException;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.json.SonKey;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.NotificationUtil;

public abstract class BaseDownloadService extends Service {
    public static int maxConcurrent = 1;
    /**
     * Because the pool has one thread, a submitted download waits until the one before it has
     * finished or been cancelled.
     */
    protected ExecutorService executor = Executors.newFixedThreadPool(1);
    public static int DEFAULT_DELAY = 1000;
    /**
     * The map is static, so every instance of the service and every static helper shares the same
     * entries. Compound updates are made while holding the map's own monitor.
     */
    protected static Map<Long, DownloadEntry> downloadMap = new ConcurrentHashMap<>();
    private static TagLogger log = LoggerFactory.getInstance().getLogger("BaseService");
    /**
     * The counter starts at 1073741823, so the first call to nextRequestId returns 1073741824.
     */
    static int requestIdCounter = 1024 * 1024 * 1024 - 1;

    // Maps a server error code to a user-facing message; null for unknown codes.
    public static String getDownloadErrorMessage(DownloadException downloadException, String downloadCategory) {
        // Codes not listed here fall through and return null, so callers must supply their own
        // fallback text.
        switch (downloadException.code) {
            case 100:
                return getAppContext().getString(R.string.failed_download_no_login);
            case 120:
                return getAppContext().getString(R.string.failed_download_no_resource);
            case 110:
                return getAppContext().getString(R.string.failed_download_no_derik);
            case 124:
                return getAppContext().getString(R.string.failed_download_invalid_certificate);
            case 125:
                return getAppContext().getString(R.string.failed_download_not_paid);
            case 500:
                return getAppContext().getString(R.string.failed_download_server_fault);
            case 404:
                return getAppContext().getString(R.string.failed_download_404);
            case 401:
                return getAppContext().getString(R.string.failed_download_401);
            case 103: {
                // Code 103 prefers the server's own message. If that message is null or only
                // whitespace, the localized blocked text is used instead. The user is signed out
                // before the message is returned.
                String message = downloadException.message;

                if (message == null || message.trim().length() == 0) {
                    message = getAppContext().getString(R.string.youre_blocked);
                }
                AccountUtil.signOutThenRequest(getAppContext(), null, downloadCategory);
                return message;
            }
        }
        return null;
    }

    private static Context getAppContext() {
        return JHubApp.me;
    }

    /**
     * The millis argument only becomes the lock's tag. acquire() takes no timeout here, so the
     * lock stays held until the caller releases it.
     */
    public static PowerManager.WakeLock acquireWakeLock(int millis) {
        PowerManager pm = (PowerManager) JHubApp.me.getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, String.valueOf(millis));
        wl.acquire();
        return wl;
    }

    /**
     * Returns 30000 ms for t == 1 and 60000 ms for t == 2. Any other value, including 0 or a
     * negative number, gets 180000 ms.
     */
    public static int getBackoffDelay(int t) {
        return t == 1 ? 30 * 1000 : t == 2 ? 60 * 1000 : 3 * 60 * 1000;
    }

    public static SonKey requestDrmKey(String url, String uuid, long licenseId) {
        SonKey sonKey = ApiService.getInstance().getLicenseKey(url, uuid, licenseId);
        // A missing key is the only failure signal checked. The server's error code is narrowed
        // from long to int and carried in the DownloadException, where getDownloadErrorMessage can
        // map it to text.
        if (sonKey.getKeyBase64() == null) {
            log.error("could not get download drm #" + sonKey.getErrorCode());
            throw new DownloadException((int) (long) sonKey.getErrorCode());
        } else {
            return sonKey;
        }
    }

    /**
     * Passing null version and null obb name matches the first entry with this uuid that has no
     * obb name, whatever its version code.
     */
    public static synchronized Dwn findDownloadByUuid(long uuid) {
        return findDownloadByUuidVersionObb(uuid, null, null);
    }

    /**
     * A null version argument, or an entry without a version code, counts as a match. The first
     * entry in the map's iteration order wins.
     */
    public static synchronized Dwn findDownloadByUuidAndVersion(long uuid, Long version) {
        synchronized (downloadMap) {
            for (Long key : downloadMap.keySet()) {
                DownloadEntry downloadEntry = downloadMap.get(key);
                if (downloadEntry.download.getUuid() == uuid && (version == null || downloadEntry.download.getVersionCode() == null || downloadEntry.download.getVersionCode().equals(version)))
                    return downloadEntry.download;
            }

            return null;
        }
    }

    public static synchronized Dwn findDownloadByUuidVersionObb(long uuid, Long version, String obbName) {
        synchronized (downloadMap) {
            for (Long key : downloadMap.keySet()) {
                DownloadEntry downloadEntry = downloadMap.get(key);
                if (downloadEntry.download.getUuid() == uuid && (version == null || downloadEntry.download.getVersionCode() == null || downloadEntry.download.getVersionCode().equals(version))) {
                    // The obb name must match exactly: null matches only null, and a non-null name
                    // matches only an equal name.
                    if (obbName == null && downloadEntry.download.getObbName() == null) {
                        return downloadEntry.download;

                    } else if (obbName != null && obbName.equals(downloadEntry.download.getObbName())) {
                        return downloadEntry.download;
                    }
                }

            }

            return null;
        }
    }

    public static Map<Long, DownloadEntry> getDownloadMap() {
        return downloadMap;
    }

    /**
     * Holding the task next to its Future lets cancelDownload reach ServiceTask.cancel as well as
     * interrupt the thread.
     */
    public class DownloadEntry {
        public Dwn download;
        public Future<?> future;

        private Runnable task;

        DownloadEntry(Future<?> future, Dwn download) {
            this.future = future;
            this.download = download;
        }

        public Runnable getTask() {
            return task;
        }

        public void setTask(Runnable task) {
            this.task = task;
        }
    }

    // Request ids cycle within the upper half of the positive int range.
    public static synchronized int nextRequestId() {
        ++requestIdCounter;
        // Worked example: with the counter at 2147483644, the increment gives 2147483645. That is
        // above the limit, so the counter resets and the call returns 1073741823.
        if (requestIdCounter > 0x7fffffff - 3)
            requestIdCounter = 1024 * 1024 * 1024 - 1;

        return requestIdCounter;
    }

    /**
     * Subclasses build the Runnable that does the actual download for one start request.
     * onStartCommand submits it and stores it in the map.
     */
    public abstract ServiceTask createDownloadTask(Intent intent, int startId);

    public static void setDownloadStatus(long downloaditemid, Dwn.DownloadStatus status) {
        synchronized (downloadMap) {
            // The database is written before the map is checked, so the persisted status changes
            // even when no entry is in memory.
            AppService.getInstance().setDownloadStatus(downloaditemid, status);
            DownloadEntry entry = downloadMap.get(downloaditemid);
            if (entry != null) {
                entry.download.setStatus(status);
                // FAILED, CANCELLED and DONE are terminal. Removing the entry lets
                // canStartDownload accept another download of the same category, and lets
                // onStartCommand accept the same uuid again.
                if (status.equals(Dwn.DownloadStatus.FAILED) || status.equals(Dwn.DownloadStatus.CANCELLED) ||
                        status.equals(Dwn.DownloadStatus.DONE)) {
                    downloadMap.remove(downloaditemid);
                }
            } else {
                log.info("Changed status in database but nothing in download service map to change status!");
            }

            return;
        }
    }

    /**
     * A progress update for an id that is not in the map is dropped silently.
     */
    public static synchronized void setDownloadProgress(Long downloaditemid, int progress) {
        synchronized (downloadMap) {
            DownloadEntry entry = downloadMap.get(downloaditemid);
            if (entry != null) {
                entry.download.setProgress(progress);
            }
        }
    }

    protected static synchronized void sendDownloadEvent(InstallStateEvent.EventKind event, Integer progress,
                                                         Long downloaditemuuid, Long downloaditemid, String type, Long vcode, Long speed, Long cur, Long total) {
        final InstallStateEvent myEvent = new InstallStateEvent();
        myEvent.setEvent(event);
        myEvent.setProgress(progress);
        myEvent.setKbps(speed);
        myEvent.setCur(cur);
        myEvent.setTotal(total);

        // Only UPDATED events store their progress in the map. They also broadcast without the
        // type, so receivers see a null type on every progress tick.
        if (event.equals(InstallStateEvent.EventKind.UPDATED)) {

            setDownloadProgress(downloaditemid, progress);
            broadcastDownloadEvent(myEvent, downloaditemuuid, downloaditemid, null, vcode);
        } else {
            broadcastDownloadEvent(myEvent, downloaditemuuid, downloaditemid, type, vcode);
        }
    }

    protected static void broadcastDownloadEvent(InstallStateEvent myEvent, Long downloaditemuuid,
                                                 Long downloaditemid, String type, Long vcode) {
        Bundle extras = new Bundle();
        // The ids go out as strings. String.valueOf turns a null Long into the text "null". The
        // version code key is left out entirely when vcode is null.
        extras.putString("BROADCAST_PARAM_DOWNLOAD_UUID", String.valueOf(downloaditemuuid));
        if (vcode != null)
            extras.putString("BROADCAST_PARAM_DOWNLOAD_VERSION_CODE", String.valueOf(vcode));
        extras.putString("BROADCAST_PARAM_DOWNLOAD_DB_ID", String.valueOf(downloaditemid));
        extras.putSerializable("BROADCAST_PARAM_DOWNLOAD_EVENT", myEvent);
        extras.putString("BROADCAST_PARAM_DOWNLOAD_TYPE", type);

        BroadcastHandler.sendBroadcastWithExtras("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED", extras);
    }

    /**
     * Status is set to CANCELLED on the entry before the future is cancelled, so the running task
     * can see it. cancel(true) interrupts the worker thread, which makes every isInterrupted
     * check return true and turns the notification updates into no-ops. The result is false when
     * the task has already finished or was already cancelled.
     */
    public static synchronized boolean cancelDownload(long downloaditemuuid, long downloaditemid, boolean sendAlso) {
        boolean result = false;
        DownloadEntry entry = downloadMap.get(downloaditemid);
        if (entry != null) {
            // setDownloadStatus below removes the entry because CANCELLED is terminal. The entry
            // was read first, so the task and the type used after that point still come from the
            // removed entry.
            entry.download.setStatus(Dwn.DownloadStatus.CANCELLED);
            result = entry.future.cancel(true);
            setDownloadStatus(downloaditemid, Dwn.DownloadStatus.CANCELLED);
            Runnable task = entry.getTask();
            if (task instanceof ServiceTask)
                ((ServiceTask) task).cancel();

            if (sendAlso) {
                // A progress of -1 marks the cancel event as carrying no percentage.
                sendDownloadEvent(InstallStateEvent.EventKind.CANCELED,
                        -1, downloaditemuuid, downloaditemid, entry.download.getType(), null, null, null, null);
            }
            log.info("removed uuid from download q:" + downloaditemuuid + " cancelled executor thread: " + result);
        } else {
            log.error("failed removing uuid from download q:" + downloaditemuuid);
        }
        return result;
    }

    /**
     * Only one download per content category is allowed at a time. For example, with a book in the
     * map, another book type returns false, while an app type returns true unless an app is also
     * running.
     */
    public static boolean canStartDownload(String type) {
        for (Long downloaditemid : downloadMap.keySet()) {
            DownloadEntry entry = downloadMap.get(downloaditemid);
            if (entry == null)
                continue;
            String downentrytype = entry.download.getType();
            if (ContentCatalog.isBookType(downentrytype) && ContentCatalog.isBookType(type))
                return false;
            if (ContentCatalog.isAppType(downentrytype) && ContentCatalog.isAppType(type))
                return false;
            if (ContentCatalog.isMusicType(downentrytype) && ContentCatalog.isMusicType(type))
                return false;
            if (ContentCatalog.isMovieType(downentrytype) && ContentCatalog.isMovieType(type))
                return false;
        }

        return true;
    }

    public String requestDownloadTicket(long downloaditemuuid, String downloaditemcontenttype,
                                        String downloaditemsaleobbtype, long downloaditemid, Long certificate,
                                        String packageName, Boolean requestpapsood, String authToken) {
        JhubApi api = ApiService.getInstance();

        SonDownload status = api.getDownloadInfo(authToken, downloaditemcontenttype, downloaditemsaleobbtype,
                downloaditemid, certificate,
                AppService.getInstance().getSignatureHash(packageName, certificate),
                AppService.getInstance().getInstalledVersion(packageName, certificate),
                AppService.getInstance().getInstalledChecksum(packageName, certificate),
                null, requestpapsood);
        // A null ticket means the server refused the request. Its error code is thrown the same
        // way as in requestDrmKey.
        if (status.getDownloadTicket() == null) {
            log.error("Could not get ticket #" + status.getErrorCode());
            throw new DownloadException((int) (long) status.getErrorCode());
        }
        Dwn download = AppService.getInstance().getDownload(downloaditemuuid);
        // The ticket is only attached while the local record is still INITTING. Attaching it moves
        // the record to PROGRESS and saves it. If the record is missing or in any other state, the
        // method returns null and does not throw, and the caller must treat that as an abandoned
        // download.
        if (download != null && download.getStatus() == Dwn.DownloadStatus.INITTING) {
            download.setDownloadTicket(status.getDownloadTicket());
            download.setStatus(Dwn.DownloadStatus.PROGRESS);
            AppService.getInstance().updateDownload(download);
        } else {
            log.error("Got ticket but no download item to assign to. Cancelled or removed already. returning.");
            return null;
        }
        return status.getDownloadTicket();
    }

    /**
     * Set in onCreate, and used by every notification helper below.
     */
    private NotificationManager m;

    protected void cancelNotification(int myid) {
        m.cancel(myid);
        // Passing true to stopForeground also removes the foreground notification.
        stopForeground(true);
    }

    protected void updateProgressNotification(Notification wallpaperNotification, int myid, int progress,
                                              long speed, long cursize, long totalsize) {
        if (isInterrupted())
            return;
        // The bar is always determinate with a maximum of 100, so progress is expected as a
        // percentage from 0 to 100.
        wallpaperNotification.contentView.setProgressBar(R.id.progressBar, 100, progress, false);

        String textProgress = "";
        // A value of -1 for cursize, speed or totalsize means unknown, and that part of the text
        // is left out. For example, speed 204800 shows as " (200 KB/s)". Integer division means
        // anything under 1024 bytes per second shows as 0.
        if (cursize != -1) {
            textProgress += GeneralUtil.formatSizeEnglish(cursize, true);
        }
        if (speed != -1) {
            textProgress += " (" + (speed / 1024) + " KB/s)";
        }
        wallpaperNotification.contentView.setTextViewText(R.id.textProgress, DeviceUtils.toPersianDigits(textProgress));

        String download_size = "";
        if (totalsize != -1) {
            download_size = "" + GeneralUtil.formatSizeEnglish(totalsize, true);
        }
        wallpaperNotification.contentView.setTextViewText(R.id.download_size, DeviceUtils.toPersianDigits(download_size));

        m.notify(myid, wallpaperNotification);
    }

    protected void updateRetryNotification(Notification wallpaperNotification, int myid, int resid, Integer percent) {
        if (isInterrupted())
            return;
        wallpaperNotification.contentView.setImageViewResource(R.id.downloadImage, resid);
        if (percent != null) {
            // The speed is shown as 0 KB/s while a retry is pending. The title switches to the
            // retrying text, and the icon is replaced by resid.
            String textProgress = percent + "% (0 KB/s)";
            wallpaperNotification.contentView.setTextViewText(R.id.textProgress, DeviceUtils.toPersianDigits(textProgress));
        }
        wallpaperNotification.contentView.setTextViewText(R.id.downloadTitle, getString(R.string.retrying_download));
        m.notify(myid, wallpaperNotification);
    }

    protected void updateTitleNotification(Notification wallpaperNotification, int myid, String title) {
        if (isInterrupted())
            return;
        wallpaperNotification.contentView.setTextViewText(R.id.downloadTitle, title);
        // Changing the title clears the number and progress fields, so stale counters from an
        // earlier phase do not stay visible.
        wallpaperNotification.contentView.setTextViewText(R.id.download_number, "");
        wallpaperNotification.contentView.setTextViewText(R.id.textProgress, "");
        m.notify(myid, wallpaperNotification);
    }

    protected void updateTextNotification(Notification wallpaperNotification, int myid, String text,
                                          String number) {
        if (isInterrupted())
            return;
        wallpaperNotification.contentView.setTextViewText(R.id.downloadText, text);
        if (number != null) {
            wallpaperNotification.contentView.setTextViewText(R.id.download_number, DeviceUtils.toPersianDigits(number) + " - ");
        }
        m.notify(myid, wallpaperNotification);
    }

    protected void updateFullNotification(Notification wallpaperNotification, int myid, String text,
                                          String number, int progress, long speed) {
        if (isInterrupted())
            return;
        wallpaperNotification.contentView.setTextViewText(R.id.downloadText, text);
        if (number != null) {
            wallpaperNotification.contentView.setTextViewText(R.id.download_number, DeviceUtils.toPersianDigits(number) + " - ");
        }
        String textProgress = "";
        if (speed != -1) {
            // Unlike updateProgressNotification, the current size is not shown here, and the text
            // is blank when speed is -1.
            textProgress = " (" + (speed / 1024) + " KB/s)";
        }
        wallpaperNotification.contentView.setTextViewText(R.id.textProgress, DeviceUtils.toPersianDigits(textProgress));

        wallpaperNotification.contentView.setProgressBar(R.id.progressBar, 100, progress, false);
        m.notify(myid, wallpaperNotification);
    }

    protected Notification buildProgressNotification(String text, Intent resultIntent, int myid, boolean hideSize) {
        // Returns null once the worker is interrupted, so callers must check the result before
        // passing it to the update methods.
        if (isInterrupted())
            return null;
        RemoteViews mContentView = new RemoteViews(getPackageName(), R.layout.notification_progressbar);
        // The request code myid, together with FLAG_CANCEL_CURRENT, replaces any earlier pending
        // intent for the same notification id, so a tap opens the latest resultIntent.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, myid, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The bar starts indeterminate until the first progress update sets a real value.
        mContentView.setProgressBar(R.id.progressBar, 100, 0, true);
        mContentView.setTextViewText(R.id.downloadText, text);
        mContentView.setTextViewText(R.id.download_number, "");
        mContentView.setTextViewText(R.id.download_size, "");

        if (hideSize) {
            mContentView.setViewVisibility(R.id.download_number, View.GONE);
        }
        Notification wallpaperNotification = new NotificationCompat.Builder(getApplicationContext(), "notification_channel")
                .setContent(mContentView).setContentIntent(resultPendingIntent).setTicker(text)
                .setWhen(System.currentTimeMillis()).setOnlyAlertOnce(true).setSmallIcon(R.drawable.progress_indeterminate_download)
                .setAutoCancel(false).setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).build();
        // Putting the service in the foreground ties it to this notification, which is marked
        // ongoing and cannot be swiped away while the download runs.
        startForeground(myid, wallpaperNotification);

        return wallpaperNotification;
    }

    protected void showNotification(String text, String title, int resid, Intent resultIntent, int myid) {
        showNotificationWithBitmap(text, title, resid, null, resultIntent, myid);
    }

    protected void showNotificationWithBitmap(String text, String title, int resid, Bitmap iconmap,
                                              Intent resultIntent, int myid) {

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, myid, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "notification_channel")
                .setContentTitle(getResources().getString(R.string.parshub))
                .setContentIntent(resultPendingIntent).setTicker(text)
                .setWhen(System.currentTimeMillis()).setOnlyAlertOnce(true).setSmallIcon(resid)
                .setAutoCancel(true).setContentText(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title)).setOngoing(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(this, R.color.global_first_color));


        if (iconmap != null) {
            notificationBuilder.setLargeIcon(iconmap);
        }

        Notification wallpaperNotification = notificationBuilder.build();

        // The progress notification with the same id is cancelled and the service leaves the
        // foreground first. The final notification is then posted as a normal one that the user
        // can dismiss, and it auto-cancels on tap.
        m.cancel(myid);
        stopForeground(true);
        m.notify(myid, wallpaperNotification);
    }

    protected boolean isInterrupted() {
        // This is true after cancelDownload calls future.cancel(true) on the worker running the
        // task.
        return Thread.currentThread().isInterrupted();
    }

    public static boolean isRetryableException(Throwable e) {
        // Only plain IOExceptions are retried. The excluded subclasses cover interruption and
        // timeouts (SocketTimeoutException extends InterruptedIOException), DNS failure, socket
        // errors and protocol errors. For example, an EOFException returns true, a
        // SocketTimeoutException returns false, and null returns false.
        return ((e instanceof IOException) && !(e instanceof InterruptedIOException) &&
                !(e instanceof HttpRetryException) &&
                !(e instanceof UnknownHostException) &&
                !(e instanceof SocketException) &&
                !(e instanceof ProtocolException)
        );

    }

    @Override
    public void onCreate() {
        super.onCreate();

        m = NotificationUtil.notificationManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can redeliver a null intent. Such a start, or one without a uuid extra,
        // only stops this start id.
        if (intent == null || !intent.hasExtra("uuid")) {
            stopSelfResult(startId);
            return START_STICKY;
        }

        Long downloaditemuuid = intent.getExtras().getLong("uuid");

        DownloadEntry downloadEntry = null;
        // If any entry already has this uuid, the new start is dropped so the same item is never
        // downloaded twice at once.
        for (Long downloaditemid : downloadMap.keySet()) {
            downloadEntry = downloadMap.get(downloaditemid);
            if (downloadEntry != null && downloadEntry.download != null && downloadEntry.download.getUuid().equals(downloaditemuuid)) {
                stopSelfResult(startId);
                return START_STICKY;
            }
        }

        long downloaditemid = intent.getExtras().getLong("dwnId");
        Dwn myDownload = AppService.getInstance().getDownload(downloaditemid);

        // A record that is already cancelled or missing is ignored. This branch does not call
        // stopSelfResult for the start id.
        if (myDownload == null || myDownload.getStatus() == Dwn.DownloadStatus.CANCELLED) {
            log.error("Invalid download id or already cancelled before starting download service. ignored.");
            return START_STICKY;
        }

        Runnable downloadtask = createDownloadTask(intent, startId);
        // A second start for an id that is already registered returns before anything is submitted
        // to the executor.
        if (downloadMap.get(downloaditemid) != null)
            return START_STICKY;

        // Submitting and registering under the map's lock means a status change made from the new
        // task, which also locks the map, waits until the entry is in the map.
        synchronized (downloadMap) {
            final Future<?> future = executor.submit(downloadtask);

            downloadEntry = new DownloadEntry(future, myDownload);
            downloadEntry.setTask(downloadtask);
            downloadMap.put(downloaditemid, downloadEntry);
        }

        // The event type comes from the intent's "type" extra, while the ids and version code come
        // from the loaded record.
        sendDownloadEvent(InstallStateEvent.EventKind.STARTED, -1,
                downloadEntry.download.getUuid(), downloadEntry.download.getId(),
                intent.getStringExtra("type"),
                downloadEntry.download.getVersionCode(), null, null, null);

        DownloadScheduleReceiver.getInstance().scheduleStopCheck(myDownload);

        // START_REDELIVER_INTENT asks the system to deliver this intent again if the process is
        // killed before the start is finished.
        return START_REDELIVER_INTENT;
    }

}
