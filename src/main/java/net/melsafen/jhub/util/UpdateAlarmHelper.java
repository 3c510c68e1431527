/*
 * Keeps one repeating alarm that broadcasts the package's update action. ensureUpdateAlarm checks
 * with FLAG_NO_CREATE whether a matching PendingIntent exists and schedules the alarm only if it
 * does not. The request code 980 and the action string must match in both methods for that check
 * to find it.
 */
package net.melsafen.jhub.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;

public class UpdateAlarmHelper {

    private static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("UpdateAlarmManagerHelper");

    public static void ensureUpdateAlarm(Context context) {
        boolean alarmUp = isUpdateAlarmSet(context);
        log.debug("Update alarm is " + (alarmUp ? "working" : "not working"));
        if (!alarmUp) {
            log.debug("Set update alarm");
            scheduleUpdateAlarm(context);
        }
    }

    private static boolean isUpdateAlarmSet(Context context) {
        return PendingIntent.getBroadcast(context, 980, new Intent(JHubApp.me.getPackageName() + ".update.ALARM"),
                PendingIntent.FLAG_NO_CREATE) != null;
    }

    public static void scheduleUpdateAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 980, new Intent(JHubApp.me.getPackageName() + ".update.ALARM"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The first trigger is 1000*60*15 = 900000 ms on the since-boot clock, and the alarm wakes
        // the device. The repeat interval comes from an integer resource. FLAG_UPDATE_CURRENT
        // reuses the existing PendingIntent, so scheduling again replaces the earlier alarm.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000 * 60 * 15, context.getResources().getInteger(R.integer.updateIntervalMillis), pi);
    }

}
