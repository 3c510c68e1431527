/*
 * Checks the app's intents against its manifest through Robolectric's package manager, without
 * showing any screen except DispatcherActivity. Helper methods turn an intent into the short class
 * name of the one matching component: activity queries activities, link wraps a VIEW intent around
 * a URI, dispatched runs DispatcherActivity on a link and resolves the intent it starts, and
 * receiver lists every matching broadcast receiver. The single test asserts those names for deep
 * links, dispatched incoming links, explicit screens, receivers and a service.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.melsafen.jhub.binder.UpdateCheckService;
import net.melsafen.jhub.jstore.activity.DispatcherActivity;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every Intent that the app builds for its screens, links, receivers and services resolves to one
 * declared component, as a device requires; incoming links go through DispatcherActivity to the
 * screen that reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    /**
     * Both fields are shared by every helper below; they read the manifest only and hold no state
     * between calls.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    /** The one activity of this app that takes the intent, or null (none, or a chooser). */
    private String activity(Intent intent) {
        List<ResolveInfo> found = pm.queryIntentActivities(intent, 0);
        // The greedy pattern strips everything up to the last dot, so
        // "net.melsafen.jhub.jstore.activity.QrActivity" becomes "QrActivity"; zero matches and
        // two matches both give null, so assertEquals reports the link instead of throwing.
        return found.size() == 1 ? found.get(0).activityInfo.name.replaceAll(".*\\.", "") : null;
    }

    private String link(String link) {
        return activity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** Starts DispatcherActivity with an incoming link, as a browser does, and resolves what it hands on. */
    private String dispatched(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The link is the failure message, and DispatcherActivity must be its sole handler before
        // it is started.
        assertEquals(link, "DispatcherActivity", activity(view));
        // setup() drives the activity through create, start and resume, so whatever
        // DispatcherActivity starts in those steps is recorded on the application's shadow read
        // next.
        Robolectric.buildActivity(DispatcherActivity.class, view).setup();
        // If DispatcherActivity started nothing, next is null and the action check below throws
        // rather than failing an assertion.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("net.melsafen.jhub.DISPATCH_VIEW", next.getAction());
        return activity(next);
    }

    private String receiver(Intent intent) {
        List<String> names = new ArrayList<>();
        // setPackage changes the caller's intent and keeps receivers of other packages out of the
        // list.
        for (ResolveInfo r : pm.queryBroadcastReceivers(intent.setPackage(app.getPackageName()), 0))
            names.add(r.activityInfo.name.replaceAll(".*\\.", ""));
        // Natural sort makes the joined string independent of manifest order, e.g. the two widget
        // providers always join as "JMediaHubWidgetProvider,UpdateWidgetProvider"; no receiver
        // yields "".
        names.sort(null);
        return String.join(",", names);
    }

    @Test
    public void everyIntentTheAppBuildsResolves() {
        // Built links use the scheme from resources, while the dispatched links further down spell
        // out the melsafen scheme literally.
        String scheme = app.getString(R.string.schemeName);
        // Insertion order keeps failures in the order written; a repeated link would replace the
        // earlier expectation.
        Map<String, String> links = new LinkedHashMap<>();
        links.put(scheme + "://menu/coupons?walletTypeId=2", "ChooseCouponActivity"); // BuyActivity
        links.put(scheme + "://menu/myprofile/subs", "ProfileSlidingTabsActivity"); // MyHubFragment
        links.put(scheme + "://menu/buycontent/BOOK/202", "BuyContentActivity");
        links.put(scheme + "://menu/buycoupon/7", "BuyCouponActivity");
        links.put(GeneralUtil.buildPaymentUri(app, 102L, "org.example.notes", "p", null).toString(), "BuyInAppActivity");
        links.put(scheme + "://collection?id=3&type=book", "ProducerSlidingTabsActivity");
        links.put(scheme + "://jhub?uuid=301", "QrActivity");
        for (String type : new String[] { "APP", "MAGAZINE", "BOOK", "ABOOK", "MUSIC", "MOVIE", "CLIP" }) {
            Intent intro = GeneralUtil.createIntroShopIntent(app, type, true);
            // The expected name comes from the component the intro intent names explicitly, so its
            // data URI alone must resolve to that same activity.
            links.put(intro.getData().toString(), intro.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        for (Map.Entry<String, String> e : links.entrySet())
            assertEquals(e.getKey(), e.getValue(), link(e.getKey()));
        // An sms link has no screen of its own and resolves to DispatcherActivity.
        assertEquals("DispatcherActivity", link(scheme + "://sms/5551234/hello"));
        assertEquals("InAppActivity2", activity(new Intent("net.melsafen.jhub.jstore.activity.InAppActivity2"))); // billing

        // incoming links, handed on by DispatcherActivity
        assertEquals("ChooseCouponActivity", dispatched("melsafen://menu/coupons?walletTypeId=2"));
        assertEquals("BuyContentActivity", dispatched("melsafen://menu/buycontent/APP/102"));
        assertEquals("QrActivity", dispatched("melsafen://jhub?uuid=301"));
        assertEquals("ShortenerActivity", dispatched("https://" + app.getString(R.string.hostName) + "/s/abc"));

        // screens started by class
        List<Intent> screens = new ArrayList<>();
        // Every extra is null because only the target component matters here.
        for (String type : new String[] { "APP", "MAGAZINE", "BOOK", "ABOOK", "MUSIC", "MOVIE", "CLIP", "POST", "AUTHOR", "BASKET" })
            screens.add(GeneralUtil.createContentIntent(app, type, 1L, null, null, null, null, null, null, null, null, null));
        screens.add(GeneralUtil.createMediaTabsIntent(app, 1, 1L));
        screens.add(GeneralUtil.createAudioBookTabsIntent(app, 1, 1L));
        screens.add(GeneralUtil.createMovieTabsIntent(app, 1, 1L));
        screens.add(GeneralUtil.createMoviePlayerIntent(app, "/x.mp4", 1L));
        screens.add(GeneralUtil.createTrailerPlayerIntent(app, "http://x/t", 1L, "MOVIE"));
        screens.add(GeneralUtil.createOtherProfileIntent(app, 1L));
        screens.add(GeneralUtil.createProfileIntent(app, 1L));
        screens.add(GeneralUtil.getDashboardIntent());
        screens.add(GeneralUtil.getLaunchIntent(app));
        for (String name : new String[] { "GlobalSearchActivity", "ContactPublisherActivity", "PostWebViewActivity",
                "UGCSignUpActivity", "VerifyMtnActivity", "BuyBankWebActivity", "PushedViewActivity",
                "MessageDisplayActivity", "VitrinShopActivity" })
            screens.add(new Intent().setClassName(app, "net.melsafen.jhub.jstore.activity." + name));
        for (String name : new String[] { "AlbumListFragmentActivity", "AlbumFragmentActivity",
                "AudioBookListFragmentActivity", "AudioBookFragmentActivity", "MovieListFragmentActivity",
                "MovieFragmentActivity" })
            screens.add(new Intent().setClassName(app, "net.melsafen.jhub.jmedia.activity." + name));
        // Explicit intents need only a non-null match, not the single match that activity
        // requires.
        for (Intent screen : screens)
            assertNotNull(screen.getComponent().getClassName(), pm.resolveActivity(screen, 0));

        // receivers and services
        String pkg = app.getPackageName();
        // The action is prefixed with the package name, so it follows the application id.
        assertEquals("UARMirror", receiver(new Intent(pkg + ".update.ALARM")));
        assertEquals("DLMMirror", receiver(new Intent("net.melsafen.jhub.jstore.service.DownloadManager.resume")));
        assertEquals("GeneralReceiver", receiver(new Intent("net.melsafen.jhub.SIGNOUT")));
        assertEquals("BRMirror", receiver(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertEquals("JMediaHubWidgetProvider,UpdateWidgetProvider",
                receiver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)));
        // The service is looked up by explicit component, so only its declaration is checked, not
        // any intent filter.
        assertNotNull(pm.resolveService(new Intent().setComponent(new ComponentName(app, UpdateCheckService.class)), 0));
    }
}
