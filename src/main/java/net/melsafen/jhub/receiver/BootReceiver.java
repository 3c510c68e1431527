/*
 * Schedules a repeating, device-waking alarm whenever a broadcast arrives, firing the package's
 * ".update.ALARM" action.
 */
package net.melsafen.jhub.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.jhub.JHubApp;

/**
 * simple receiver for start alarm on boot for check update services for jhub
 * 
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Set the alarm here.
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is fifteen minutes of elapsed time since boot, then roughly every
        // twelve hours; a fixed request code with FLAG_UPDATE_CURRENT yields an equal
        // PendingIntent, so a repeat call replaces the alarm.
        mgr.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_HALF_DAY,
                PendingIntent.getBroadcast(context, 0, new Intent(JHubApp.me
                        .getPackageName()
                        + ".update.ALARM"), PendingIntent.FLAG_UPDATE_CURRENT));

	}

}
