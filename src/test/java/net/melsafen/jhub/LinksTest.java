package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import jhubserver.StoreServer;
import net.melsafen.jhub.jstore.activity.DispatcherActivity;
import net.melsafen.jhub.jstore.activity.QrActivity;
import net.melsafen.jhub.jstore.activity.ShortenerActivity;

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

        // the older scheme, and the app's own scheme handed to the dispatcher, become the app's link
        for (String link : new String[] { "melsafen://jhub?uuid=101", "jhub://jhub?uuid=101" }) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            Activity dispatcher = Screens.start(view.setClass(RuntimeEnvironment.getApplication(), DispatcherActivity.class));
            Intent dispatched = shadowOf(dispatcher).getNextStartedActivity();
            assertEquals("jhub://jhub?uuid=101", dispatched.getDataString());
            Activity page = BrowseTest.next(open(dispatched));
            assertEquals("Pocket Notes", title(page));
        }

        // the store's web link that the app shares, read by a QR scanner
        Activity web = Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobi.appstore.example/content/201"))
                .setClass(RuntimeEnvironment.getApplication(), QrActivity.class));
        Activity book = BrowseTest.next(web);
        assertEquals("The Quiet River", title(book));
        BrowseTest.shown(book, "link-content");

        // an unknown item shows the retry strip; a link without an item closes at once
        Activity unknown = open(new Intent(Intent.ACTION_VIEW, Uri.parse("jhub://jhub?uuid=999")));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.linRetryStrip).getVisibility());
        BrowseTest.shown(unknown, "link-unknown");
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse("jhub://jhub"))).isFinishing());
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
