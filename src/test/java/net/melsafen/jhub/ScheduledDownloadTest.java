package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;

import java.util.Date;

import net.melsafen.ui.TimeInput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/**
 * Scheduled download: a free app's page schedules its download for a window that opens at the next
 * minute; an empty window is refused; nothing starts before the window; the resume alarm then
 * starts the download, which ends at the installer and is listed as downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduledDownloadTest {

    /** The services that the test ran end with its process, as PushMessageTest's do. */
    @After
    public void endProcess() throws Exception {
        DeviceSteps.stopServices();
    }

    @Test
    public void aScheduledDownloadStartsWhenItsWindowOpens() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("sara");
        DeviceSteps.runServices(); // ScheduleService, which the app starts: it registers the download receiver for the queue's changes
        Activity page = AppInstallTest.detailPage("APP", 101);
        page.findViewById(R.id.btnSchedule).performClick();
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++)
            Screens.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("schedule dialog: " + Screens.texts(dialog.getWindow().getDecorView())
                + "\n   picture: " + Screens.shot(dialog.getWindow().getDecorView(), "schedule-dialog"));
        TimeInput from = dialog.findViewById(R.id.fromTime);
        TimeInput to = dialog.findViewById(R.id.toTime);
        long minute = 60000;
        long start = (System.currentTimeMillis() / minute + 1) * minute;
        from.setDate(new Date(start));
        to.setDate(new Date(start));
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(dialog.isShowing()); // an empty window is refused
        to.setDate(new Date(start + 60 * minute));
        dialog.findViewById(android.R.id.button1).performClick();
        Screens.idle(500);
        assertEquals(0, DeviceSteps.runServices()); // queued until its window opens

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm resume = null;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if ("net.melsafen.jhub.jstore.service.DownloadManager.resume".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                resume = alarm;
        assertNotNull(resume);
        Thread.sleep(Math.max(0, start - System.currentTimeMillis()) + 500);
        shadowOf(alarms).fireAlarm(resume);

        assertEquals("application/vnd.android.package-archive", DeviceSteps.installer().getType());
        assertTrue(DeviceSteps.downloads(page.getString(R.string.downloaded)).contains(page.getString(R.string.downloaded)));
    }
}
