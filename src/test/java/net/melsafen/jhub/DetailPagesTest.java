/*
 * Robolectric tests of item detail pages and the info pages. detail() opens an item directly with
 * the same Intent builder that list cells use, after starting the server. The tests then tap
 * buttons and follow each started screen with BrowseTest.next. Info pages are reached from the
 * dashboard's drawer, from the sign-in terms and from the inline search results for posts.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.List;

import net.melsafen.jhub.jstore.activity.AboutSlidingActivity;
import net.melsafen.jhub.jstore.activity.CommentsActivity;
import net.melsafen.jhub.jstore.activity.HelpActivity;
import net.melsafen.jhub.jstore.activity.PostNContentActivity;
import net.melsafen.jhub.jstore.activity.PostWebViewActivity;
import net.melsafen.jhub.jstore.activity.ProducerSlidingTabsActivity;
import net.melsafen.jhub.jstore.activity.ScreenShotActivity;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.viewholders.ItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Detail pages and what they join, and the info pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailPagesTest {

    /** The detail page that a cell of the type opens (GeneralUtil.createContentIntent), loaded. */
    static Activity detail(String type, long uuid) throws Exception {
        StartTest.startServer();
        // The unused optional fields of the content Intent are left null.
        Activity page = Screens.start(GeneralUtil.createContentIntent(RuntimeEnvironment.getApplication(), type, uuid,
                null, null, null, null, null, null, null, null, null));
        // 2000 frames give the page time to load the item from the server.
        Screens.frames(page, 2000);
        return page;
    }

    @Test
    public void detailPageShowsPriceScreenshotsRatingsProducerAndRelatedItems() throws Exception {
        Activity app = detail("APP", 101L);
        View panel = app.findViewById(R.id.contentPanel);
        Screens.shot(panel, "detail-app");
        List<String> texts = BrowseTest.cellTexts(panel);
        // Prices are shown grouped and with their currency, for example "0 Toman" and "1,500
        // Toman".
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("0 Toman", "Example Studio",
                "Unit Converter", "1,500 Toman")));
        LinearLayout screenshots = (LinearLayout) app.findViewById(R.id.ScreenGallery);
        // The gallery has one child per screenshot, and the viewer's pager below has the same
        // count of 3.
        assertEquals(3, screenshots.getChildCount());

        screenshots.getChildAt(1).performClick();
        Activity screenshot = BrowseTest.next(app);
        assertTrue(screenshot instanceof ScreenShotActivity);
        assertEquals(3, ((ViewPager) screenshot.findViewById(R.id.pager)).getAdapter().getCount());
        BrowseTest.shown(screenshot, "screenshot");

        app.findViewById(R.id.btnComment).performClick();
        Activity comments = BrowseTest.next(app);
        assertTrue(comments instanceof CommentsActivity);
        // The item's id is passed on to the comments screen as a Long extra.
        assertEquals(Long.valueOf(101), comments.getIntent().getSerializableExtra("PARAM_UUID"));
        app.findViewById(R.id.btnProducer).performClick();
        assertTrue(BrowseTest.next(app) instanceof ProducerSlidingTabsActivity);

        RecyclerView.ViewHolder related = null;
        LinearLayout rows = (LinearLayout) app.findViewById(R.id.linDetailRows);
        // Every related row whose texts include the title is tapped; if none does, the next() that
        // follows fails.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (BrowseTest.cellTexts(rows.getChildAt(i)).contains("Unit Converter"))
                rows.getChildAt(i).findViewById(R.id.cardSelector).performClick();
        Activity other = BrowseTest.next(app);
        assertTrue(BrowseTest.cellTexts(other.getWindow().getDecorView()).contains("Lengths, weights and temperatures."));
    }

    @Test
    public void versionLineClipAndUnknownItemLoad() throws Exception {
        Activity app = detail("APP", 101L);
        // Tapping the subtitle opens the version list as a dialog, read through ShadowDialog.
        app.findViewById(R.id.textSubTitle).performClick(); // the version list
        Screens.frames(app, 2000);
        View versions = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Screens.shot(versions, "browse-versions");
        List<String> texts = BrowseTest.cellTexts(versions);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.compatible)));

        Activity clip = detail("CLIP", 501L);
        assertEquals(View.VISIBLE, clip.findViewById(R.id.player_view).getVisibility());
        assertTrue(BrowseTest.shown(clip, "clip").contains("Two minutes of rain."));

        // An unknown id hides the content panel and shows the retry strip.
        Activity unknown = detail("BOOK", 999L);
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.retryStrip).getVisibility());
        assertEquals(View.GONE, unknown.findViewById(R.id.contentPanel).getVisibility());
    }

    @Test
    public void infoPagesOpenFromTheDrawerAPostAndTheSignUpTerms() throws Exception {
        Activity dashboard = BrowseTest.dashboard();
        // Tapping the contact line must not get in the way of the About line tapped next, whose
        // screen is the one followed.
        BrowseTest.drawer(dashboard, dashboard.getString(R.string.contact_parshub));
        BrowseTest.drawer(dashboard, dashboard.getString(R.string.about_parshub));
        Activity about = BrowseTest.next(dashboard);
        assertTrue(about instanceof AboutSlidingActivity);
        assertTrue(String.join(" ", BrowseTest.shown(about, "about")).contains("About JHub"));

        BrowseTest.drawer(dashboard, dashboard.getString(R.string.sign_in_up));
        Activity signIn = BrowseTest.next(dashboard);
        // The agreement text on the sign-in screen opens the help page.
        signIn.findViewById(R.id.textAgreement).performClick();
        Activity help = BrowseTest.next(signIn);
        assertTrue(help instanceof HelpActivity);
        BrowseTest.shown(help, "help");

        // a post with a web page opens it; one without opens as the app's post page
        dashboard.findViewById(R.id.btnSearch).performClick();
        Screens.frames(dashboard, 1000);
        ((EditText) dashboard.findViewById(R.id.editSearchTitle)).setText("store");
        Screens.frames(dashboard, 3000);
        RecyclerView results = (RecyclerView) dashboard.findViewById(R.id.recycler_view_search);
        BrowseTest.holder(results, ItemHolder.class, "Store opening hours").itemView.findViewById(R.id.frameContainer).performClick();
        Activity web = BrowseTest.next(dashboard);
        assertTrue(web instanceof PostWebViewActivity);
        // The web view's last URL must end with the post's path.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl().endsWith("/post/802"));
        BrowseTest.shown(web, "post-web");
        BrowseTest.holder(results, ItemHolder.class, "New in the store").itemView.findViewById(R.id.frameContainer).performClick();
        assertTrue(BrowseTest.next(dashboard) instanceof PostNContentActivity);
    }
}
