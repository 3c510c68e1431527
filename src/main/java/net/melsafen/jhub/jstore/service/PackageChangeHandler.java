/*
 * Turns package install, update and uninstall broadcasts into server update-count calls.
 * handlePackageIntent reads the replacing and data-removed flags and maps each broadcast action
 * with its expected flag combination to ADD, REPLACE or REMOVE. It then enqueues a
 * PackageUpdateTask with the package name, its installed version code and the cloud messaging
 * registration id read at that moment. Each task runs off the calling thread through AsyncTask's
 * default executor and calls ApiService.updateCount.
 */
package net.melsafen.jhub.jstore.service;

import android.content.Intent;
import android.os.AsyncTask;

import app.log.LoggerFactory;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.CloudMessagingHelper;

public class PackageChangeHandler {

	static {
		LoggerFactory.getInstance().getLogger("PackageChangeService");
	}
	
	private static PackageChangeHandler getInstance;
	
	public static PackageChangeHandler getInstance() {
		if (getInstance == null) {
			getInstance = new PackageChangeHandler();
		}
		return getInstance;
	}
	
	private void enqueue(String packageName, Integer appId, String action, String source) {
		Runnable task = new PackageUpdateTask(packageName, appId, action, source);
		AsyncTask.execute(task);
	}
	
	public void handlePackageIntent(Intent intent) {
        // Assumes the intent carries extras and package data; a missing flag reads as false.
        boolean isRemovingData = intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED);
        boolean isReplacing = intent.getExtras().getBoolean(Intent.EXTRA_REPLACING);
        String packageName = intent.getData().getSchemeSpecificPart();
        Integer appId = AppService.getInstance().getInstalledVersionCode(packageName);

        String action;
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // REMOVED is also sent during an update, with replacing set, so only a removal that is
            // not a replacement and does remove data counts as an uninstall. Other flag
            // combinations and other actions send nothing.
            if (!isReplacing && isRemovingData) {
                action = "REMOVE";
                enqueue(packageName, appId, action, CloudMessagingHelper.getRegistrationId());
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            if (isReplacing && !isRemovingData) {
                action = "REPLACE";
                enqueue(packageName, appId, action, CloudMessagingHelper.getRegistrationId());
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            if (!isReplacing && !isRemovingData) {
                action = "ADD";
                enqueue(packageName, appId, action, CloudMessagingHelper.getRegistrationId());
            }
        }
    }
	
	private class PackageUpdateTask implements Runnable {

		private String packageName;
		private Integer appId;
		private String action;
		private String source;
		
		public PackageUpdateTask(String packageName, Integer appId, String action, String source) {
			this.packageName = packageName;
			this.appId = appId;
			this.action = action;
			this.source = source;
		}
		
		@Override
		public void run() {
			// A version code of -1 is sent as null.
			ApiService.getInstance().updateCount(packageName, appId != -1 ? appId : null, action, source);
		}
		
	}
	
}
