/*
 * Hosts the album list fragment under a title bar whose back button finishes the activity. From
 * creation to destruction it listens for "BROADCAST_UPDATE_ICON" broadcasts, guarded by the app's
 * receiver permission, and passes the long "PARAM_UUID" extra to the fragment's removeContent. The
 * fragment reference is looked up in onResume, so a broadcast that arrives before the first resume
 * is dropped by the null check. The system back key sends "SWITCH_TAB" instead of finishing.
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
import net.melsafen.jhub.jmedia.fragment.AlbumListFragment;
import net.melsafen.jhub.jstore.activity.BaseFragmentActivity;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;

public class AlbumListFragmentActivity extends BaseFragmentActivity {

    private BroadcastReceiver albumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // getLong yields 0 when the bundle has no "PARAM_UUID" entry.
            Long songId = extras.getLong("PARAM_UUID");
            if (albumFragment != null)
                albumFragment.removeContent(songId);
        }
    };

    private AlbumListFragment albumFragment;

    @Override
    public void onBackPressed() {
        // Unlike the on-screen back button, this does not call finish; the activity stays open.
        BroadcastHandler.sendBroadcast("SWITCH_TAB");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_album_fragment_layout);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.albumlist_title);

        registerReceiver(albumReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"), JHubApp.me.getReceiverPermission(), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the receiver lives as long as the activity
        // and not just while it is visible.
        GeneralUtil.unregisterSafely(this, albumReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looked up again on every resume so the receiver always targets the fragment currently
        // attached under R.id.titles.
        albumFragment = (AlbumListFragment) getSupportFragmentManager().findFragmentById(R.id.titles);

    }

}
