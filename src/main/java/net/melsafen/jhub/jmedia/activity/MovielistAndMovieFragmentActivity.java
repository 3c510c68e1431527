/*
 * Shows a movie list beside the details of one movie, driven by the same broadcast actions and
 * "album" extra key that the album screen uses. Receivers registered in onResume and removed in
 * onPause pass download state changes, a new selection, deletion of the shown movie and the
 * download button's visibility on to the detail fragment. Unlike the album screen, a selection is
 * held only by the fragment and never written to the intent. The launchContentApplied flag stops
 * onResume from overwriting that selection with the launching intent's movie.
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
import net.melsafen.jhub.jmedia.fragment.MovieDetailsFragment;
import net.melsafen.jhub.jmedia.fragment.MovieListFragment;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import app.log.LoggerFactory;
public class MovielistAndMovieFragmentActivity extends FragmentActivity {

    static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("MovielistAndMovieFragmentActivity");

    private MovieDetailsFragment detailFragment;
    private MovieListFragment listFragment;
    /**
     * Starts false on each new activity instance and is not saved, so a recreated activity applies
     * the launching movie once more.
     */
    private boolean launchContentApplied;

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InstallStateEvent state = (InstallStateEvent) intent.getExtras().getSerializable("BROADCAST_PARAM_DOWNLOAD_EVENT");
            long uuid = Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_UUID"));

            if (detailFragment != null) {
                // The uuid goes straight to the fragment, which decides whether it concerns the
                // movie shown; no lookup happens here.
                detailFragment.onInstallStateChanged(uuid, state);
            }
        }
    };

    private BroadcastReceiver selectMovieReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                findViewById(R.id.album_progress).setVisibility(View.VISIBLE);

                // The activity intent is left untouched here; the flag in onResume is what keeps
                // this choice from being replaced on resume.
                detailFragment.setContent((Content) data.getSerializable("album"));
                detailFragment.refreshViews();
                findViewById(R.id.album_progress).setVisibility(View.GONE);
            }
        }
    };

    private BroadcastReceiver deleteMovieReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                Content pos = (Content) data.getSerializable("album");
                if (detailFragment != null && detailFragment.getContent() != null) {
                    // Clears the pane only when both the uuid and the install date equal those of
                    // the movie shown.
                    if (detailFragment.getContent().getUuid().equals(pos.getUuid()) && detailFragment.getContent().getInstallDate().equals(pos.getInstallDate())) {
                        findViewById(R.id.album_progress).setVisibility(View.VISIBLE);

                        // The intent's movie need not be removed, since the flag keeps onResume
                        // from applying it again in this instance.
                        detailFragment.setContent((Content) null);
                        detailFragment.refreshViews();
                        findViewById(R.id.album_progress).setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    private BroadcastReceiver downloadButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the download-all button only while the fragment reports pending downloads.
            boolean isActive = detailFragment.hasPendingDownloads();
            findViewById(R.id.btnDownloadAll).setVisibility(isActive ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_list_and_detail_fragment_layout);

        detailFragment = (MovieDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.detail);
        listFragment = (MovieListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.titles);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MovielistAndMovieFragmentActivity.this.finish();
            }
        });

        // Visible from the start until the first update_download_btn broadcast decides otherwise.
        findViewById(R.id.btnDownloadAll).setVisibility(View.VISIBLE);
        findViewById(R.id.btnDownloadAll).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                detailFragment.downloadAll();
            }
        });

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.movie_list_title);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Must mirror the registrations in onResume; unregistering a receiver that isn't
        // registered throws.
        unregisterReceiver(downloadReceiver);
        unregisterReceiver(selectMovieReceiver);
        unregisterReceiver(deleteMovieReceiver);
        unregisterReceiver(downloadButtonReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The launching intent's movie is applied on the first resume only. Any movie picked through
        // select_album is kept across pauses.
        if (!launchContentApplied && getIntent().getExtras() != null) {
            // Set before the movie is applied, so later resumes skip this block even when the
            // launching intent carried no movie.
            launchContentApplied = true;
            Content album = (Content) getIntent().getSerializableExtra("album");
            detailFragment.setContent(album);
            detailFragment.refreshViews();
        }

        // A null scheduler delivers to the main thread, so the receivers may touch views; the
        // permission limits which senders are delivered.
        registerReceiver(downloadReceiver, new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(selectMovieReceiver, new IntentFilter("select_album"), JHubApp.me.getReceiverPermission(),
                null);
        registerReceiver(deleteMovieReceiver, new IntentFilter("delete_album"), JHubApp.me.getReceiverPermission(),
                null);
        registerReceiver(downloadButtonReceiver, new IntentFilter("update_download_btn"),
                JHubApp.me.getReceiverPermission(), null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the list fragment handles are consumed here and never reach the default handling.
        if (listFragment.handleKeyDown(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
