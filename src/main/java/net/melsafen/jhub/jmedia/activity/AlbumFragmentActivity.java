/*
 * Shows one album's track list through the AlbumDetailsFragment declared in its layout and routes
 * broadcasts to that fragment. Receivers for download changes, download-all visibility, cover
 * refresh, track-list reload and album deletion are registered in onCreate and released in
 * onDestroy. The four playback receivers (update, start, pause, stop) are registered in onResume
 * and released in onPause, so playback events reach the fragment only while this activity is in
 * the foreground. Each resume re-reads the album from the parent activity's intent and hands it to
 * the fragment.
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
import net.melsafen.jhub.content.model.PlaybackRequest;
import net.melsafen.jhub.jmedia.fragment.AlbumDetailsFragment;
import net.melsafen.jhub.jstore.activity.BaseFragmentActivity;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;

public class AlbumFragmentActivity extends BaseFragmentActivity {
    /**
     * Public so other code can broadcast these actions; AudioBookFragmentActivity declares the
     * same two values, so one broadcast reaches both screens when both are registered.
     */
    public static String trackListPermissionAction = "UPDATE_TRACK_LIST_GET_PERMISSION";
    public static String albumDeletedAction = "ALBUM_DELETED";
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver startReceiver;
    private BroadcastReceiver pauseReceiver;
    private BroadcastReceiver stopReceiver;
    private AlbumDetailsFragment detailsFragment;
    /**
     * Reloads the track list; the fragment is null-checked because the layout lookup in onCreate
     * can yield null.
     */
    private BroadcastReceiver trackListPermissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (detailsFragment != null) {
                detailsFragment.loadTracks();
            }
        }
    };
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
            // The uuid extra arrives as a string and is parsed with Long.valueOf, so a missing or
            // non-numeric value throws here; the event is applied only when the uuid matches a
            // track of this album.
            InstallStateEvent event = (InstallStateEvent) intent.getExtras().getSerializable(
                    "BROADCAST_PARAM_DOWNLOAD_EVENT");
            Long uid = Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_UUID"));
            if (detailsFragment != null) {
                PlaybackRequest t = detailsFragment.findTrackItem(uid);
                if (t != null) {
                    detailsFragment.onInstallStateChanged(t, event);
                }
            }
        }
    };
    private BroadcastReceiver downloadButtonReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            View btnDownloadAll = findViewById(R.id.btnDownloadAll);
            // Shows the download-all button only while the fragment reports downloadable tracks.
            btnDownloadAll.setVisibility(detailsFragment.hasDownloadableTracks() ? View.VISIBLE : View.GONE);
        }
    };

    static {
        LoggerFactory.getInstance().getLogger("AlbumFragmentActivity");
    }

    @Override
    public void onBackPressed() {
        // Back switches tabs through a broadcast instead of finishing; the on-screen back button
        // is what calls finish.
        BroadcastHandler.sendBroadcast("SWITCH_TAB");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_detail_fragment_layout);
        // The fragment comes from the layout, so this lookup must follow setContentView.
        detailsFragment = (AlbumDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.detail);

        // Playback receivers are only created here; registering them waits for onResume.
        updateReceiver = new TrackListUpdateReceiver();
        startReceiver = new TrackListStartReceiver();
        pauseReceiver = new TrackListPauseReceiver();
        stopReceiver = new TrackListStopReceiver();

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Visible at first; downloadButtonReceiver can hide it later.
        findViewById(R.id.btnDownloadAll).setVisibility(View.VISIBLE);
        findViewById(R.id.btnDownloadAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailsFragment.downloadAll();
            }
        });

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.tracklist_title);
        // Every receiver is registered with the app's receiver permission, so only senders holding
        // it are delivered, and a null scheduler runs onReceive on the main thread.
        registerReceiver(downloadChangedReceiver,
                new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"), JHubApp.me.getReceiverPermission(),
                null);
        registerReceiver(downloadButtonReceiver, new IntentFilter("update_download_btn"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(updateIconReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(trackListPermissionReceiver, new IntentFilter(trackListPermissionAction),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(albumDeletedReceiver, new IntentFilter(albumDeletedAction),
                JHubApp.me.getReceiverPermission(), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the five receivers registered in onCreate, pairing with that registration.
        GeneralUtil.unregisterSafely(this, downloadChangedReceiver);
        GeneralUtil.unregisterSafely(this, downloadButtonReceiver);
        GeneralUtil.unregisterSafely(this, updateIconReceiver);
        GeneralUtil.unregisterSafely(this, trackListPermissionReceiver);
        GeneralUtil.unregisterSafely(this, albumDeletedReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the playback receivers that onResume registers, so they are active only between
        // resume and pause.
        GeneralUtil.unregisterSafely(this, startReceiver);
        GeneralUtil.unregisterSafely(this, pauseReceiver);
        GeneralUtil.unregisterSafely(this, updateReceiver);
        GeneralUtil.unregisterSafely(this, stopReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The album comes from the parent activity's intent, not this activity's own; getParent
        // returns null when the activity is not embedded, which would fail here.
        Content album = ((Content) getParent().getIntent().getSerializableExtra("album"));
        // Called on each resume, so the fragment shows the album again after every return to the
        // foreground.
        detailsFragment.showAlbum(album);
        registerReceiver(updateReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.UPDATE"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(startReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.START"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(pauseReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.PAUSE"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(stopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"), JHubApp.me.getReceiverPermission(), null);
    }

    /**
     * Each playback receiver hands the whole intent to the matching fragment handler.
     */
    private class TrackListUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            detailsFragment.handleUpdateEvent(intent);
        }
    }

    private class TrackListStopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            detailsFragment.handleStopEvent(intent);
        }
    }

    private class TrackListPauseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            detailsFragment.handlePauseEvent(intent);
        }
    }

    private class TrackListStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            detailsFragment.handlePlayEvent(intent);
        }
    }
}
