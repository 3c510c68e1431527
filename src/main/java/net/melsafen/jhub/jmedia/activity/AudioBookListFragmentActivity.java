/*
 * Hosts the AudioBookListFragment and drops list entries when an icon update is broadcast for
 * them. The icon receiver lives from onCreate to onDestroy, while the fragment reference is
 * refreshed on each resume.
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
import net.melsafen.jhub.jmedia.fragment.AudioBookListFragment;
import net.melsafen.jhub.jstore.activity.BaseFragmentActivity;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;

public class AudioBookListFragmentActivity extends BaseFragmentActivity {

    private AudioBookListFragment listFragment;

    private BroadcastReceiver iconUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getLong gives 0 when PARAM_UUID is absent, so such a broadcast asks the list to
            // remove uuid 0.
            Long uuid = intent.getExtras().getLong("PARAM_UUID");
            // The fragment is set only in onResume, so broadcasts that arrive before the first
            // resume are ignored.
            if (listFragment != null) {
                listFragment.removeContent(uuid);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back broadcasts SWITCH_TAB; the on-screen back button finishes instead.
        BroadcastHandler.sendBroadcast("SWITCH_TAB");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_audio_book_fragment_layout);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.audio_book_list_title);

        // Registered with the app's receiver permission, so only senders holding it are delivered.
        registerReceiver(iconUpdateReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"),
                JHubApp.me.getReceiverPermission(), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GeneralUtil.unregisterSafely(this, iconUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        listFragment = ((AudioBookListFragment) getSupportFragmentManager().findFragmentById(R.id.titles));
    }
}
