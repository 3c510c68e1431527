/*
 * Shows an album list beside the details of one album, and keeps the detail pane in step with
 * broadcasts sent while the screen is in the foreground. Four receivers, registered in onResume
 * and removed in onPause, handle track download progress, a new album selection, deletion of the
 * shown album, and whether the download-all button should show. The selected album is kept as the
 * "album" extra of the activity's own intent, which onResume reads to restore the detail pane, so
 * the selection and deletion receivers update that extra as well as the fragment. Key presses go
 * to the list fragment first.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jmedia.fragment.AlbumDetailsFragment;
import net.melsafen.jhub.jmedia.fragment.AlbumListFragment;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.content.model.PlaybackRequest;
import app.log.LoggerFactory;
public class AlbumlistAndAlbumFragmentActivity extends FragmentActivity {

    static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("AlbumlistAndAlbumFragmentActivity");

    private AlbumDetailsFragment detailFragment;
    private AlbumListFragment listFragment;

    /**
     * Forwards a download state change to the detail pane only when the broadcast's uuid, sent as
     * a decimal string, matches a track in the album currently shown; other uuids are dropped.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InstallStateEvent state = (InstallStateEvent) intent.getExtras().getSerializable("BROADCAST_PARAM_DOWNLOAD_EVENT");
            long uuid = Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_UUID"));

            if (detailFragment != null) {
                PlaybackRequest item = detailFragment.findTrackItem(Long.valueOf(uuid));

                if (item != null) {
                    detailFragment.onInstallStateChanged(item, state);
                }
            }
        }
    };

    private BroadcastReceiver selectAlbumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                findViewById(R.id.album_progress).setVisibility(View.VISIBLE);

                // Writing the album into the activity intent lets onResume restore this choice
                // after the screen is paused and resumed.
                getIntent().putExtra("album", data.getSerializable("album"));
                detailFragment.setAlbum((Content) data.getSerializable("album"));
                detailFragment.refresh();
                findViewById(R.id.album_progress).setVisibility(View.GONE);
            }
        }
    };

    private BroadcastReceiver deleteAlbumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                Content pos = (Content) data.getSerializable("album");
                if (detailFragment != null && detailFragment.getAlbum() != null) {
                    // Both the uuid and the install date must match, so a broadcast about a
                    // different install of the same content leaves the pane alone.
                    if (detailFragment.getAlbum().getUuid().equals(pos.getUuid()) && detailFragment.getAlbum().getInstallDate().equals(pos.getInstallDate())) {
                        findViewById(R.id.album_progress).setVisibility(View.VISIBLE);

                        // Dropping the extra keeps onResume from bringing the deleted album back.
                        getIntent().removeExtra("album");
                        detailFragment.setAlbum((Content) null);
                        detailFragment.refresh();
                        findViewById(R.id.album_progress).setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    private BroadcastReceiver downloadButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides the download-all button once the shown album has nothing left to download, and
            // shows it again when it does.
            boolean isActive = detailFragment.hasDownloadableTracks();
            findViewById(R.id.btnDownloadAll).setVisibility(isActive ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_and_detail_fragment_layout);

        detailFragment = (AlbumDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.detail);
        listFragment = (AlbumListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.titles);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlbumlistAndAlbumFragmentActivity.this.finish();
            }
        });

        // Visible from the start; only an update_download_btn broadcast hides it.
        findViewById(R.id.btnDownloadAll).setVisibility(View.VISIBLE);
        findViewById(R.id.btnDownloadAll).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                detailFragment.downloadAll();
            }
        });

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.albumlist_title);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Each unregister call pairs with a register in onResume; unregistering a receiver that
        // isn't registered throws, so the two lists must stay in step.
        unregisterReceiver(downloadReceiver);
        unregisterReceiver(selectAlbumReceiver);
        unregisterReceiver(deleteAlbumReceiver);
        unregisterReceiver(downloadButtonReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The intent's album is applied again on every resume. An album picked through
        // select_album is stored in the intent, so it is kept across pauses.
        if (getIntent().getExtras() != null) {
            Content album = (Content) getIntent().getSerializableExtra("album");
            detailFragment.setAlbum(album);
            detailFragment.refresh();
        }
        // With a null scheduler the receivers run on the main thread, which lets them touch views
        // and fragments; only senders holding the app's receiver permission reach them.
        registerReceiver(downloadReceiver, new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(selectAlbumReceiver, new IntentFilter("select_album"), JHubApp.me.getReceiverPermission(),
                null);
        registerReceiver(deleteAlbumReceiver, new IntentFilter("delete_album"), JHubApp.me.getReceiverPermission(),
                null);
        registerReceiver(downloadButtonReceiver, new IntentFilter("update_download_btn"),
                JHubApp.me.getReceiverPermission(), null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The list fragment sees each key first; if it reports the key as handled, the default key
        // handling is skipped.
        if (listFragment.handleKeyDown(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
