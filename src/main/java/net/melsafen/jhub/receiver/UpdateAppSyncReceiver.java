package net.melsafen.jhub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.melsafen.jhub.jstore.service.StoreDataService;
import net.melsafen.jhub.service.UpdateChecker;
import net.melsafen.jhub.service.UpdateTrigger;
import net.melsafen.jhub.util.GeneralUtil;

/**
 * check for new added or removed app
 * 
 */
public class UpdateAppSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            if (intent.getData() != null) {
                String appPackageName = intent.getData()
                        .getSchemeSpecificPart();

                StoreDataService.getInstance().recordPackageChange(context,
                        appPackageName, intent.getAction());

                GeneralUtil.requestUpdateCheck(context,
                        UpdateTrigger.PACKAGE_CHANGE_AUTO.name(), null);

                UpdateChecker.syncPackages(context, new String[] { appPackageName });

            }

        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Uri uri;
            String packageName;
            if (intent.hasExtra(Intent.EXTRA_DATA_REMOVED)
                    && intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED)) {
                uri = intent.getData();
                packageName = uri.getSchemeSpecificPart();
                StoreDataService.getInstance().recordPackageChange(context, packageName,
                        intent.getAction());

                GeneralUtil.requestUpdateCheck(context, UpdateTrigger.PACKAGE_CHANGE_AUTO.name(),
                        null);

                UpdateChecker.syncPackages(context, new String[] { packageName });
            }

        }
    }

}
