package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import jhubserver.StoreServer;
import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.jstore.activity.QrActivity;
import net.melsafen.jhub.jstore.activity.ShortenerActivity;
import net.melsafen.jhub.service.file.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Incoming links: the VIEW intents that a browser or a QR scanner sends, to the item's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksTest {

    /** Starts the activity that the device picks for the intent (it must have one). */
    static Activity open(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertTrue("no activity for " + intent, info != null);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Screens.start(intent);
        Screens.frames(activity, 1000);
        return activity;
    }

    static String title(Activity page) {
        return ((TextView) page.findViewById(R.id.textTitle)).getText().toString();
    }

    @Test
    public void appLinksOpenTheirItem() throws Exception {
        StartTest.startServer();
        Activity qr = open(new Intent(Intent.ACTION_VIEW, Uri.parse("jhub://jhub?uuid=202")));
        assertTrue(qr instanceof QrActivity);
        assertEquals("Night Train", title(BrowseTest.next(qr)));

        // the older scheme, the store's web links that the app shares (an item's, a profile's) and
        // another store's: the dispatcher hands on to QrActivity, or QrActivity takes it
        String[][] links = { { "melsafen://jhub?uuid=101", "Pocket Notes" }, { "market://details?id=org.example.notes", "Pocket Notes" },
                { "https://mobi.appstore.example/content/201", "The Quiet River" }, { "https://mobi.appstore.example/profile/omid", "omid" } };
        for (String[] link : links) {
            Activity first = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
            Activity page = BrowseTest.next(first instanceof QrActivity ? first : BrowseTest.next(first));
            assertTrue(link[0], BrowseTest.shown(page, "link-" + link[1]).contains(link[1]));
        }

        // an unknown item shows the retry strip; a link without an item closes at once
        Activity unknown = open(new Intent(Intent.ACTION_VIEW, Uri.parse("jhub://jhub?uuid=999")));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.linRetryStrip).getVisibility());
        BrowseTest.shown(unknown, "link-unknown");
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse("jhub://jhub"))).isFinishing());
    }

    @Test
    public void theStoresUpdateRowDownloadsItsNewVersion() throws Exception {
        StartTest.startServer().publish(1, 2, "2.0");
        AccountJobs.signIn("sara");
        Screens.next(Screens.launch(), 5000).finish(); // the first run's intro
        DeviceSteps.updateAlarm(); // then the app is opened again
        DashboardActivity dashboard = (DashboardActivity) Screens.next(Screens.launch(), 5000);
        StartTest.awaitSections(dashboard);
        View enter = dashboard.findViewById(R.id.btnEnter);
        System.out.println("dashboard: " + BrowseTest.shown(dashboard, "store-update"));
        enter.performClick();

        Activity page = BrowseTest.next(open(shadowOf(dashboard).getNextStartedActivity()));
        List<String> shown = BrowseTest.shown(page, "store-page");
        System.out.println("store page: " + shown);
        assertEquals("JHub", title(page)); // the store's own page, at its new version
        assertTrue(shown.toString(), shown.contains("2.0"));
        Intent install = DeviceSteps.installer();
        assertEquals("application/vnd.android.package-archive", install.getType());
        PackageInfo store = page.getPackageManager().getPackageArchiveInfo(
                FileHelper.getApkFile("net.melsafen.jhub", "2").getPath(), 0);
        assertEquals("net.melsafen.jhub", store.packageName);
        assertEquals(2, store.versionCode);
    }

    @Test
    public void shortLinkFollowsItsRedirect() throws Exception {
        StoreServer server = StartTest.startServer();
        // as DispatcherActivity hands on a web link of the store's host, with the link in "url"
        Intent dispatched = new Intent("net.melsafen.jhub.DISPATCH_VIEW", Uri.parse("https://jhub/s/2t"))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("url", server.url() + "s/" + Long.toString(101, 36));
        Activity shortener = open(dispatched);
        assertTrue(shortener instanceof ShortenerActivity);
        Activity page = BrowseTest.next(BrowseTest.next(shortener));
        assertEquals("Pocket Notes", title(page));

        Activity unknown = open(new Intent(dispatched).putExtra("url", server.url() + "s/zzzz"));
        Screens.frames(unknown, 2000);
        assertTrue(unknown.isFinishing());
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }
}
