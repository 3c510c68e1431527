package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.service.file.FileHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Updates: with an older version of a catalogue app installed, the update alarm finds the newer
 * one and notifies; the notification opens the downloads screen, where the Updates tab, tapped, lists the app, and its Update
 * downloads the new version to the installer; installed, it is listed as such, and the Installed
 * tab lists the apps on the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateListTest {

    /** The services that the test ran end with its process, as PushMessageTest's do. */
    @After
    public void endProcess() throws Exception {
        DeviceSteps.stopServices();
    }

    @Test
    public void theUpdateAlarmsUpdateIsInstalledFromTheUpdatesTab() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("sara");
        PackageInfo tiles = new PackageInfo();
        tiles.packageName = "org.example.tiles";
        tiles.versionCode = 1;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tiles);

        // The user taps the update alarm's notification: its contentIntent opens the downloads screen.
        Notification notification = DeviceSteps.updateAlarm();
        Activity downloads = Screens.start(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(downloads instanceof DownloadListActivity);
        RecyclerView list = DeviceSteps.tab(downloads, downloads.getString(R.string.updates), "Tile Puzzle");
        assertTrue(DeviceSteps.allTexts(list).contains("Tile Puzzle"));
        for (int i = 0; i < list.getChildCount(); i++)
            if (DeviceSteps.allTexts(list.getChildAt(i)).contains("Tile Puzzle"))
                list.getChildAt(i).findViewById(R.id.btnDownload).performClick();
        assertEquals("application/vnd.android.package-archive", DeviceSteps.installer().getType());

        // The system's installer installs the new version.
        PackageInfo update = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageArchiveInfo(FileHelper.getApkFile("org.example.tiles", "12").getPath(), 0);
        assertEquals(12, update.versionCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(update);
        String installed = downloads.getString(R.string.installed);
        assertTrue(DeviceSteps.allTexts(DeviceSteps.tab(downloads, downloads.getString(R.string.downloads_and_stuff), installed)).contains(installed));
        // the Installed tab lists the apps that the user installed, with a launcher entry or none
        List<String> apps = DeviceSteps.allTexts(DeviceSteps.tab(downloads, installed, "Tile Puzzle"));
        assertTrue(apps.toString(), apps.containsAll(Arrays.asList("JHub", "Tile Puzzle")));
    }
}
