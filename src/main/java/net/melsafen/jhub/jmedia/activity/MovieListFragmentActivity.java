/*
 * Hosts the movie list fragment in a tab and removes a movie from that list when a
 * BROADCAST_UPDATE_ICON broadcast names its id. The receiver is registered in onCreate and
 * unregistered in onDestroy, but the fragment is only looked up in onResume. Broadcasts that
 * arrive before the first resume therefore find no fragment and are dropped.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jmedia.fragment.MovieListFragment;
import net.melsafen.jhub.jstore.activity.BaseFragmentActivity;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;

public class MovieListFragmentActivity extends BaseFragmentActivity {

    private MovieListFragment listFragment;


    private BroadcastReceiver iconReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing PARAM_UUID reads as 0, and that id is passed on for removal. The same
            // action makes the detail activity reload its cover instead.
            Long movieId = intent.getExtras().getLong(
                    "PARAM_UUID");
            if (listFragment != null)
                listFragment.removeContent(movieId);

        }
    };


    @Override
    public void onBackPressed() {
        // Back sends SWITCH_TAB instead of finishing; only the header's back button finishes this
        // activity.
        BroadcastHandler.sendBroadcast("SWITCH_TAB");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_movie_fragment_layout);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.movie_list_title);

        registerReceiver(iconReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"), JHubApp.me
                .getReceiverPermission(), null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GeneralUtil.unregisterSafely(this, iconReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up again from R.id.titles on every resume.
        listFragment = (MovieListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.titles);
    }
}
