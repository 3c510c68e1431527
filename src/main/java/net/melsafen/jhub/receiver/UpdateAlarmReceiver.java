/*
 * Starts a scheduled automatic update run each time a broadcast arrives, first logging the action,
 * the wall-clock time and the elapsed time since boot.
 */
package net.melsafen.jhub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
import net.melsafen.jhub.service.UpdateService;

/**
 * simple receiver for the update alarm for check update services for jhub
 * 
 */
public class UpdateAlarmReceiver extends BroadcastReceiver {

	/**
	 * Set in the constructor, so each receiver instance gets its own logger.
	 */
	private TagLogger logger;

	public UpdateAlarmReceiver() {
		logger = LoggerFactory.getInstance().getLogger("UpdateAlarmReceiver");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.info(intent.getAction() + " "
				+ new java.util.Date().toString() + " "
				+ SystemClock.elapsedRealtime());

		UpdateService.startUpdate(context,
				UpdateService.Trigger.SCHEDULE_AUTO);

	}

}
