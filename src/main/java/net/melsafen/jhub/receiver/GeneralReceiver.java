/*
 * Signs the current account out when a broadcast with the sign-out action arrives; broadcasts with
 * any other action are ignored.
 */
package net.melsafen.jhub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.jhub.util.AccountUtil;

public class GeneralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("net.melsafen.jhub.SIGNOUT")) {
            AccountUtil.signOut(context, null);
        }
    }
}
