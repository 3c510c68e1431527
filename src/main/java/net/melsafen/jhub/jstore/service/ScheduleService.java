package net.melsafen.jhub.jstore.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.receiver.UpdateAlarmReceiver;

/**
 * Started by JHubApp on every start of the process. The update alarm (UpdateAlarmHelper,
 * BootReceiver) and the timed-download alarms (DownloadScheduleReceiver) are implicit broadcasts,
 * which reach only receivers registered at run time, so this service keeps both receivers
 * registered while the process lives.
 */
public class ScheduleService extends Service {

	private UpdateAlarmReceiver updateAlarmReceiver = new UpdateAlarmReceiver();

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(updateAlarmReceiver, new IntentFilter(getPackageName() + ".update.ALARM"));

		// Any action other than the three named ones (date, time or zone changed) re-arms the timers.
		IntentFilter filter = new IntentFilter("net.melsafen.jhub.jstore.service.DownloadManager.resume");
		filter.addAction("net.melsafen.jhub.jstore.service.DownloadManager.DOWNLOAD_CHECK_CURRENT_DOWNLOAD_FOR_STOP");
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(DownloadScheduleReceiver.getInstance(), filter);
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
		unregisterReceiver(updateAlarmReceiver);
		unregisterReceiver(DownloadScheduleReceiver.getInstance());
		super.onDestroy();
	}
}
