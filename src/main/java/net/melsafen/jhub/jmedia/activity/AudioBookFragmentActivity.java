/*
 * Shows one audio book's tracks through the AudioBookDetailsFragment declared in its layout and
 * forwards broadcasts to it. Receivers for download changes, cover refresh, list reload and album
 * deletion live from onCreate to onDestroy; the four playback receivers live only from onResume to
 * onPause. A download change that touches one of the book's tracks reloads the whole list rather
 * than updating one row. The download-all button is hidden and no code here shows it again.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.log.LoggerFactory;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jmedia.fragment.AudioBookDetailsFragment;
import net.melsafen.jhub.jstore.activity.BaseFragmentActivity;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;

public class AudioBookFragmentActivity extends BaseFragmentActivity {
    /**
     * These action values equal those of AlbumFragmentActivity, so a single broadcast of either
     * action reaches both activities when both are registered.
     */
    public static String trackListPermissionAction = "UPDATE_TRACK_LIST_GET_PERMISSION";
    public static String albumDeletedAction = "ALBUM_DELETED";
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver startReceiver;
    private BroadcastReceiver pauseReceiver;
    private BroadcastReceiver stopReceiver;
    private AudioBookDetailsFragment detailsFragment;

    /**
     * Reacts to trackListPermissionAction by reloading the tracks; null-checked because the layout
     * lookup can yield null.
     */
    private BroadcastReceiver refreshListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (detailsFragment != null) {
                detailsFragment.loadTracks();
            }
        }
    };

    /**
     * Reloads the cover on any icon update broadcast, without checking which item changed.
     */
    private BroadcastReceiver updateIconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (detailsFragment != null) {
                detailsFragment.loadCover();
            }
        }
    };

    private BroadcastReceiver albumDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (detailsFragment != null) {
                detailsFragment.clearAlbum();
            }
        }
    };

    private BroadcastReceiver downloadChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras are read before the null check, so a broadcast with no extras or a
            // non-numeric uuid string throws even when no fragment is present.
            InstallStateEvent event = (InstallStateEvent) intent.getExtras().getSerializable(
                    "BROADCAST_PARAM_DOWNLOAD_EVENT");
            Long uid = Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_UUID"));
            if (detailsFragment != null) {
                // Only the uid is used, not the install event read above: the tracks of this
                // album are read again when the download is one of them.
                if (detailsFragment.findTrack(uid) != null) {
                    detailsFragment.loadTracks();
                }
            }
        }
    };

    static {
        LoggerFactory.getInstance().getLogger("AudioBookFragmentActivity");
    }

    @Override
    public void onBackPressed() {
        // Back broadcasts SWITCH_TAB instead of finishing; only the on-screen back button
        // finishes.
        BroadcastHandler.sendBroadcast("SWITCH_TAB");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_book_detail_fragment_layout);
        // Must follow setContentView, since the fragment is declared in that layout.
        detailsFragment = (AudioBookDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.detail);

        findViewById(R.id.btnDownloadAll).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.audio_booklist_title);

        // Created here, registered only in onResume.
        updateReceiver = new AudioBookUpdateReceiver();
        startReceiver = new AudioBookStartReceiver();
        pauseReceiver = new AudioBookPauseReceiver();
        stopReceiver = new AudioBookStopReceiver();

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Registered with the app's receiver permission and a null scheduler, so only permitted
        // senders are delivered and onReceive runs on the main thread.
        registerReceiver(downloadChangedReceiver,
                new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"), JHubApp.me.getReceiverPermission(),
                null);

        registerReceiver(updateIconReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"),
                JHubApp.me.getReceiverPermission(), null);

        registerReceiver(refreshListReceiver, new IntentFilter(trackListPermissionAction),
                JHubApp.me.getReceiverPermission(), null);

        registerReceiver(albumDeletedReceiver, new IntentFilter(albumDeletedAction),
                JHubApp.me.getReceiverPermission(), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the four receivers registered in onCreate.
        GeneralUtil.unregisterSafely(this, downloadChangedReceiver);
        GeneralUtil.unregisterSafely(this, updateIconReceiver);
        GeneralUtil.unregisterSafely(this, refreshListReceiver);
        GeneralUtil.unregisterSafely(this, albumDeletedReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the playback receivers registered in onResume, so playback events are handled
        // only in the foreground.
        GeneralUtil.unregisterSafely(this, startReceiver);
        GeneralUtil.unregisterSafely(this, pauseReceiver);
        GeneralUtil.unregisterSafely(this, updateReceiver);
        GeneralUtil.unregisterSafely(this, stopReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the album from the parent activity's intent; getParent returns null outside an
        // embedding activity, and this line would then throw.
        Content album = ((Content) getParent().getIntent().getSerializableExtra("album"));
        // Runs on every resume, so the fragment shows the album again each time the activity
        // returns.
        detailsFragment.showAlbum(album);
        registerReceiver(updateReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.UPDATE"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(startReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.START"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(pauseReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.PAUSE"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(stopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"), JHubApp.me.getReceiverPermission(), null);
    }

    /**
     * Each playback receiver passes its intent to the fragment's matching onPlayback handler.
     */
    private class AudioBookUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            detailsFragment.onPlaybackUpdated(intent);
        }
    }

    private class AudioBookStopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            detailsFragment.onPlaybackStopped(intent);
        }
    }

    private class AudioBookPauseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            detailsFragment.onPlaybackPaused(intent);
        }
    }

    private class AudioBookStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            detailsFragment.onPlaybackPlaying(intent);
        }
    }
}
