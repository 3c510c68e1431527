package net.melsafen.jhub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.jhub.service.CloudMessagingService;

/**
 * Receives the push socket's refresh (CloudMessagingHelper.sendRefreshBroadcast, on the server's
 * CHECK) and starts CloudMessagingService, which fetches, acknowledges and hands on the waiting
 * messages. The manifest declares it as its mirror GRMirror.
 */
public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CloudMessagingService.class));
    }
}
