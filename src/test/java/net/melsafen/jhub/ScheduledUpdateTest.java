package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import net.melsafen.jhub.jstore.service.ScheduleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The update alarm that the start sets: while ScheduleService runs, the alarm's broadcast makes the
 * update check ask the server about the installed packages and keep the newer versions.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledUpdateTest {

    @Test
    public void updateAlarmFindsTheNewerVersionOfAnInstalledApp() throws Exception {
        StartTest.startServer();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.versionCode = 1;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
        Robolectric.buildService(ScheduleService.class).create().startCommand(0, 1);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("net.melsafen.jhub.update.ALARM"));
        for (int i = 0; i < 100 && JHubApp.me.getUpdateCount(false) == 0; i++)
            Screens.idle(100);

        assertEquals(1, JHubApp.me.getUpdateCount(false));
    }
}
