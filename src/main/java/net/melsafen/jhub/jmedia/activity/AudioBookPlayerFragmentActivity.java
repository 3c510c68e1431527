/*
 * Hosts the audio book player fragment and routes playback broadcasts, volume keys and equalizer
 * requests to it. Receivers are created in onCreate but registered in onResume and released in
 * onPause, so all of them act only in the foreground. The fragment reference is set in onResume,
 * so the equalizer button, volume keys and receivers rely on the activity having resumed at least
 * once. Back switches tabs unless some player fragment is refreshing.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jmedia.fragment.ABookPlayerFragment;
import net.melsafen.jhub.jmedia.fragment.PlayerFragment;
import net.melsafen.jhub.jstore.activity.BaseFragmentActivity;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;

public class AudioBookPlayerFragmentActivity extends BaseFragmentActivity {

    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver startReceiver;
    private BroadcastReceiver pauseReceiver;
    private BroadcastReceiver stopReceiver;
    private BroadcastReceiver equalizerReceiver;
    private ABookPlayerFragment audioBookPlayerFragment;


    @Override
    public void onBackPressed() {
        // Uses the non-short-circuit | so every PlayerFragment is asked; if any reports
        // isRefreshing, back does nothing at all.
        boolean handled = false;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof PlayerFragment) {
                PlayerFragment pf = (PlayerFragment) f;
                handled = handled | pf.isRefreshing();
            }
        }
        if (!handled) {
            BroadcastHandler.sendBroadcast("SWITCH_TAB");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here; registration waits for onResume.
        updateReceiver = new PlayerUpdateReceiver();
        startReceiver = new PlayerStartReceiver();
        pauseReceiver = new PlayerPauseReceiver();
        stopReceiver = new PlayerStopReceiver();
        equalizerReceiver = new OpenEqualizerReceiver();

        setContentView(R.layout.audio_book_player_fragment_layout);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The equalizer button is shown on this screen and forwards presses to the fragment.
        findViewById(R.id.btnEqu).setVisibility(View.VISIBLE);
        findViewById(R.id.btnEqu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioBookPlayerFragment.onEqualizerPressed();
            }
        });
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.player_title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume up passes +1 and volume down -1 to the fragment; every other key goes to the
        // default handling and returns its result.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioBookPlayerFragment.adjustVolume(keyCode, 1);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioBookPlayerFragment.adjustVolume(keyCode, -1);
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // After a volume key the auto-hide timer is rescheduled and the interaction value reset to
        // 0; returning true marks the key as consumed.
        audioBookPlayerFragment.scheduleAutoHide();
        audioBookPlayerFragment.setInteracting(0);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases all five receivers registered in onResume, including the equalizer receiver.
        GeneralUtil.unregisterSafely(this, startReceiver);
        GeneralUtil.unregisterSafely(this, pauseReceiver);
        GeneralUtil.unregisterSafely(this, updateReceiver);
        GeneralUtil.unregisterSafely(this, stopReceiver);
        GeneralUtil.unregisterSafely(this, equalizerReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up on every resume, before the receivers that use it are registered.
        audioBookPlayerFragment = (ABookPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_);

        // Registered with the app's receiver permission and a null scheduler, so only permitted
        // senders are delivered and handlers run on the main thread.
        registerReceiver(updateReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.UPDATE"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(startReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.START"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(pauseReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.PAUSE"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(stopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"), JHubApp.me.getReceiverPermission(), null);
        // An equalizer request opens ABookEqualizerFragmentActivity only while this player is in the
        // foreground.
        registerReceiver(equalizerReceiver, new IntentFilter("press_equalizer"),
                JHubApp.me.getReceiverPermission(), null);
    }

    private class OpenEqualizerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts the equalizer screen with an explicit intent to
            // ABookEqualizerFragmentActivity; the broadcast's contents are not read.
            Intent launchIntent = new Intent(AudioBookPlayerFragmentActivity.this, ABookEqualizerFragmentActivity.class);
            startActivity(launchIntent);
        }
    }

    /**
     * Update and start forward the intent to the fragment; stop and pause call it without the
     * intent.
     */
    private class PlayerUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            audioBookPlayerFragment.handlePlaybackUpdate(intent);
        }
    }

    private class PlayerStopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            audioBookPlayerFragment.onPlaybackStopped();
        }
    }

    private class PlayerPauseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            audioBookPlayerFragment.resetPlayButton();
        }
    }

    private class PlayerStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            audioBookPlayerFragment.handleResuming(intent);
        }
    }
}
