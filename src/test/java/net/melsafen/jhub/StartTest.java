package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import jhubserver.StoreServer;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.jstore.activity.IntroSlidingActivity;
import net.melsafen.jhub.jstore.activity.ParsHubDashboardActivity;
import net.melsafen.jhub.jstore.activity.SplashActivity;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JSonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The start job: from the launcher through the intro to the dashboard, and a second start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static StoreServer server;
    private static String dnsAddress;
    private static Object started; // the app (each test's own) that startServer last set up

    /**
     * Starts the store server's stand-in (once) and its DNS responder, and points the device at
     * them: its DNS setting (net.dns1) and the app's own host and key settings.
     */
    static StoreServer startServer() throws Exception {
        // each test is a new start of the app: the database helper that the last one kept open
        // (a static of ORMLite's) holds that test's database file
        boolean newStart = started != RuntimeEnvironment.getApplication();
        started = RuntimeEnvironment.getApplication();
        if (newStart)
            OpenHelperManager.setHelper(null);
        if (server == null) {
            server = new StoreServer(0, new File("stubs/server/catalog.json"));
            dnsAddress = "127.0." + new Random().nextInt(250) + "." + (2 + new Random().nextInt(250));
            server.startDns(dnsAddress);
        }
        ShadowSystemProperties.override("net.dns1", dnsAddress);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREFS_HOST_HTTPS", server.url())
                .putString("PREFS_RES_HTTP", server.url()).commit();
        JSonService.savePublicKeyPref(server.publicKey());
        // and the app reads them as a new start does (another test may have pointed it at its own
        // server): the API instance, which keeps the key it verified with, is made anew
        if (newStart) {
            ServerUrls.loadHostUrl();
            ServerUrls.loadResUrl();
            JSonService.loadPublicKeyPref();
            Field api = ApiService.class.getDeclaredField("instance");
            api.setAccessible(true);
            api.set(null, null);
        }
        return server;
    }

    /** The section titles of the dashboard's page ("start") as the stand-in serves them. */
    static List<String> serverSections() {
        List<String> titles = new ArrayList<>();
        for (SonComplexRow row : ApiService.getInstance().getComplexScreen(0, "start").getRows())
            if (row.getCategoryRow() != null)
                titles.add(row.getCategoryRow().getTitle());
        return titles;
    }

    /**
     * Waits (up to 10 s) for the dashboard's page, then scrolls it to the end as a user would;
     * returns every text shown on the way.
     */
    static List<String> awaitSections(DashboardActivity dashboard) throws Exception {
        Set<String> texts = new LinkedHashSet<>();
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getChildCount() == 0); i++) {
            Screens.idle(100);
            list = (RecyclerView) dashboard.findViewById(R.id.recycler_view);
        }
        for (int i = 0; i < 50; i++) {
            texts.addAll(Screens.texts(dashboard.findViewById(R.id.viewpager)));
            if (list == null || !list.canScrollVertically(1))
                break;
            list.scrollBy(0, list.getHeight() / 2);
            Screens.idle(100);
        }
        if (list != null) {
            list.scrollToPosition(0);
            Screens.idle(300);
        }
        return new ArrayList<>(texts);
    }

    @Test
    public void firstRunGoesThroughTheIntroToTheDashboardSections() throws Exception {
        startServer();
        Activity splash = Screens.launch();
        assertTrue(splash instanceof SplashActivity);

        Activity intro = Screens.next(splash, 5000);
        assertTrue(intro instanceof IntroSlidingActivity);
        assertEquals(4, ((ViewPager) intro.findViewById(R.id.viewpager)).getAdapter().getCount());
        for (int i = 0; i < 3; i++)
            intro.findViewById(R.id.imgNext).performClick();
        Screens.idle(1000);
        assertTrue(intro.findViewById(R.id.btnStart).isShown());
        intro.findViewById(R.id.btnStart).performClick();

        Activity dashboard = Screens.next(intro, 5000);
        assertTrue(dashboard instanceof ParsHubDashboardActivity);
        List<String> sections = serverSections();
        assertTrue(sections.size() > 1);
        List<String> texts = awaitSections((DashboardActivity) dashboard);
        assertTrue(sections + " in " + texts, texts.containsAll(sections));
        // each section shows its items side by side (its first two, where it has two)
        List<String> items = new ArrayList<>();
        for (SonComplexRow row : ApiService.getInstance().getComplexScreen(0, "start").getRows())
            if (row.getCategoryRow() != null && row.getCategoryRow().getSonItems() != null)
                for (SonItem item : row.getCategoryRow().getSonItems().subList(0, Math.min(2, row.getCategoryRow().getSonItems().size())))
                    items.add(item.getTitle());
        assertTrue(items + " in " + texts, !items.isEmpty() && texts.containsAll(items));
        // with a line between sections, and each movie's or clip's picture as wide as most of its card
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler_view);
        for (int n = 0; n < 50; n++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i), picture = row.findViewById(R.id.loaderPreView);
                assertTrue("a gap of " + row.getHeight(), list.getChildViewHolder(row).getItemViewType() != 0 || row.getHeight() <= 2);
                assertTrue("a picture of " + (picture == null ? 0 : picture.getWidth()), picture == null
                        || picture.getWidth() * 2 > ((View) picture.getParent()).getWidth() && picture.getWidth() <= row.getWidth());
            }
            if (!list.canScrollVertically(1))
                break;
            list.scrollBy(0, list.getHeight() / 2);
            Screens.idle(100);
        }
    }

    @Test
    public void secondStartSkipsTheIntro() throws Exception {
        startServer();
        Activity intro = Screens.next(Screens.launch(), 5000);
        assertTrue(intro instanceof IntroSlidingActivity);
        intro.finish();

        Activity next = Screens.next(Screens.launch(), 5000);
        assertTrue(next instanceof ParsHubDashboardActivity);
    }
}
