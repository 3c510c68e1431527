/*
 * Sends broadcasts that are restricted to this package and need the app's receiver permission, in
 * plain or ordered form. It also sends an install-referrer broadcast to another package.
 * refreshWidgets notifies listeners and the widget provider, then sets the launcher badge from
 * preferences. A lazily made singleton records whether it asked the playback service to play:
 * startPlayback acts only while that record is empty, and stopPlayback only once it is set.
 */
package net.melsafen.jhub.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.widgets.UpdateWidgetProvider;

public class BroadcastHandler {
    private static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("BroadcastHandler");

    /**
     * setPackage limits delivery to this app's components, and the permission argument also
     * requires receivers to hold that permission.
     */
    public static void sendPackageBroadcast(Intent intent) {
        intent.setPackage(JHubApp.me.getPackageName());
        JHubApp.me.sendBroadcast(intent, JHubApp.me.getReceiverPermission());
    }

    public static void sendBroadcast(String action) {
        sendBroadcastWithExtras(action, null);
    }

    public static void sendBroadcastWithExtras(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }

        sendPackageBroadcast(intent);
    }

    /**
     * Receivers run one at a time; the given receiver gets the final result, which starts as
     * RESULT_OK with no data or extras, and with a null scheduler it runs on the main thread.
     */
    public static void sendOrderedBroadcast(String action, Bundle extras, BroadcastReceiver receiver) {

        Intent intent = new Intent(action);
        intent.setPackage(JHubApp.me.getPackageName());

        if (extras != null) {
            intent.putExtras(extras);
        }

        JHubApp.me.sendOrderedBroadcast(intent, JHubApp.me.getReceiverPermission(), receiver, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Sends only when a referrer is stored for the package, and removes it afterwards so it goes
     * out once. FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps that were never
     * launched. Any exception is logged.
     */
    public static void sendInstallReferrer(String packageName) {
        try {
            String referrrer = JHubApp.referrerHashMap.get(packageName);
            if (referrrer != null) {
                Bundle referrerBundle = new Bundle();
                referrerBundle.putString("referrer", referrrer);
                Intent refInt = new Intent("com.android.vending.INSTALL_REFERRER");
                refInt.putExtras(referrerBundle);

                refInt.setPackage(packageName);
                refInt.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                JHubApp.me.sendBroadcast(refInt);
                JHubApp.referrerHashMap.remove(packageName);

            }
        } catch (Exception e) {
            logger.error("unable to send referrer", e);
        }
    }

    private static BroadcastHandler instance;

    /**
     * null means no start is recorded; true after startPlayback sent its intent.
     */
    private Boolean playbackStarted = null;

    /**
     * Created on first call; there is no synchronization.
     */
    public static BroadcastHandler getInstance() {
        if (instance == null)
            instance = new BroadcastHandler();
        return instance;
    }

    /**
     * Sends the action once to all in-package receivers and once explicitly to the widget
     * provider. A badge setting of "0", which is also the default, shows the update count; any
     * other value sets the badge to 0.
     */
    public static void refreshWidgets() {
        sendBroadcast("ACTION_UPDATE_DATA_DONE");

        Intent intent = new Intent(JHubApp.me, UpdateWidgetProvider.class);
        intent.setAction("ACTION_UPDATE_DATA_DONE");
        sendPackageBroadcast(intent);

        String badgeType = PrefsHelper.getStringPref(JHubApp.me, PrefsHelper.PREFS_SETTINGS_BADGE);
        if (badgeType.equals("0")) {
            int count = JHubApp.me.getUpdateCount(true);
            GeneralUtil.setBadgeCount(JHubApp.me, count);
        } else {
            GeneralUtil.setBadgeCount(JHubApp.me, 0);
        }
    }

    /**
     * Sends the play action only while no start is recorded, and only when a service instance
     * exists and reports playing; it then records the start.
     */
    public void startPlayback() {
        if (playbackStarted == null && PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()) {
            Intent plbIntent = new Intent(JHubApp.me, PlaybackService.class);

            plbIntent.setAction("net.melsafen.jhub.jmediahub.PLAY_ENTRY");
            JHubApp.me.startService(plbIntent);
            playbackStarted = true;
        }
    }

    /**
     * Acts only after startPlayback recorded a start and the service reports not playing; it sends
     * the same action and clears the record, so startPlayback can act again.
     */
    public void stopPlayback() {
        if (playbackStarted != null && playbackStarted && PlaybackService.getInstance() != null && !PlaybackService.getInstance().isPlaying()) {
            Intent plbIntent = new Intent(JHubApp.me, PlaybackService.class);

            plbIntent.setAction("net.melsafen.jhub.jmediahub.PLAY_ENTRY");
            JHubApp.me.startService(plbIntent);
            playbackStarted = null;
        }
    }

}
