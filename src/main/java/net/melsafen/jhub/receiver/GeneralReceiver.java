package net.melsafen.jhub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.http.RequestTask;

public class GeneralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("net.melsafen.jhub.SIGNOUT")) {
            RequestTask.signOut();
        }
    }
}
