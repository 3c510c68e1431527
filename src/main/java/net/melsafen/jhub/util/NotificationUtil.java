/*
 * Builds and posts the app's system notifications: a media-style playback notification with
 * transport controls, update and new-version alerts, follow alerts that gather several names, and
 * generic push or intent notifications. Every post and cancel goes through notificationManager(),
 * which on Android O and later registers the "notification_channel" channel that each builder
 * names. Update and new-version alerts are throttled by shouldNotify, which reads and writes a
 * time preference made by timestamp(). pendingTitles is static state shared by
 * showFollowNotification and clearAll, and the fixed ids let a later call replace or cancel the
 * same notification.
 */
package net.melsafen.jhub.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import app.track.ViewTracker;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PushMessageHandler;

public class NotificationUtil {

    private static TagLogger logger;
    /**
     * Fixed ids: posting again under one of these replaces the notification already shown, and
     * clearAll and cancelUpgradeNotification cancel by them.
     */
    private static final int NOTIF_FOLLOW_ID = 1396115941;
    private static final int NOTIF_UPDATES_ID = 4503;
    private static final int NOTIF_NEW_APP_ID = 4502;

    /**
     * Names already shown in the follow notification, stored as both key and value so a repeated
     * name is kept once; it is emptied only by clearAll.
     */
    private static HashMap<String, String> pendingTitles = new HashMap<String, String>();


    static {
        logger = LoggerFactory.getInstance().getLogger("NotifyUtil");
    }

    /**
     * Returns null when the playlist service has no current state, so callers must handle a
     * missing notification; otherwise the title and text come from the state's key and source
     * path, and the play/pause icon follows playbackState.
     */
    public static Notification buildPlaybackNotification(PlaybackStateCompat playbackState, MediaSessionCompat mediaSession) {
        PlaybackState state = PlayListService.getInstance().getCurrentState();
        PendingIntent pendingIntent = null;
        Bitmap albumArt = null;

        if (state == null) {
            return null;
        }

        // Any failure while looking up or decoding the cover is logged and swallowed, so the
        // notification is still built, just without a large icon.
        try {
            Content c = MediaService.getInstance().getContentById(state.getOffset());
            Cover cover = MediaService.getInstance().getCover(c);

            if (cover != null) {
                byte[] data = cover.getIconData();

                if (data != null) {
                    InputStream inputStream = new ByteArrayInputStream(data);
                    albumArt = BitmapFactory.decodeStream(inputStream);
                }
            }

        } catch (Throwable e) {
            logger.error("unable to get album cover", e);
        }

        Intent intent;

        // Only the labels "MUSIC" and "ABOOK" get a tap target, opening the media or audiobook
        // tabs; any other label leaves pendingIntent null, so no content intent is set. Both use
        // request code 1 with FLAG_UPDATE_CURRENT, so a later build refreshes the extras of the
        // same PendingIntent.
        if (state.getLabel().equals("MUSIC")) {
            intent = GeneralUtil.createMediaTabsIntent(JHubApp.me, 3, -1);
            pendingIntent = PendingIntent.getActivity(JHubApp.me, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        } else if (state.getLabel().equals("ABOOK")) {
            intent = GeneralUtil.createAudioBookTabsIntent(JHubApp.me, 2, -1);
            pendingIntent = PendingIntent.getActivity(JHubApp.me, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        int image;
        Boolean ongoing;

        // While playing, the button shows pause and the notification is ongoing, so it can't be
        // swiped away; in any other state it shows play and can be swiped, which fires the delete
        // intent.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // isLollipop picks the material icons on API 21 and later and the older button
            // drawables below it.
            image = isLollipop() ? R.drawable.ic_pause_jm : R.drawable.jm_btn_pause_ac;
            ongoing = true;

        } else {
            image = isLollipop() ? R.drawable.ic_play_arrow_jm : R.drawable.jm_btn_play_ac;
            ongoing = false;
        }

        // Actions are added as previous, play/pause, next, giving them indices 0, 1 and 2, which
        // setShowActionsInCompactView relies on; reordering the addAction calls changes which
        // buttons the compact view shows.
        NotificationCompat.Action nextAction = new NotificationCompat.Action((isLollipop() ? R.drawable.ic_skip_next_jm : R.drawable.jm_btn_next_ac), "", createPlayNextIntent());
        NotificationCompat.Action playPauseAction = new NotificationCompat.Action(image, "", createPlayCurrentIntent());
        NotificationCompat.Action prevAction = new NotificationCompat.Action((isLollipop() ? R.drawable.ic_skip_previous_jm : R.drawable.jm_btn_prev_ac), "", createPlayPreviousIntent());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(JHubApp.me, "notification_channel")
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(pendingIntent)
                .setContentTitle(state.getContentKey())
                .setContentText(state.getSourcePath())
                .setContentInfo("")
                .setWhen(System.currentTimeMillis())
                .setDeleteIntent(createDismissIntent())
                .addAction(prevAction)
                .addAction(playPauseAction)
                .addAction(nextAction)
                .setOngoing(ongoing);

        if (albumArt != null) {
            builder.setLargeIcon(albumArt);
        }

        // On API 17 and later the timestamp is hidden, while setWhen still gives the notification
        // its time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(false);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Replaces the session's metadata with a single entry, a duration of 0.
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                    .build());

            // The close action is added fourth, at index 3, so the compact view leaves it out; it
            // sends the same dismiss action as swiping the notification away.
            NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_dialog_close_light, "", createDismissIntent());
            builder.addAction(action);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2));
        }

        // Palette takes the dominant colour of the cover, falling back to the given grey when it
        // finds none; without album art no colour is set here.
        if (albumArt != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // tint the notification with a colour taken from the album cover
                builder.setColor(android.support.v7.graphics.Palette.from(albumArt).generate().getDominantColor(Color.parseColor("#403f4d")));
            }
        }

        // On Android O and later the notification asks to be filled with the colour set above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setColorized(true);
        }

        return builder.build();
    }


    /**
     * The id must match the "notification_channel" string every builder here uses; low importance
     * means posts in this channel make no sound.
     */
    @TargetApi(android.os.Build.VERSION_CODES.O)
    private static NotificationChannel createDefaultChannel(Context context) {
        return createChannel(context, "notification_channel", NotificationManager.IMPORTANCE_LOW);
    }

    @TargetApi(android.os.Build.VERSION_CODES.O)
    private static NotificationChannel createChannel(Context context, String channelId, int importance) {
        // The user-visible channel name is the literal "channelName".
        NotificationChannel channel = new NotificationChannel(channelId, "channelName", importance);
        channel.setLightColor(ContextCompat.getColor(context, R.color.global_first_color));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return channel;
    }

    /**
     * After this the next follow alert starts again with a single name and the singular message.
     */
    public static void clearAll() {
        pendingTitles.clear();
        cancelNotification(NOTIF_FOLLOW_ID);
    }

    private static void cancelNotification(int notificationId) {
        notificationManager().cancel(notificationId);
    }

    /**
     * Goes through notificationManager(), so on Android O and later the channel is registered
     * before the post.
     */
    public static void showNotification(int id, NotificationCompat.Builder builder) {
        notificationManager().notify(id, builder.build());
    }

    /**
     * howMany appears in Persian digits in the ticker and title and as the notification number;
     * nothing is posted when shouldNotify declines, and shouldForce skips only the interval check,
     * not the "1" switch.
     */
    public static void showUpdateNotification(int howMany, boolean shouldForce) {

        if (false == shouldNotify(shouldForce))
            return;

        JHubApp context = JHubApp.me;

        // Opens the download list on tab index 1, marked as launched from a notification;
        // FLAG_ACTIVITY_NEW_TASK is set because the intent is started from outside an activity.
        Intent launchIntent = new Intent(context, DownloadListActivity.class);
        launchIntent.putExtra("EXTRA_LAUNCHED_BY_NOTIFICATION", true);
        launchIntent.putExtra("default_tab_index", 1);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 2 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so the
        // extras are always fresh.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 2, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel")
                .setContentIntent(contentIntent)
                .setTicker(DeviceUtils.toPersianDigits(String.valueOf(howMany)) + " " + context.getString(R.string.update_available))
                .setContentTitle(DeviceUtils.toPersianDigits(String.valueOf(howMany)) + " " + context.getString(R.string.update_available))
                .setContentText(context.getString(R.string.update_your_apps))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.update_your_apps)))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notify)
                .setAutoCancel(true)
                .setOngoing(false)
                .setNumber(howMany)
                .setColor(ContextCompat.getColor(context, R.color.global_first_color))
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify));
        }

        // The "update all" button is added only when the preference is exactly "true"; its request
        // code 3 keeps its PendingIntent apart from the content intent's.
        if (PrefsHelper.getStringPref(JHubApp.me, "PREFS_SHOW_UPDATE_ALL_IN_NOTIF").equals("true")) {
            Intent updateAllIntent = new Intent(context, DownloadListActivity.class);
            updateAllIntent.putExtra("LAUNCHED_BY_UPGRADE_ALL", true);
            updateAllIntent.putExtra("default_tab_index", 1);
            updateAllIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent updateAllPending = PendingIntent.getActivity(context, 3, updateAllIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.title_ic_download_all, JHubApp.me.getString(R.string.upgrade_all), updateAllPending);
        }


        showNotification(NOTIF_UPDATES_ID, builder);
    }

    /**
     * Same as showIntentNotificationWithIcon with no large icon.
     */
    public static void showIntentNotification(Context context, String text, String title,
                                              int iconId, Intent launchIntent, int id) {

        showIntentNotificationWithIcon(context, text, title, iconId, null, launchIntent, id);
    }

    /**
     * The app name string is the title, the title argument becomes the body and big text, and text
     * is used only as the ticker; id serves both as notification id and PendingIntent request
     * code.
     */
    private static void showIntentNotificationWithIcon(Context context, String text, String title,
                                                       int iconId, Bitmap iconBitmap, Intent launchIntent, int id) {

        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel")
                .setContentTitle(context.getResources().getString(R.string.parshub))
                .setContentIntent(contentIntent)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setOnlyAlertOnce(true)
                .setSmallIcon(iconId)
                .setAutoCancel(true)
                .setContentText(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                .setOngoing(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(context, R.color.global_first_color));

        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap);
        }

        // Cancelling first makes the post a new notification rather than an update of one with the
        // same id.
        cancelNotification(id);
        showNotification(id, builder);
    }

    public static void showFollowNotification(Intent intent, SonGcmData gcmData, Bitmap bitmap) {
        String title = gcmData.getNotificationTitle();
        String message = JHubApp.me.getString(R.string._requests_following_you);

        // Example: a first follow from "A" finds the map empty and shows "A" with the singular
        // message; a later one from "B" builds "B, A, ", cuts the last two characters to "B, A"
        // and switches to the plural message. The order of older names follows HashMap iteration
        // and isn't fixed, and a name already in the map shows twice, as "A, A".
        if (pendingTitles.size() > 0) {
            title += ", ";

            Iterator it = pendingTitles.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                title += (String) pair.getValue() + ", ";
            }
            title = title.substring(0, title.length() - 2);
            message = JHubApp.me.getString(R.string._requests_followings_you);

        }

        // The name is recorded only after the title is built, so this call doesn't list it a
        // second time.
        pendingTitles.put(gcmData.getNotificationTitle(), gcmData.getNotificationTitle());

        // Posting under the fixed follow id replaces the previous follow notification; passing
        // false for isText and isPicture skips tracking and the picture download.
        showGcmNotification(intent, gcmData, title, message, bitmap, false, false, NOTIF_FOLLOW_ID);
    }


    public static void showGcmNotification(Intent intent,
                                           SonGcmData gcmData,
                                           String tickerText,
                                           String content,
                                           Bitmap bitmap,
                                           boolean isText,
                                           boolean isPicture,
                                           int id) {

        // Nothing is posted unless the notify flag is true; null counts as false.
        if (gcmData.getNotify() == null || !gcmData.getNotify()) {
            return;
        }

        JHubApp context = JHubApp.me;

        // A view event is tracked only for text pushes whose report flag is true.
        if (isText) {
            if (gcmData.getReport() != null && gcmData.getReport()) {
                ViewTracker.trackEvent("push", "view", gcmData.getId());
            }
        }

        // Null or empty ticker and content are replaced by default strings.
        if (TextUtils.isEmpty(tickerText))
            tickerText = context.getString(R.string.parshub);

        if (TextUtils.isEmpty(content))
            content = context.getString(R.string.featured_proposal_from_parshub);

        // An id of -1 draws a new id from a Random seeded with timestamp(), so this notification
        // doesn't replace an earlier one; the id is also the request code, so a repeated id
        // updates that PendingIntent's extras.
        if (id == -1)
            id = new Random(timestamp()).nextInt();

        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel")
                .setContentIntent(contentIntent)
                .setTicker(tickerText)
                .setContentTitle(tickerText)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notify)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setOngoing(false)
                .setColor(ContextCompat.getColor(context, R.color.global_first_color))
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }

        // The picture is fetched from the URL on the calling thread; an IOException is printed and
        // leaves picture null, yet the big-picture style still replaces the big-text style set
        // above.
        if (isPicture && gcmData.getPictureUrl() != null) {
            Bitmap picture = null;
            try {
                InputStream pictureStream = (InputStream) new URL(gcmData.getPictureUrl()).getContent();
                try {
                    picture = BitmapFactory.decodeStream(pictureStream);
                } finally {
                    pictureStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
            pictureStyle.setBigContentTitle(tickerText);
            pictureStyle.setSummaryText(content);
            pictureStyle.bigPicture(picture);
            builder.setStyle(pictureStyle);
        }

        showNotification(id, builder);
    }

    /**
     * A stored value of "1" declines every call, forced or not. Unforced calls decline if a last
     * time is stored and it differs from timestamp() by less than the configured value; otherwise
     * they store the current timestamp() and allow. Example: last 1000, now 1500, value 600 gives
     * 500 < 600, so declined. Forced calls neither check nor write, so they don't restart the
     * interval. Update and new-version alerts share one stored time, so either one delays the
     * other.
     */
    private static boolean shouldNotify(boolean shouldForce) {
        if (PrefsHelper.getStringPref(JHubApp.me, "PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION_bugfix").equals("1")) {
            return false;
        }

        if (!shouldForce) {
            String lastTimeStr = PrefsHelper.getStringPref(JHubApp.me, "PREFS_LAST_NEW_APP_NOTIF");
            if (null != lastTimeStr) {
                long lastTime = Long.valueOf(lastTimeStr);
                long intervalRestrictionInSecond = Long.valueOf(PrefsHelper.getStringPref(JHubApp.me, "PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION_bugfix"));

                // Math.abs makes the order of the two values irrelevant, for example once
                // timestamp() has wrapped around to a smaller number than the stored one.
                if (Math.abs((timestamp() - lastTime)) < (intervalRestrictionInSecond)) {
                    return false;
                }
            }

            PrefsHelper.putStringPref(JHubApp.me, "PREFS_LAST_NEW_APP_NOTIF", String.valueOf(timestamp()));
        }

        return true;
    }

    /**
     * Request code 3 to PlaybackService; the same action serves both the swipe-away delete intent
     * and the close button.
     */
    private static PendingIntent createDismissIntent() {
        Intent dismissIntent = new Intent(JHubApp.me, PlaybackService.class);
        dismissIntent.setAction("net.melsafen.jhub.jmediahub.DISMISS_NOTIFICATION_BY_USER");
        PendingIntent dismissPIntent = PendingIntent.getService(JHubApp.me, 3, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        return dismissPIntent;
    }

    /**
     * Throttled like the update alert; tapping starts a service with PushMessageHandler's install
     * intent rather than an activity, with request code 1.
     */
    public static void showNewAppNotification(boolean isForced) {
        if (false == shouldNotify(isForced))
            return;

        JHubApp context = JHubApp.me;
        PendingIntent contentIntent = PendingIntent.getService(context, 1, PushMessageHandler.buildInstallIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel")
                .setContentIntent(contentIntent)
                .setTicker(context.getString(R.string.new_jhub_available))
                .setContentTitle(context.getString(R.string.parshub))
                .setContentText(context.getString(R.string.new_jhub_available))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.new_jhub_available)))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notify)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setOngoing(false)
                .setColor(ContextCompat.getColor(context, R.color.global_first_color))
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify));
        }

        showNotification(NOTIF_NEW_APP_ID, builder);
    }

    /**
     * Wraps every Integer.MAX_VALUE milliseconds, about 24.8 days; with a positive clock the
     * result lies from 0 to Integer.MAX_VALUE - 1, so the int cast never overflows. It feeds both
     * the throttle times and the random id seed.
     */
    public static int timestamp() {
        return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
    }

    public static void cancelUpgradeNotification() {
        cancelNotification(NOTIF_UPDATES_ID);
    }


    public static NotificationManager notificationManager() {
        // Runs for every post and cancel; on Android O and later it builds and registers the
        // default channel again each time.
        NotificationManager notificationManager = (NotificationManager) JHubApp.me.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel defaultChannel = createDefaultChannel(JHubApp.me);
            if (defaultChannel != null) {
                notificationManager.createNotificationChannel(defaultChannel);
            }
        }

        return notificationManager;
    }


    private static boolean isLollipop() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The three transport intents target PlaybackService with distinct actions and request codes
     * 0, 1 and 2, and FLAG_CANCEL_CURRENT recreates each one on every build.
     */
    private static PendingIntent createPlayNextIntent() {
        Intent playIntent = new Intent(JHubApp.me, PlaybackService.class);
        playIntent.setAction("net.melsafen.jhub.jmediahub.PLAYNEXT");
        PendingIntent pPlayIntent = PendingIntent.getService(JHubApp.me, 0, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pPlayIntent;
    }

    /**
     * One action backs the button whether it currently shows play or pause.
     */
    private static PendingIntent createPlayCurrentIntent() {
        Intent playIntent = new Intent(JHubApp.me, PlaybackService.class);
        playIntent.setAction("net.melsafen.jhub.jmediahub.PLAYCURRENT");
        PendingIntent pPlayIntent = PendingIntent.getService(JHubApp.me, 1, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pPlayIntent;
    }

    private static PendingIntent createPlayPreviousIntent() {
        Intent playIntent = new Intent(JHubApp.me, PlaybackService.class);
        playIntent.setAction("net.melsafen.jhub.jmediahub.PLAYPREVIOUS");
        PendingIntent pPlayIntent = PendingIntent.getService(JHubApp.me, 2, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pPlayIntent;
    }

}
