/*
 * Runs an OBB download that DownloadManager has dispatched. createDownloadTask returns a task
 * whose run reads the intent extras, builds an ObbDownloader, starts it, and then calls
 * stopSelfResult with this start id. cancel stops the downloader only once run has created it.
 * Binding is not supported.
 */
package net.melsafen.jhub.jstore.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
public class ObbDownloadService extends AppDownloadService {

	TagLogger log = LoggerFactory.getInstance().getLogger(ObbDownloadService.class.getSimpleName());
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public ServiceTask createDownloadTask(final Intent intent, final int startId) {
		return new ServiceTask() {
			ObbDownloader downloader;

			@Override
			public void cancel() {
				if (downloader != null)
					downloader.cancel();
			}

			@Override
			public void run() {
				Bundle extras = intent.getExtras();
				// Bundle.getLong returns 0 for any long extra that is missing.
				Long dwnId = extras.getLong("dwnId");
				Long uuid = extras.getLong("uuid");
				String title = extras.getString("title");
				Long code = extras.getLong("versionCode");
				String name = extras.getString("versionName");
				String type = extras.getString("type");
				String dispatch = extras.getString("dispatch");
				String packageName = extras.getString("packageName");
				String obbData = extras.getString("obbData");
				
				downloader = new ObbDownloader(dwnId, uuid, title, code, type, packageName, obbData);
				downloader.start();

				// stopSelfResult stops the service only if startId is its latest start request.
				stopSelfResult(startId);
			}
		};
	}

}
