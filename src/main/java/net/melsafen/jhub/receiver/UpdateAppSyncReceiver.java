/*
 * Reacts to packages being installed or removed by passing the change to the package handler and
 * then starting a full update check and a single-package check for that package. Other actions do
 * nothing.
 */
package net.melsafen.jhub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.melsafen.jhub.jstore.service.PackageChangeHandler;
import net.melsafen.jhub.service.UpdateService;

/**
 * check for new added or removed app
 * 
 */
public class UpdateAppSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            if (intent.getData() != null) {
                // The scheme-specific part of a package URI is the package name.
                String appPackageName = intent.getData()
                        .getSchemeSpecificPart();

                PackageChangeHandler.getInstance().handlePackageIntent(intent);

                UpdateService.startUpdate(context, UpdateService.Trigger.PACKAGE_CHANGE);

                UpdateService.startSingleUpdate(context, appPackageName, UpdateService.Trigger.PACKAGE_CHANGE);

            }

        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Uri uri;
            String packageName;
            // Removals are handled only when EXTRA_DATA_REMOVED is true, so a removal that keeps
            // the app's data, as during a replacement, is skipped.
            if (intent.hasExtra(Intent.EXTRA_DATA_REMOVED)
                    && intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED)) {
                uri = intent.getData();
                packageName = uri.getSchemeSpecificPart();
                PackageChangeHandler.getInstance().handlePackageIntent(intent);

                UpdateService.startUpdate(context, UpdateService.Trigger.PACKAGE_CHANGE);

                UpdateService.startSingleUpdate(context, packageName, UpdateService.Trigger.PACKAGE_CHANGE);
            }

        }
    }

}
