package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.jstore.service.ScheduleService;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.widgets.JMediaHubWidgetProvider;
import net.melsafen.jhub.widgets.UpdateWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets, placed and updated as the launcher and the system do. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    /** What the widget shows: the text of the view, or "" when it is hidden. */
    private String shown(int widgetId, int viewId) throws Exception {
        View root = host.getViewFor(widgetId);
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 600, 200);
        Screens.shot(root, "widget-" + host.getAppWidgetProviderFor(widgetId).getClass().getSimpleName());
        View view = root.findViewById(viewId);
        String text = view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : "";
        System.out.println("widget " + widgetId + " shows: " + text);
        return text;
    }

    /** The system's broadcast to the widgets of this app, as when one is placed or due. */
    private void system(String action, int widgetId) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void updateWidgetShowsTheCountOfUpdatesFound() throws Exception {
        StartTest.startServer();
        int widget = host.createWidget(UpdateWidgetProvider.class, R.layout.widget_update);
        system(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget);
        assertEquals("", shown(widget, R.id.textUpdatesAvailableCount));

        // an older Pocket Notes is installed; the update alarm finds the newer version
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(notes);
        Robolectric.buildService(ScheduleService.class).create();
        app.sendBroadcast(new Intent(app.getPackageName() + ".update.ALARM"));
        for (int i = 0; i < 100 && shown(widget, R.id.textUpdatesAvailableCount).isEmpty(); i++)
            Screens.idle(100);
        assertEquals("۱", shown(widget, R.id.textUpdatesAvailableCount));
    }

    @Test
    public void playerWidgetShowsTheTrackPlaying() throws Exception {
        int widget = host.createWidget(JMediaHubWidgetProvider.class, R.layout.widget_player);
        system(AppWidgetManager.ACTION_APPWIDGET_ENABLED, widget);
        assertEquals(app.getString(R.string.parshub_music), shown(widget, R.id.widget_name));

        // a track of an album is played, as the album screen sets it before it starts playback
        Content album = new Content();
        album.setUuid(301L);
        album.setName("Morning Album");
        Track track = new Track();
        track.setUuid(3011L);
        track.setTitle("Sunrise");
        track.setLength(180);
        track.setContent(album);
        PlayListService.getInstance().setTransientList(Collections.singletonList(track), "MUSIC", 301L);
        PlayListService.getInstance().setCurrentPlayList(-1, 0);
        system(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget);
        assertEquals("Morning Album - Sunrise", shown(widget, R.id.widget_name));

        // the playback service's stop, sent to the widget as it sends it
        app.sendBroadcast(new Intent(app, JMediaHubWidgetProvider.class).setAction("net.melsafen.jhub.jmediahub.STOP"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.parshub_music), shown(widget, R.id.widget_name));
        assertEquals(View.VISIBLE, host.getViewFor(widget).findViewById(R.id.btn_play).getVisibility());

        // the idle views keep the buttons' taps, which reach the playback service
        assertEquals(true, host.getViewFor(widget).findViewById(R.id.btn_play).hasOnClickListeners());
    }
}
