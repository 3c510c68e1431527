/*
 * Shows one movie's details inside a tab host and passes download and cover broadcasts to the
 * MovieDetailsFragment declared in its layout. onCreate wires the header buttons and registers
 * three receivers. They stay registered until onDestroy, so they also fire while another tab is in
 * front. onResume reads the movie that the parent tab activity stored under "album" in its own
 * intent and hands it to the fragment, so the details are refreshed each time this tab returns.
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
import net.melsafen.jhub.jmedia.fragment.MovieDetailsFragment;
import net.melsafen.jhub.jstore.activity.BaseFragmentActivity;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;

public class MovieFragmentActivity extends BaseFragmentActivity {

    /**
     * Resolved once in onCreate from R.id.detail, right after the layout is inflated.
     */
    private MovieDetailsFragment detailsFragment;

    static {
        LoggerFactory.getInstance().getLogger("MovieFragmentActivity");
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so it never finishes this activity; it sends SWITCH_TAB
        // instead, while the header's back button does finish it.
        BroadcastHandler.sendBroadcast("SWITCH_TAB");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_detail_fragment_layout);
        detailsFragment = (MovieDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.detail);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The download-all button starts visible; downloadButtonReceiver later shows or hides it
        // according to the fragment's pending downloads.
        findViewById(R.id.btnDownloadAll).setVisibility(View.VISIBLE);
        findViewById(R.id.btnDownloadAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailsFragment.downloadAll();
            }
        });
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.movie_title);

        // Each receiver is registered with the app's receiver permission, so only senders holding
        // that permission can reach it.
        registerReceiver(downloadEventReceiver, new IntentFilter(
                "net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"), JHubApp.me
                .getReceiverPermission(), null);
        registerReceiver(downloadButtonReceiver, new IntentFilter("update_download_btn"), JHubApp.me
                .getReceiverPermission(), null);
        registerReceiver(iconReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"), JHubApp.me
                .getReceiverPermission(), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GeneralUtil.unregisterSafely(this, downloadEventReceiver);
        GeneralUtil.unregisterSafely(this, downloadButtonReceiver);
        GeneralUtil.unregisterSafely(this, iconReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab host activities put the resolved Content under "album" into their launch intent
        // before selecting this tab. That is why the extra is read from the parent and not from
        // this activity's own intent.
        Content movie = (Content) getParent().getIntent().getSerializableExtra(
                "album");
        detailsFragment.updateContent(movie);
    }

    private BroadcastReceiver iconReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (detailsFragment != null)
                detailsFragment.loadCover();
        }
    };

    private BroadcastReceiver downloadEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both values come from the intent's extras; the uuid arrives as a string and must
            // parse as a decimal long, e.g. "42" becomes 42.
            InstallStateEvent event = (InstallStateEvent) intent.getExtras().getSerializable(
                    "BROADCAST_PARAM_DOWNLOAD_EVENT");
            long moid = Long.valueOf(intent.getExtras().getString(
                    "BROADCAST_PARAM_DOWNLOAD_UUID"));
            if (detailsFragment != null)
                detailsFragment.onInstallStateChanged(moid, event);
        }
    };

    private BroadcastReceiver downloadButtonReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Hidden by default and shown only while the fragment reports pending downloads, so
            // each broadcast recomputes visibility from the fragment's current state.
            int visibility = View.GONE;
            if (detailsFragment.hasPendingDownloads())
                visibility = View.VISIBLE;
            findViewById(R.id.btnDownloadAll).setVisibility(visibility);
        }
    };

}
