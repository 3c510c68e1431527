/*
 * Shows the equalizer fragment in a dimmed window and forwards equalizer-state broadcasts to it
 * while in the foreground. Any pause both releases the receiver and finishes the activity, so
 * leaving the screen closes it.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jmedia.fragment.EqualizerFragment;
import net.melsafen.jhub.jstore.activity.BaseFragmentActivity;
import net.melsafen.jhub.util.GeneralUtil;

public class EqualizerFragmentActivity extends BaseFragmentActivity {

    private BroadcastReceiver equalizerReceiver;

    private EqualizerFragment equalizerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Sets the dim to 0.6 on a scale where 0 is no dimming and 1 is fully dark; it applies
        // because FLAG_DIM_BEHIND is set.
        getWindow().getAttributes().dimAmount = 0.6f;
        equalizerReceiver = new EqualizedReceiver();
        setContentView(R.layout.equalizer_fragment_layout);
    }

    @Override
    public void onPause() {
        super.onPause();
        GeneralUtil.unregisterSafely(this, equalizerReceiver);
        // Finishing on pause means this instance is never resumed again; a new launch builds a
        // fresh one.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is looked up before the receiver that uses it is registered.
        equalizerFragment = (EqualizerFragment) getSupportFragmentManager().findFragmentById(R.id.equalizer);
        registerReceiver(equalizerReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.EQUALIZED"),
                JHubApp.me.getReceiverPermission(), null);
    }

    private class EqualizedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            equalizerFragment.applyServiceState(intent);
        }
    }
}
