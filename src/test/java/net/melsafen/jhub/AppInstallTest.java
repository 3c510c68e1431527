package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Download and install a free app from its detail page: signed out, Download asks for a sign-in;
 * signed in, the package that the server serves is downloaded and handed to the installer; the
 * system's PACKAGE_ADDED then turns the button into the app's launcher and removes the download's
 * file, and the downloads screen lists the app as installed.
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

        // The system's installer: it reads the package and installs it, then tells the apps.
        File apk = FileHelper.getApkFile("org.example.notes", "3");
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        assertEquals("org.example.notes", info.packageName);
        assertEquals(3, info.versionCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Robolectric registers the manifest's receivers with their actions only, so the system's
        // broadcast goes to the one PackageManager resolves (and to the running receivers it matches).
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notes")).putExtra(Intent.EXTRA_UID, 10100);
        for (ResolveInfo receiver : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(added, 0))
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(added).setClassName(page, receiver.activityInfo.name));
        for (int i = 0; i < 50 && !button.getText().toString().equals(page.getString(R.string.lunch)); i++)
            Screens.idle(100);
        System.out.println("detail page: " + Screens.texts(page.getWindow().getDecorView())
                + "\n   picture: " + Screens.shot(page.getWindow().getDecorView(), "app-installed"));
        assertEquals(page.getString(R.string.lunch), button.getText().toString());
        assertFalse(apk.exists()); // the installed app's download is removed
        assertTrue(DeviceSteps.downloads(page.getString(R.string.installed)).contains(page.getString(R.string.installed)));
    }
}
