/*
 * Robolectric tests that drive the app from its dashboard through real views: each test starts the
 * local server, launches the app to the dashboard, taps views and follows each started Intent to
 * the activity it names. dashboard() gives the start screen. next() turns the last started Intent
 * into a running, loaded activity. holder() scrolls a RecyclerView until a cell with a given text
 * appears. cellTexts() and first() walk the view tree, and drawer() taps a line in the side menu.
 * The helpers are static so that DetailPagesTest reuses them, and they rely on Robolectric's
 * records of started activities and dialogs.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.melsafen.jhub.jstore.activity.CategoryActivity;
import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.jstore.activity.GlobalSearchActivity;
import net.melsafen.jhub.jstore.activity.ListActivity;
import net.melsafen.jhub.jstore.activity.ProducerSlidingTabsActivity;
import net.melsafen.jhub.jstore.activity.PublishersActivity;
import net.melsafen.jhub.viewholders.CategoryTitleViewHolder;
import net.melsafen.jhub.viewholders.ProducerViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Browsing from the dashboard: sections and their lists, search, publishers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {

    /** The launcher's second start (the intro seen once): the dashboard with its sections. */
    static Activity dashboard() throws Exception {
        // The server is started before any launch, since the dashboard's sections are awaited from
        // it below.
        StartTest.startServer();
        // The first launch's next screen is finished so that the second launch, with the intro
        // seen once, lands on the dashboard.
        Screens.next(Screens.launch(), 5000).finish();
        Activity dashboard = Screens.next(Screens.launch(), 5000);
        // Blocks until the sections are loaded, so callers can find section titles in
        // recycler_view right away.
        StartTest.awaitSections((DashboardActivity) dashboard);
        // Dismissing it also keeps it from being read later as ShadowDialog's latest dialog, which
        // the filter steps use to reach their own dialogs.
        if (ShadowDialog.getLatestDialog() != null) // the campaign's popup, on the first start
            ShadowDialog.getLatestDialog().dismiss();
        return dashboard;
    }

    /** The next screen the activity starts, resolved as a device would (it must be declared). */
    static Activity next(Activity from) throws Exception {
        Intent intent = null;
        // Polls up to 50 times with 100 frames between tries, because the start may come from a
        // delayed handler or an answer from the server rather than from the click itself.
        for (int t = 0; t < 50 && intent == null; t++) {
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null)
                Screens.frames(from, 100);
        }
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        // Resolving through the package manager checks that the Intent matches a declared
        // activity; the resolved class name is then set so that an implicit Intent can be built by
        // Screens.start.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Screens.start(intent);
        // Lets the new screen load its data before the caller reads it.
        Screens.frames(activity, 1500);
        return activity;
    }

    /** The texts shown in the activity's window; its picture goes to target/browse-NAME.png. */
    static List<String> shown(Activity activity, String name) throws Exception {
        // Saving the picture is a side effect; only the texts are returned.
        Screens.shot(activity.getWindow().getDecorView(), "browse-" + name);
        return Screens.texts(activity.getWindow().getDecorView());
    }

    /** Scrolls the list until a holder of the type shows the text (drawn in its cell, maybe below the window). */
    static RecyclerView.ViewHolder holder(RecyclerView list, Class<?> type, String text) throws Exception {
        // Each cell's holder class and texts are kept in first-seen order without repeats, for the
        // failure message.
        Set<String> seen = new LinkedHashSet<>();
        // Starting at the top means a cell above the current scroll position is found too.
        list.scrollToPosition(0);
        Screens.idle(100);
        // At most 40 steps. Each step scrolls half the list's height but at least 200 pixels, so a
        // 300-pixel list moves 200 and a 1000-pixel list moves 500.
        for (int n = 0; n < 40; n++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                seen.add(holder.getClass().getSimpleName() + cellTexts(holder.itemView));
                // contains() on the list compares whole strings, so the text must equal one
                // TextView's full text, not just a part of it.
                if (type.isInstance(holder) && cellTexts(holder.itemView).contains(text))
                    return holder;
            }
            list.scrollBy(0, Math.max(list.getHeight() / 2, 200));
            Screens.idle(100);
        }
        throw new AssertionError(text + " not in the list: " + seen);
    }

    /** The texts drawn in a cell: shown TextViews with a height. */
    static List<String> cellTexts(View view) {
        // Only views that are shown and have a height count, so hidden or collapsed texts never
        // match; children are visited depth-first in order.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && view.getHeight() > 0)
            out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.addAll(cellTexts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The first view of the type that is on screen. */
    static <T extends View> T first(View view, Class<T> type) {
        // getGlobalVisibleRect is true only when some part of the view is on screen. A parent is
        // checked before its children, and null comes back when nothing matches.
        if (type.isInstance(view) && view.getGlobalVisibleRect(new android.graphics.Rect()))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Opens the dashboard's drawer (unless open) and taps the line with the title, scrolling to it. */
    static void drawer(Activity dashboard, String title) throws Exception {
        // No texts under drawerView are taken to mean the drawer is closed, so btnUser is tapped
        // to open it.
        if (Screens.texts(dashboard.findViewById(R.id.drawerView)).isEmpty()) {
            dashboard.findViewById(R.id.btnUser).performClick();
            Screens.frames(dashboard, 1500);
        }
        ListView list = first(dashboard.findViewById(R.id.drawerView), ListView.class);
        // Up to 5 passes, scrolling half the list's height after each pass that found nothing;
        // after that the title counts as missing.
        for (int n = 0; n < 5; n++, list.scrollListBy(list.getHeight() / 2), Screens.frames(dashboard, 200))
            for (int i = 0; i < list.getChildCount(); i++)
                if (Screens.texts(list.getChildAt(i)).contains(title)) {
                    // Once the list is scrolled, the child index no longer equals the adapter
                    // position, so the position is asked of the list.
                    int position = list.getPositionForView(list.getChildAt(i));
                    // Passes the adapter's id so that the click listener gets what a real tap
                    // would give it.
                    list.performItemClick(list.getChildAt(i), position, list.getAdapter().getItemId(position));
                    Screens.frames(dashboard, 1000);
                    return;
                }
        throw new AssertionError(title + " not in the drawer");
    }

    /**
     * Follows three section titles on the dashboard (a category page, a filtered list and a paged
     * list with its order), then the Game tile's shop and a category with no items.
     */
    @Test
    public void sectionTitlesOpenTheCategoryPageAndAPagedList() throws Exception {
        Activity dashboard = dashboard();
        RecyclerView sections = (RecyclerView) dashboard.findViewById(R.id.recycler_view);
        holder(sections, CategoryTitleViewHolder.class, "Novels").itemView.findViewById(R.id.btnMore).performClick();
        Activity novels = next(dashboard);
        assertTrue(novels instanceof CategoryActivity);
        shown(novels, "category-novels");
        // The first visible RecyclerView under the pager is the list of the page that is currently
        // shown.
        RecyclerView items = first(novels.findViewById(R.id.viewpager), RecyclerView.class);
        holder(items, RecyclerView.ViewHolder.class, "The Quiet River");
        holder(items, RecyclerView.ViewHolder.class, "Night Train");

        // Tools has a filter: paid only keeps Unit Converter and drops free Pocket Notes
        holder(sections, CategoryTitleViewHolder.class, "Tools").itemView.findViewById(R.id.btnMore).performClick();
        Activity tools = next(dashboard);
        assertTrue(tools instanceof ListActivity);
        RecyclerView apps = (RecyclerView) tools.findViewById(R.id.recycler_view);
        holder(apps, RecyclerView.ViewHolder.class, "Pocket Notes");
        // Tapping "Free" in the dialog unchecks it; button1 is the dialog's positive button, which
        // applies the filter.
        tools.findViewById(R.id.filter_btn).performClick();
        Screens.idle(300);
        Social.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Free");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Screens.frames(tools, 1500);
        shown(tools, "list-tools-paid");
        // Only one item is left once free items are dropped.
        assertEquals(1, apps.getAdapter().getItemCount());
        holder(apps, RecyclerView.ViewHolder.class, "Unit Converter");

        // Games has a filter: its title opens the list, whose second page comes on scrolling
        holder(sections, CategoryTitleViewHolder.class, "Games").itemView.findViewById(R.id.btnMore).performClick();
        Activity games = next(dashboard);
        assertTrue(games instanceof ListActivity);
        RecyclerView list = (RecyclerView) games.findViewById(R.id.recycler_view);
        holder(list, RecyclerView.ViewHolder.class, "Chess Clock"); // the oldest game, on page 2
        final List<String> changes = new ArrayList<>();
        // Registered after the list's first load, so it records only what the filter and order do,
        // as strings such as "inserted 10+1".
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                changes.add("inserted " + start + "+" + count);
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                changes.add("changed " + start + "+" + count);
            }
        });
        // its filter (both kinds checked: paid ones unchecked) and its order, each choice worded
        games.findViewById(R.id.filter_btn).performClick();
        Screens.idle(300);
        View filter = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Screens.texts(filter).containsAll(Arrays.asList("Iranian", "Foreign", "Free", "Paid")));
        // Unchecks Paid, so Free alone stays checked, which the button's label later confirms.
        Social.clickText(filter, "Paid");
        filter.findViewById(android.R.id.button1).performClick();
        games.findViewById(R.id.order_btn).performClick();
        Screens.idle(300);
        // The order is chosen by tapping its text alone; no confirm button is pressed.
        Social.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Alphabetical");
        Screens.frames(games, 1500);
        // the list loads anew, its second page (the 11th game) reported as inserted after the first 10
        assertTrue(changes.toString(), changes.contains("inserted 10+1") && !changes.toString().contains("changed"));
        assertEquals(Arrays.asList("Filter by Free", "Order by alphabetical"), Arrays.asList(
                ((TextView) games.findViewById(R.id.filter_btn)).getText().toString().trim(),
                ((TextView) games.findViewById(R.id.order_btn)).getText().toString().trim()));
        // Scrolling back to the top makes child 0 the adapter's first row, so it shows the first
        // title in alphabetical order.
        list.scrollToPosition(0);
        Screens.idle(300);
        assertTrue(cellTexts(list.getChildAt(0)).toString(), cellTexts(list.getChildAt(0)).contains("Block Tower")); // newest: Tile Puzzle
        shown(games, "list-games");

        // the Game tile's shop: its tabs hold the game categories only
        holder((RecyclerView) dashboard.findViewById(R.id.menu_recycler), RecyclerView.ViewHolder.class,
                dashboard.getString(R.string.game)).itemView.findViewById(R.id.cardSelector).performClick();
        Activity gameShop = next(dashboard);
        List<String> tabs = shown(gameShop, "game-shop");
        assertTrue(tabs.toString(), tabs.contains("Games") && !tabs.contains("Tools"));

        // a category that holds nothing
        Intent empty = new Intent(games.getIntent()).putExtra("PARAM_CAT_ID", 99L).putExtra("PARAM_CAT_TITLE", "None");
        Activity none = Screens.start(empty);
        Screens.frames(none, 1500);
        // An empty category gives an empty adapter rather than a failure.
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /**
     * Runs the inline search while typing, then the full search screen: a short query, a tap on a
     * result, an unknown word and an empty word.
     */
    @Test
    public void searchShowsAWordsResultsAndATapOpensTheItem() throws Exception {
        Activity dashboard = dashboard();
        dashboard.findViewById(R.id.btnSearch).performClick();
        Screens.frames(dashboard, 1000);
        EditText word = (EditText) dashboard.findViewById(R.id.editSearchTitle);
        assertTrue(word.isShown());
        RecyclerView inline = (RecyclerView) dashboard.findViewById(R.id.recycler_view_search);
        // typed key by key: a pause, then more letters (listed once), then deleted (nothing listed)
        for (String keys : new String[] { "pock", "et", "\b\b\b\b\b\b", "rain" }) {
            for (char key : keys.toCharArray()) {
                if (key == '\b')
                    word.getText().delete(word.length() - 1, word.length());
                else
                    word.append(String.valueOf(key));
                // 100 frames between keys act like typing; the 1500 frames after each group let
                // the search answer before the count is checked.
                Screens.frames(dashboard, 100);
            }
            Screens.frames(dashboard, 1500);
            if (keys.equals("et")) // "pocket": Pocket Notes, once
                assertEquals(1, inline.getAdapter().getItemCount());
            else if (keys.startsWith("\b"))
                assertEquals(0, inline.getAdapter().getItemCount());
        }
        shown(dashboard, "search-inline");
        // With "rain" typed, the inline results include the clip.
        holder(inline, RecyclerView.ViewHolder.class, "Rain in the City"); // a clip

        // The field still holds "rain", which is carried over to the full search screen.
        dashboard.findViewById(R.id.btnDoSearch).performClick();
        Activity search = next(dashboard);
        assertTrue(search instanceof GlobalSearchActivity);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recycler_view);
        shown(search, "search-global");
        EditText field = (EditText) search.findViewById(R.id.editSearchTitle);
        // The field must be wider than the drawn width of "rain", so the carried word is fully
        // visible.
        assertTrue(field.getWidth() > field.getPaint().measureText("rain"));
        holder(results, RecyclerView.ViewHolder.class, "Rain in the City");
        field.setText("river");
        search.findViewById(R.id.btnDoSearch).performClick();
        Screens.frames(search, 2000);
        holder(results, RecyclerView.ViewHolder.class, "The Quiet River");
        // with results shown, one letter is still too short: a toast, and nothing is sent
        field.setText("r");
        search.findViewById(R.id.btnDoSearch).performClick();
        // Social.show reports toasts as "toast: " plus their text, which here is the short-query
        // message.
        assertTrue(Social.show(search, "search-short").contains("toast: " + search.getString(R.string.msg_short_search_string)));
        // The earlier results for "river" are still listed after the refused search, so one of
        // them can be tapped.
        holder(results, RecyclerView.ViewHolder.class, "The Quiet River (read aloud)")
                .itemView.findViewById(R.id.cardSelector).performClick();
        assertTrue(shown(next(search), "search-item").contains("The Quiet River (read aloud)"));

        // an unknown word finds nothing; an empty one is not sent
        for (String input : new String[] { "zzqq", "" }) {
            ((EditText) search.findViewById(R.id.editSearchTitle)).setText(input);
            search.findViewById(R.id.btnDoSearch).performClick();
            Screens.frames(search, 2000);
            assertEquals(0, results.getAdapter().getItemCount());
        }
    }

    /**
     * Opens the publishers list from the drawer, then one publisher's tabbed page, then a
     * publisher id that does not exist.
     */
    @Test
    public void publishersOpenTheirCollectionsAndItems() throws Exception {
        Activity dashboard = dashboard();
        drawer(dashboard, dashboard.getString(R.string.publishers));
        Activity publishers = next(dashboard);
        assertTrue(publishers instanceof PublishersActivity);
        RecyclerView list = first(publishers.getWindow().getDecorView(), RecyclerView.class);
        shown(publishers, "publishers");
        holder(list, ProducerViewHolder.class, "M. Rahimi");
        holder(list, ProducerViewHolder.class, "Example Studio").itemView.findViewById(R.id.cardSelector).performClick();

        Activity producer = next(publishers);
        assertTrue(producer instanceof ProducerSlidingTabsActivity);
        TabLayout tabs = (TabLayout) producer.findViewById(R.id.sliding_tabs);
        // The publisher's first tab is its Tools category.
        assertEquals("Tools", tabs.getTabAt(0).getText().toString().trim());
        tabs.getTabAt(0).select();
        Screens.frames(producer, 2000);
        shown(producer, "producer");
        holder(first(producer.findViewById(R.id.viewpager), RecyclerView.class), RecyclerView.ViewHolder.class, "Pocket Notes");

        // Copies the publisher page's Intent with an unknown id; the retry strip shows that
        // loading failed.
        Activity unknown = Screens.start(new Intent(producer.getIntent()).putExtra("PARAM_PRODUCER_ID", 99L));
        Screens.frames(unknown, 1500);
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.linRetryStrip).getVisibility());
    }
}
