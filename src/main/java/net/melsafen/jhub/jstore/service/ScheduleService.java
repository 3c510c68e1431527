package net.melsafen.jhub.jstore.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import net.melsafen.jhub.JHubApp;

/**
 * Started by JHubApp on every start of the process. The manifest's receivers take the update alarm
 * (UARMirror) and the timed-download alarms and clock changes (DLMMirror); the download queue's
 * change broadcast has no manifest receiver, so this service keeps DownloadScheduleReceiver
 * registered for it while the process lives.
 */
public class ScheduleService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(DownloadScheduleReceiver.getInstance(),
				new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"),
				JHubApp.me.getReceiverPermission(), null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(DownloadScheduleReceiver.getInstance());
		super.onDestroy();
	}
}
