/*
 * Hosts the player fragment as a tab and relays playback broadcasts to it. Five receivers are
 * created in onCreate, registered in onResume right after the fragment is looked up, and
 * unregistered in onPause. Playback updates therefore reach the fragment only while this activity
 * is in the foreground. Volume keys are routed to the fragment rather than handled by the system,
 * and Back is swallowed while a player fragment is refreshing.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jmedia.fragment.PlayerFragment;
import net.melsafen.jhub.jstore.activity.BaseFragmentActivity;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;

public class PlayerFragmentActivity extends BaseFragmentActivity {

    @Override
    public void onBackPressed() {
        // isRefreshing is ORed over every PlayerFragment attached to the support manager, so a
        // single refreshing fragment is enough to ignore Back.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean refreshing = false;
        for (Fragment frag : fragments) {
            if (frag instanceof PlayerFragment) {
                refreshing |= ((PlayerFragment) frag).isRefreshing();
            }
        }

        // Back never calls super; when no fragment is refreshing it only sends SWITCH_TAB.
        if (!refreshing)
            BroadcastHandler.sendBroadcast("SWITCH_TAB");
    }

    /**
     * Assigned in onResume from R.id.player_ before the receivers are registered, so they always
     * call the fragment found on the latest resume.
     */
    private PlayerFragment playerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh receiver instances are made on each creation; they are registered together in
        // onResume and unregistered together in onPause.
        updateReceiver = new UpdateReceiver();
        startReceiver = new StartReceiver();
        pauseReceiver = new PauseReceiver();
        stopReceiver = new StopReceiver();
        equalizerReceiver = new EqualizerReceiver();
        setContentView(R.layout.player_fragment_layout);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnEqu).setVisibility(View.VISIBLE);
        findViewById(R.id.btnEqu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header's equalizer button delegates to the fragment.
                playerFragment.onEqualizerPressed();
            }
        });
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.player_title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume up and volume down become raise and lower adjustments made by the fragment; every
        // other key falls through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                playerFragment.adjustVolume(keyCode, AudioManager.ADJUST_RAISE);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                playerFragment.adjustVolume(keyCode, AudioManager.ADJUST_LOWER);
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // After a volume change the fragment's auto-hide is rescheduled and setInteracting is
        // called with 0. Returning true consumes the key, so the system's own volume handling does
        // not also run.
        playerFragment.scheduleAutoHide();
        playerFragment.setInteracting(0);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the five registrations made in onResume.
        GeneralUtil.unregisterSafely(this, startReceiver);
        GeneralUtil.unregisterSafely(this, pauseReceiver);
        GeneralUtil.unregisterSafely(this, updateReceiver);
        GeneralUtil.unregisterSafely(this, stopReceiver);
        GeneralUtil.unregisterSafely(this, equalizerReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        playerFragment = (PlayerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.player_);
        // Each action maps to one fragment call: UPDATE, START, PAUSE and STOP. press_equalizer
        // opens the equalizer screen instead, and all five require the app's receiver permission.
        registerReceiver(updateReceiver, new IntentFilter(
                "net.melsafen.jhub.jmediahub.UPDATE"), JHubApp.me
                .getReceiverPermission(), null);
        registerReceiver(startReceiver, new IntentFilter(
                "net.melsafen.jhub.jmediahub.START"), JHubApp.me
                .getReceiverPermission(), null);
        registerReceiver(pauseReceiver, new IntentFilter(
                "net.melsafen.jhub.jmediahub.PAUSE"), JHubApp.me
                .getReceiverPermission(), null);
        registerReceiver(stopReceiver, new IntentFilter(
                "net.melsafen.jhub.jmediahub.STOP"), JHubApp.me
                .getReceiverPermission(), null);
        registerReceiver(equalizerReceiver, new IntentFilter("press_equalizer"), JHubApp.me
                .getReceiverPermission(), null);
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The whole intent is passed on for the fragment to read.
            playerFragment.handlePlaybackUpdate(intent);
        }
    }

    private class StartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playerFragment.handleResuming(intent);
        }
    }

    private class PauseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A pause only resets the play button; no other player state is touched here.
            playerFragment.resetPlayButton();
        }
    }

    private class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playerFragment.onPlaybackStopped();
        }
    }

    private class EqualizerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opens the equalizer as a separate activity; because this receiver is registered only
            // while resumed, a broadcast sent while paused opens nothing.
            Intent open = new Intent(PlayerFragmentActivity.this, EqualizerFragmentActivity.class);
            startActivity(open);
        }
    }

    /**
     * Kept as fields so onPause unregisters the same instances that onResume registered.
     */
    private BroadcastReceiver updateReceiver, startReceiver, pauseReceiver, stopReceiver, equalizerReceiver;

}
