package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Download and install a free app from its detail page: signed out, Download asks for a sign-in;
 * signed in, the package that the server serves is downloaded and handed to the installer; the
 * system's PACKAGE_ADDED then turns the button into the app's launcher and removes the download's
 * file, and the downloads screen lists the app as installed. A game's data file (OBB) is fetched
 * once by its page (a spoiled one refused by its crc), goes into the game's folder when the game is
 * installed, and the launch button then starts the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppInstallTest {

    /** The services that the test ran end with its process, as PushMessageTest's do. */
    @After
    public void endProcess() throws Exception {
        DeviceSteps.stopServices();
    }

    static Activity detailPage(String type, long uuid) throws Exception {
        // A new process: the file provider's paths of an earlier test's folders are forgotten.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Activity page = Screens.start(GeneralUtil.createContentIntent(RuntimeEnvironment.getApplication(), type, uuid,
                null, null, null, null, null, null, null, null, null));
        for (int i = 0; i < 100 && page.findViewById(R.id.contentPanel).getVisibility() != View.VISIBLE; i++)
            Screens.idle(50);
        return page;
    }

    /**
     * The system's installer: it reads the package and installs it with its launcher activity, then
     * tells the apps (PACKAGE_ADDED).
     */
    static PackageInfo install(File apk) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = packages.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
        ActivityInfo main = info.activities[0];
        info.activities = null; // added with its filter (Robolectric reads no filters from a PackageInfo)
        shadowOf(packages).installPackage(info);
        shadowOf(packages).addOrUpdateActivity(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packages).addIntentFilterForActivity(new ComponentName(info.packageName, main.name), launcher);
        // Robolectric registers the manifest's receivers with their actions only, so the system's
        // broadcast goes to the one PackageManager resolves (and to the running receivers it matches).
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)).putExtra(Intent.EXTRA_UID, 10100);
        for (ResolveInfo receiver : packages.queryBroadcastReceivers(added, 0))
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(added).setClassName(RuntimeEnvironment.getApplication(), receiver.activityInfo.name));
        return info;
    }

    @Test
    public void aFreeAppIsDownloadedInstalledAndOffersToOpen() throws Exception {
        StartTest.startServer();
        Activity page = detailPage("APP", 101);
        TextView button = page.findViewById(R.id.btnBuy);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        assertEquals(SignInUpActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        AccountJobs.signIn("sara");
        button.performClick();
        assertEquals("application/vnd.android.package-archive", DeviceSteps.installer().getType());

        File apk = FileHelper.getApkFile("org.example.notes", "3");
        PackageInfo info = install(apk);
        assertEquals("org.example.notes", info.packageName);
        assertEquals(3, info.versionCode);
        for (int i = 0; i < 50 && !button.getText().toString().equals(page.getString(R.string.lunch)); i++)
            Screens.idle(100);
        System.out.println("detail page: " + Screens.texts(page.getWindow().getDecorView())
                + "\n   picture: " + Screens.shot(page.getWindow().getDecorView(), "app-installed"));
        assertEquals(page.getString(R.string.lunch), button.getText().toString());
        assertFalse(apk.exists()); // the installed app's download is removed
        assertTrue(DeviceSteps.downloads(page.getString(R.string.installed)).contains(page.getString(R.string.installed)));
    }

    @Test
    public void aGamesRefusedDataFileWaitsForDownloadAndIsInItsFolderWhenTheGameStarts() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("sara");
        // the user has granted storage, which from target 23 is granted at run time (the page asks); it has room
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        String obb = "main.1.org.example.game4.obb";
        // a spoiled part of the data file, left by an earlier download: the whole is refused by its crc, as a package is
        Files.write(FileHelper.getObbTempFile(obb).toPath(), new byte[10240]);

        // the page fetches the game's data file at once; it is refused by its crc, and not fetched again while the
        // page stays open, though the page rebinds half a second after each download change
        Activity page = detailPage("GAME", 107);
        NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        String refused = "File Star Pilot " + page.getString(R.string.failed_crc_check);
        for (int i = 0, after = 0; i < 200 && after < 30; i++) {
            DeviceSteps.runServices();
            Thread.sleep(100);
            Screens.idle(100);
            after = shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> refused.equals(String.valueOf(
                    n.extras.get(Notification.EXTRA_TEXT)))) ? after + 1 : 0;
        }
        assertEquals(1, shadowOf(notifications).getAllNotifications().stream().filter(n -> refused.equals(String.valueOf(
                n.extras.get(Notification.EXTRA_TEXT)))).count());
        File staged = FileHelper.getObbFileForPackage(obb);
        assertFalse(staged.exists());
        assertNull(DownloadScheduleReceiver.getInstance().findDownloadByObb(107, 1L, obb));
        TextView button = page.findViewById(R.id.btnBuy);
        System.out.println("game page: " + Screens.texts(page.getWindow().getDecorView())
                + "\n   picture: " + Screens.shot(page.getWindow().getDecorView(), "game-page"));

        // Download fetches the package and the data file, whole, into the store's folder
        button.performClick();
        assertEquals("application/vnd.android.package-archive", DeviceSteps.installer().getType());
        for (int i = 0; i < 100 && staged.length() != 64 * 1024; i++) {
            DeviceSteps.runServices();
            Thread.sleep(100);
            Screens.idle(100);
        }
        assertEquals(64 * 1024, staged.length());
        install(FileHelper.getApkFile("org.example.game4", "1"));
        for (int i = 0; i < 50 && !button.getText().toString().equals(page.getString(R.string.lunch)); i++) {
            DeviceSteps.runServices();
            Screens.idle(100);
        }
        System.out.println("game installed: " + Screens.texts(page.getWindow().getDecorView())
                + "\n   picture: " + Screens.shot(page.getWindow().getDecorView(), "game-installed"));
        button.performClick();
        Intent game = shadowOf(page).getNextStartedActivity();
        assertNotNull(game);
        assertEquals("org.example.game4", page.getPackageManager().resolveActivity(game, 0).activityInfo.packageName);
        assertEquals(64 * 1024, FileHelper.getObbFile("org.example.game4", obb).length());
        assertFalse(staged.exists());
    }
}
