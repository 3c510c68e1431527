/*
 * Keeps a home-screen widget showing how many updates JHubApp reports, redrawing it on the system
 * update broadcast and on ACTION_UPDATE_DATA_DONE. Each redraw replaces the whole layout on every
 * instance, so the tap handler is bound again each time.
 */
package net.melsafen.jhub.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import app.util.DeviceUtils;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;

public class UpdateWidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Deletion is handled here without super.onReceive, so onDeleted runs only through this
		// call and only for a valid id in the extras.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
			final Bundle extras = intent.getExtras();
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			if (intent.getAction().equals("ACTION_UPDATE_DATA_DONE")) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				updateWidget(context, appWidgetManager);
			}
			// Runs for every other action, so standard widget broadcasts still reach onUpdate.
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidget(context, appWidgetManager);
	}

	private static PendingIntent createOpenAppIntent(Context context) {
		// FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent for the launch intent on
		// each redraw.
		return PendingIntent.getActivity(context, 0, GeneralUtil.getLaunchIntent(context),
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_update);

		remoteViews.setOnClickPendingIntent(R.id.root, createOpenAppIntent(context));

		int updateCount = JHubApp.me.getUpdateCount(true);

		// A count of 0 or less hides the badge; a count of 3 is shown as the string
		// DeviceUtils.toPersianDigits returns for "3".
		if (updateCount>0) {
			remoteViews.setViewVisibility(R.id.textUpdatesAvailableCount, View.VISIBLE);
			remoteViews.setTextViewText(R.id.textUpdatesAvailableCount, DeviceUtils.toPersianDigits(String.valueOf(updateCount)));
		} else {
			remoteViews.setViewVisibility(R.id.textUpdatesAvailableCount, View.GONE);
		}

		ComponentName parshubUpdateWidget = new ComponentName(context.getPackageName(),
				UpdateWidgetProvider.class.getName());

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(parshubUpdateWidget, remoteViews);
	}
}
