package net.melsafen.jhub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.jhub.jstore.service.PackageChangeHandler;

/**
 * Hands the system's package added, replaced and removed broadcasts to PackageChangeHandler.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PackageChangeHandler.getInstance().handlePackageIntent(intent);
	}
}
