package net.melsafen.jhub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.PackageChangeHandler;

/**
 * Hands the system's package added, replaced and removed broadcasts to AppService (stale update
 * rows and APKs) and to PackageChangeHandler (the server's count).
 */
public class PackageChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppService.getInstance().handlePackageEvent(context, intent.getData().getSchemeSpecificPart(), intent.getAction());
		PackageChangeHandler.getInstance().handlePackageIntent(intent);
	}
}
