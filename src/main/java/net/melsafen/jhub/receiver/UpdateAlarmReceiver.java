package net.melsafen.jhub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import net.melsafen.logging.Logger;
import net.melsafen.logging.LoggerFactory;
import net.melsafen.jhub.service.UpdateChecker;
import net.melsafen.jhub.service.UpdateTrigger;

/**
 * simple receiver for the update alarm for check update services for jhub
 * 
 */
public class UpdateAlarmReceiver extends BroadcastReceiver {

	private Logger logger;

	public UpdateAlarmReceiver() {
		logger = LoggerFactory.getInstance().getLogger("UpdateAlarmReceiver");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.info(intent.getAction() + " "
				+ new java.util.Date().toString() + " "
				+ SystemClock.elapsedRealtime());

		UpdateChecker.check(context,
				UpdateTrigger.SCHEDULE_AUTO);

	}

}
