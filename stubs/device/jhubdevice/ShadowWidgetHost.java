package jhubdevice;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The device's widget host, the part that Robolectric's AppWidgetManager lacks: views sent to a
 * provider (updateAppWidget(ComponentName, RemoteViews), as both of the app's widget providers
 * send them) go to each of its placed widgets, as the system's widget service passes them on. As
 * there, a full update replaces a widget's views, and a partial one is laid over them.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		update(getAppWidgetIds(provider), views, true);
	}

	@Implementation
	protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
		update(appWidgetIds, views, false);
	}

	private void update(int[] appWidgetIds, RemoteViews views, boolean replace) {
		boolean recreate = getAlwaysRecreateViewsDuringUpdate();
		setAlwaysRecreateViewsDuringUpdate(replace);
		updateAppWidget(appWidgetIds, views);
		setAlwaysRecreateViewsDuringUpdate(recreate);
	}
}
