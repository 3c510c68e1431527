/*
 * Receives push messages as intents, copies the extras it recognises into a SonGcmData, and routes
 * the message by its action value. PUSH and INST are run after an optional random delay on a
 * background thread. That thread either opens content that is already downloaded, or asks the
 * server for content details and then installs, queues a download or launches an app. Six other
 * actions become a notification that opens PushedViewActivity. createInstallIntent builds an
 * intent in the same extra format that targets this service directly. Each early return and the
 * normal end of onHandleIntent call GcmBroadcastReceiver.completeWakefulIntent.
 */
package net.melsafen.jhub.service;


import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import android.accounts.Account;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.melsafen.http.ApiRequest;
import net.melsafen.http.RequestListener;
import net.melsafen.http.RequestTask;
import net.melsafen.http.ResultStatus;
import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.RequestHeaders;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.json.ParseUtil;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.activity.PushedViewActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;
import net.melsafen.jhub.jstore.service.ApiUrls;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.jstore.service.DownloadStore;
import net.melsafen.jhub.receiver.GcmBroadcastReceiver;
import net.melsafen.jhub.util.AuthUtil;
import net.melsafen.jhub.util.ContentLauncher;
import net.melsafen.jhub.util.JHubRequest;

public class GcmIntentService extends IntentService {

    /**
     * Shared by the service and by its anonymous callbacks and threads, and tagged with the simple
     * class name.
     */
    static TagLogger logger = LoggerFactory.getInstance().getLogger(GcmIntentService.class.getSimpleName());

    public GcmIntentService() {
        // IntentService uses this string to name the worker thread that runs onHandleIntent for
        // one queued intent at a time.
        super("GcmIntentService");
    }

    /**
     * Builds an explicit intent in the extra format that onHandleIntent parses, with the app's own
     * uuid and name and ctype APP, so the app's own entry can be sent through the same details and
     * install path as a push.
     */
    public static Intent createInstallIntent(Context context) {
        Intent intent = new Intent();
        intent.putExtra("action", "INST");
        // Sent as a string because getLongExtra also parses strings, so "0" becomes a delay of 0
        // and handleData skips the random wait.
        intent.putExtra("delay", "0");
        intent.putExtra("uuid", String.valueOf(JHubApp.getAppUuid()));
        intent.putExtra("ctype", "APP");
        intent.putExtra("product", JHubApp.me.getString(R.string.parsehub));
        // The value "gcm" matches GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE, and onHandleIntent
        // lets this extra override the detected type, so a locally built intent reaches the
        // regular-message branch.
        intent.putExtra("message_type", "gcm");

        return intent.setComponent(new ComponentName(context
                .getPackageName(), GcmIntentService.class.getName()));
    }


    /**
     * getLaunchIntentForPackage returns null when the package has no launchable activity. In that
     * case nothing starts and no sound plays. NEW_TASK is needed because the context is not an
     * activity.
     */
    private void launchApp(Context context, SonContent sonContent) {
        Intent intent = context
                .getPackageManager().getLaunchIntentForPackage(
                        sonContent.getPackageName());
        if (intent != null) {
            playNotificationSound();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void installOrDownload(Context context, SonContent sonContent, String dispatch, String ctype) {

        // A stored file is reused only if it exists and its length equals the size the server
        // reported. For example, a 524288-byte partial file for content of size 1048576 goes to
        // the download branch.
        File file = ApkFiles.getApkFile(sonContent.getPackageName(), sonContent.getVersionName(),
                String.valueOf(sonContent.getVersionCode()), dispatch);
        if (file.exists() && file.length() == sonContent.getSize()) {
            Intent intentInstall = new Intent(Intent.ACTION_VIEW);
            intentInstall.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentInstall);
            playNotificationSound();
        } else {
            // The record is filled from the server content and the dispatch name, then marked
            // QUEUED, and DownloadManager takes over from there.
            Dwn dwn = new Dwn();
            dwn.setDispatch(dispatch);
            dwn.setPackageName(sonContent.getPackageName());
            dwn.setTitle(sonContent.getTitle());
            dwn.setType(ctype);
            dwn.setUuid(sonContent.getUuid());
            dwn.setVersionCode(sonContent.getVersionCode());
            dwn.setVersionName(sonContent.getVersionName());
            dwn.setStatus(DownloadStatus.QUEUED);

            DownloadManager.getInstance().enqueue(context, dwn);

            playNotificationSound();
        }

    }

    private void reportGcmError(String message) {
    }

    /**
     * The PushedViewActivity intent is built for every action but is used only on the notification
     * branch.
     */
    private void handleData(final Context context, final SonGcmData sonGcmData) {

        Intent i = new Intent(context, PushedViewActivity.class);
        // A unique action keeps each intent distinct under Intent.filterEquals, which ignores
        // extras. Without it, FLAG_UPDATE_CURRENT could rewrite the extras of an earlier pending
        // intent with the same request code.
        i.setAction(String.valueOf(System.currentTimeMillis()));

        i.putExtra("PARAM_MESSAGE", sonGcmData);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String action = sonGcmData.getAction();
        // action is non-null here because onHandleIntent returns early on a null or blank action.
        if (action.equals("PUSH") || action.equals("INST")) {
            Integer delay = sonGcmData.getDelay();
            if (delay == null)
                delay = 0;
            final Long uuid = sonGcmData.getUuid();
            final String ctype = sonGcmData.getCtype();
            final String product = sonGcmData.getProduct();
            ScheduledExecutorService worker =
                    Executors.newSingleThreadScheduledExecutor();
            int delayInSeconds = 0;
            // delay is an upper bound in seconds. nextInt(delay) picks from 0 to delay-1, so a
            // delay of 60 waits between 0 and 59 seconds. Zero or negative values run at once.
            if(delay > 0){
                delayInSeconds = new Random(System.currentTimeMillis()).nextInt(delay);
            }
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    processInBackground(action, uuid, product, ctype);
                }
            },delayInSeconds, TimeUnit.SECONDS);
            // By default, shutdown still lets an already scheduled delayed task run, and the
            // thread then ends.
            worker.shutdown();
        }else
        if (action.equals("PROP") || action.equals("SURF") || action.equals("CATG") || action.equals("COLL")
                || action.equals("MESG") || action.equals("SRCH")) {
            // Any action outside these six, PUSH and INST is silently dropped.
            showNotification(i, sonGcmData);
        }

    }

    /**
     * Static and built on JHubApp.me rather than the service, so it needs no running service
     * instance.
     */
    public static void showNotification(Intent i, SonGcmData sonGcmData) {
        Context context = JHubApp.me;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_sms);

        remoteView.setTextViewText(R.id.textSenderNumber, context.getString(R.string.parsehub));
        remoteView.setViewVisibility(R.id.textSenderName, View.GONE);



        String message = context.getString(R.string.featured_proposal_from_parshub);
        // Only non-blank text replaces the default message. It also hides the title row, so the
        // custom text shows alone.
        if(sonGcmData.getNotificationMessage()!=null && sonGcmData.getNotificationMessage().trim().length()>0){
            remoteView.setViewVisibility(R.id.linTitle, View.GONE);
            message = sonGcmData.getNotificationMessage();
        }
        remoteView.setTextViewText(R.id.textMsg, message);

        // A random request code and a random notification id make each push post a separate
        // notification with its own pending intent, instead of replacing an earlier one.
        Random random = new Random(System.currentTimeMillis());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, random.nextInt(), i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        // Before Honeycomb the notification fields are set directly. Later versions use
        // NotificationCompat.Builder with the same view, intent, icon and auto-cancel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            notification = new Notification(net.melsafen.jhub.R.drawable.ic_app_notification_sticker, context.getString(R.string.parsehub), System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (sonGcmData.getBell() != null && sonGcmData.getBell())
                notification.defaults |= Notification.DEFAULT_SOUND;
            notification.contentView = remoteView;
            notification.contentIntent = pendingIntent;
        } else {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContent(remoteView)
                    .setContentIntent(pendingIntent)
                    .setTicker(context.getString(R.string.parsehub))
                    .setWhen(System.currentTimeMillis())
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(net.melsafen.jhub.R.drawable.ic_app_notification_sticker)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(false);
            // A null bell is treated as false, so sound is only added when the extra was
            // explicitly true.
            if (sonGcmData.getBell() != null && sonGcmData.getBell())
                builder.setDefaults(Notification.DEFAULT_SOUND);

            notification = builder.build();

        }

        nm.notify(random.nextInt(), notification);

    }

    /**
     * Runs on a new thread, and anything thrown, including a null ctype, is only logged. APP and
     * GAME always go to the server details request. For other types the request is made only when
     * the item is not yet downloaded. A downloaded item opens only for PUSH, and INST then does
     * nothing.
     */
    private void processInBackground(final String action, final Long uuid, final String product, final String ctype) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String ticket = AuthUtil.getTicket();
                    if(ctype.equals("APP") || ctype.equals("GAME")) {
                        startDownloadDetails(action, product, ctype, uuid, ticket);
                    } else if (DownloadStore.getInstance().isDownloaded(uuid, ctype)) {
                        if (action.equals("PUSH")) {
                            playNotificationSound();

                            if (ContentCatalog.isBookType(ctype)) {
                                ContentLauncher.openReader(JHubApp.me, uuid, true);
                            } else if (ContentCatalog.isAudioType(ctype)) {
                                startActivity(ContentLauncher.createPlayerIntent(JHubApp.me, ctype, true));
                            } else if (ContentCatalog.isVideoType(ctype)) {
                                ContentLauncher.openViewer(JHubApp.me, uuid, true);
                            }
                        }

                    } else {
                        startDownloadDetails(action, product, ctype, uuid, ticket);

                    }
                } catch (Throwable e) {
                    logger.info("processPushed failed", e);
                }
            }
        }).start();
    }

    /**
     * Builds a details request for the ctype's URL with uuid, type, the shared headers and the
     * value from AuthUtil.getTicket() when it is non-null. RequestTask reports back through
     * onResult. Errors while building the request are only logged.
     */
    final void startDownloadDetails(final String action, final String product, final String ctype, final Long uuid, final String ticket) {
        try {
            ApiRequest jhobinRequest = new JHubRequest(ApiUrls.getDetailsUrl(ctype));
            jhobinRequest.addParam("uuid", String.valueOf(uuid));

            if (ticket != null) {
                jhobinRequest.addParam("ticket", ticket);
            }
            jhobinRequest.headers.putAll(RequestHeaders.getHeaders());
            jhobinRequest.addParam("type", ctype);

            RequestTask requestTask = new RequestTask(jhobinRequest, new RequestListener() {
                @Override
                public void onResult(ApiRequest apiRequest, ResultStatus status) {
                    if (status.equals(ResultStatus.SUCCESS)) {


                        // A null parse result means the server returned no usable content, and it
                        // is reported as an invalid uuid.
                        SonContent sonContent = ParseUtil.parseToSonContent(apiRequest.getResponse());


                        if (sonContent != null) {
                            // Levels 1 and 2 are handled the same way. Any level other than 0, 1
                            // or 2 matches no case and does nothing.
                            switch (sonContent.getCompatibilityLevel()) {
                                // level 0: the content cannot run on this device
                                case 0:
                                    String msg = ThemedActivityHelper.getCategoryTitle(getAppContext(),ctype) + " " + product + " " + getAppContext().getString(R.string._is_incompatible_with_your_devive);
                                    JHubApp.me.showMessage(null, msg);
                                    break;


                                case 1:
                                case 2:
                                    // App types go through the installed-version checks in
                                    // startDownload. Other types are queued with only title, type
                                    // and uuid set.
                                    if (ContentCatalog.isAppType(ctype)) {
                                        startDownload(sonContent, action, ctype);
                                    } else {

                                        Dwn dwn = new Dwn();
                                        dwn.setTitle(product);
                                        dwn.setType(ctype);
                                        dwn.setUuid(uuid);
                                        dwn.setStatus(DownloadStatus.QUEUED);

                                        DownloadManager.getInstance().enqueue(JHubApp.me, dwn);
                                        playNotificationSound();
                                    }

                            }

                        } else{
                            JHubApp.me.showMessage(null, JHubApp.me.getString(R.string.invalid_uuid));
                        }

                    } else if (status.equals(ResultStatus.FAILED)) {

                        String message;
                        // Each listed response code appends its own reason after the product name.
                        // Any other code shows the generic failure text without the product.
                        switch (apiRequest.responseCode) {
                            case 463:
                                message = getAppContext().getString(R.string.error_downloading) + " " + product + " - " + getAppContext().getString(R.string.failed_download_not_paid);
                                break;
                            case 461:
                                message = getAppContext().getString(R.string.error_downloading) + " " + product + " - " + getAppContext().getString(R.string.failed_download_no_login);
                                break;
                            case 462:
                                message = getAppContext().getString(R.string.error_downloading) + " " + product + " - " + getAppContext().getString(R.string.failed_download_no_resource);
                                break;
                            case 500:
                                message = getAppContext().getString(R.string.error_downloading) + " " + product + " - " + getAppContext().getString(R.string.failed_download_server_fault);
                                break;
                            case 404:
                                message = getAppContext().getString(R.string.error_downloading) + " " + product + " - " + getAppContext().getString(R.string.failed_download_404);
                                break;
                            case 464:
                                message = getAppContext().getString(R.string.error_downloading) + " " + product + " - " + getAppContext().getString(R.string.failed_download_no_derik);
                                break;
                            default:
                                message = getAppContext().getString(R.string.failed_download);
                        }
                        JHubApp.me.showMessage(null, message);
                    }
                }
            });
            requestTask.execute();
        } catch (Throwable e) {
            logger.info("startDownloadDetails failed",e);
        }
    }

    /**
     * Returns the shared JHubApp.me context, which the request callbacks and background threads
     * use instead of the service instance.
     */
    final Context getAppContext() {
        return JHubApp.me;
    }


    /**
     * Accepts Long, Integer or a numeric String, so "120" and 120 both give 120L. Other value
     * types and missing extras give null. A non-numeric string makes Long.valueOf throw
     * NumberFormatException.
     */
    public Long getLongExtra(Intent intent, String name) {
        if (intent.getExtras() != null) {
            Object value = intent.getExtras().get(name);
            if (value == null) {
                return null;
            } else if (value instanceof Long) {
                return (Long) value;
            } else if (value instanceof Integer) {
                return Long.valueOf((Integer) value);
            } else if (value instanceof String) {
                return Long.valueOf((String) value);
            }
        }
        return null;
    }

    /**
     * Plays the default notification sound. Any exception, including a null ringtone, is caught
     * and logged, so sound failures never stop the caller.
     */
    public void playNotificationSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();

        } catch (Exception e) {
            logger.info(e.getMessage(), e);

        }
    }


    /**
     * Puts the content into one of four branches: demo first, then paid (cost above 0), then derik
     * (not paid and deric above 0), else free. Each branch downloads or installs when the package
     * is missing or its installed versionCode is lower, and otherwise launches the app only for
     * PUSH. For example, installed 5 against content 7 installs, while installed 7 launches.
     */
    public void startDownload(final SonContent sonContent, final String action, final String ctype) {
        try {


            boolean paidApp = sonContent.getCost() != null && sonContent.getCost() > 0;
            boolean derikApp = !paidApp && sonContent.getDeric() != null && sonContent.getDeric() > 0;

            PackageInfo pInfo = null;
            try {
                // NameNotFoundException means the package is not installed, so pInfo stays null
                // and the branches below treat it as missing.
                pInfo = JHubApp.me.getPackageManager().getPackageInfo(sonContent.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }


            if (sonContent.getDemo() != null && sonContent.getDemo()) {
                // In the demo branch, an installed version not named "demo" is replaced with the
                // demo file. The other branches do the reverse and replace an installed "demo"
                // with the full file.
                if (pInfo == null || !pInfo.versionName.equals("demo")) {
                    installOrDownload(JHubApp.me, sonContent, "demofile", ctype);
                } else if (pInfo.versionCode < sonContent.getVersionCode()) {
                    // version mismatch
                    installOrDownload(JHubApp.me, sonContent, "demofile", ctype);
                } else {
                    // versionCode is updated.
                    if (action.equals("PUSH")) {
                        launchApp(JHubApp.me, sonContent);
                    }
                }
            } else if (paidApp) {
                // The paid, derik and free branches apply identical checks with the "apkfile"
                // dispatch.
                if (pInfo == null || pInfo.versionName.equals("demo")) {
                    installOrDownload(JHubApp.me, sonContent, "apkfile", ctype);
                } else if (pInfo.versionCode < sonContent.getVersionCode()) {
                    // version mismatch
                    installOrDownload(JHubApp.me, sonContent, "apkfile", ctype);
                } else {
                    // versionCode is updated.
                    if (action.equals("PUSH")) {
                        launchApp(JHubApp.me, sonContent);
                    }
                }
            } else if (derikApp) {
                if (pInfo == null || pInfo.versionName.equals("demo")) {
                    installOrDownload(JHubApp.me, sonContent, "apkfile", ctype);
                } else if (pInfo.versionCode < sonContent.getVersionCode()) {
                    // version mismatch
                    installOrDownload(JHubApp.me, sonContent, "apkfile", ctype);
                } else {
                    // versionCode is updated.
                    if (action.equals("PUSH")) {
                        launchApp(JHubApp.me, sonContent);
                    }
                }
            } else {
                if (pInfo == null || pInfo.versionName.equals("demo")) {
                    installOrDownload(JHubApp.me, sonContent, "apkfile", ctype);
                } else if (pInfo.versionCode < sonContent.getVersionCode()) {
                    // version mismatch
                    installOrDownload(JHubApp.me, sonContent, "apkfile", ctype);
                } else {
                    // versionCode is updated.
                    if (action.equals("PUSH")) {
                        launchApp(JHubApp.me, sonContent);
                    }
                }
            }


        } catch (Throwable e) {
            logger.info("start download", e);
        }
    }

    /**
     * Returns Boolean values as they are and parses strings with Boolean.parseBoolean, so "TRUE"
     * gives true and "yes" gives false. Other types and missing extras give null.
     */
    public Boolean getBooleanExtra(Intent intent, String name) {
        if (intent.getExtras() != null) {
            Object value = intent.getExtras().get(name);
            if (value == null) {
                return null;
            } else if (value instanceof Boolean) {
                return (Boolean) value;
            } else if (value instanceof String) {
                return Boolean.parseBoolean((String) value);
            }
        }
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the extras are null or empty, the intent is only logged and then released at the end.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // The explicit extra wins over the detected GCM type, which lets intents from
        // createInstallIntent be handled as regular messages.
        if (intent.hasExtra("message_type")) {
            messageType = intent.getStringExtra("message_type");
        }

        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                reportGcmError("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                reportGcmError("Deleted messages on server: " +
                        extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                logger.info("processing push...");

                SonGcmData data = new SonGcmData();
                // A userName extra targets one account. A missing account or a different name
                // drops the message. Without the extra, no recipient check is made.
                if (intent.hasExtra("userName")) {
                    String userName = extras.getString("userName");
                    Account account = AuthUtil.getAccount();

                    if (account != null && userName.equals(account.name)) {
                        data.setUserName(userName);
                    } else {
                        logger.warn("Invalid recepient. usernames do not match. ignored.");
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }
                }

                if (intent.hasExtra("action")) {
                    data.setAction(extras.getString("action"));
                }

                // The action is the only required field, because handleData routes on it. Every
                // other extra is copied only when present.
                if (data.getAction() == null || data.getAction().trim().length() == 0) {
                    logger.warn("null action. ignored.");
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }
                if (intent.hasExtra("notificationMessage")) {
                    data.setNotificationMessage(extras.getString("notificationMessage"));
                }
                if (intent.hasExtra("product")) {
                    data.setProduct(extras.getString("product"));
                }
                if (intent.hasExtra("uuid")) {
                    // Numeric extras go through getLongExtra, so senders may use numbers or
                    // numeric strings.
                    data.setUuid(getLongExtra(intent, "uuid"));
                }
                if (intent.hasExtra("versionCode")) {
                    data.setVersionCode(getLongExtra(intent, "versionCode"));
                }
                if (intent.hasExtra("bell")) {
                    data.setBell(getBooleanExtra(intent, "bell"));
                }
                if (intent.hasExtra("url")) {
                    data.setUrl(extras.getString("url"));
                }
                if (intent.hasExtra("search")) {
                    data.setSearch(extras.getString("search"));
                }
                if (intent.hasExtra("text")) {
                    data.setText(extras.getString("text"));
                }
                if (intent.hasExtra("collectionId")) {
                    data.setCollectionId(getLongExtra(intent, "collectionId"));
                }
                if (intent.hasExtra("catagoryId")) {
                    data.setCatagoryId(getLongExtra(intent, "catagoryId"));
                }
                if (intent.hasExtra("delay")) {
                    // The delay is narrowed to int seconds with intValue, so "30" becomes 30.
                    data.setDelay(getLongExtra(intent, "delay").intValue());
                }
                if (intent.hasExtra("ctype")) {
                    data.setCtype(extras.getString("ctype"));
                }

                // The app context is passed so the scheduled work does not depend on this service
                // instance, which may be destroyed once onHandleIntent returns.
                handleData(getAppContext(), data);

            }
        } else{
            logger.warn("empty extras received.");
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
