/*
 * Drives the app's social screens under Robolectric against the server that StartTest starts,
 * signing in through AccountJobs and moving between activities with Social.next, which also
 * asserts that each started intent resolves in the manifest. The long case goes from the
 * dashboard's Wall to People, then to another account's profile tabs, where it follows and
 * unfollows; it then follows, unfollows and removes a follower from the signed-in account's own
 * profile tabs. Shorter cases cover the signed-out wall, user search by contacts and by name, and
 * a follow whose answer arrives after the query is cleared. Waits run on real time through
 * Social.await, and Social.show prints what each screen shows and writes its picture under target.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.melsafen.jhub.jstore.activity.AccountListActivity;
import net.melsafen.jhub.jstore.activity.DWallActivity;
import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.jstore.activity.OtherProfileSlidingTabsActivity;
import net.melsafen.jhub.jstore.activity.SearchUserSlidingTabsActivity;
import net.melsafen.jhub.jstore.fragment.FollowersProfileFragment;
import net.melsafen.jhub.jstore.fragment.SearchUserFragment;
import net.melsafen.jhub.service.ApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The social side: the wall, people, another's profile with its tabs, follow and unfollow (also from one's own rows), user search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class SocialTest {

    @Test
    public void fromTheWallToPeopleToAProfileFollowedAndUnfollowed() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("omid");
        DashboardActivity dashboard = MyProfileTest.dashboard();
        Social.clickText(dashboard.getWindow().getDecorView(), "Wall");
        Activity wall = Social.next(dashboard, 3000);
        assertTrue(wall instanceof DWallActivity);
        Screens.idle(1000);
        assertTrue(Social.scrollTo(wall.findViewById(R.id.recycler_view), "sara"));
        Social.show(wall, "wall-omid");
        // refreshed: the account's own rows show at once; the first page below them is told to the
        // list as rows inserted where they stand
        RecyclerView list = wall.findViewById(R.id.recycler_view);
        // head is a one-element array so that the anonymous observer can write to it; onChanged
        // stores the item count after a full change, and the assertion below reads that as the end
        // of the account's own rows.
        int[] head = { 0 }; // the account's rows
        List<String> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                head[0] = list.getAdapter().getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                // Each insertion is recorded as "first-last of total"; for example, 3 own rows
                // followed by 10 inserted rows gives "3-12 of 13".
                inserted.add(start + "-" + (start + count - 1) + " of " + list.getAdapter().getItemCount());
            }
        });
        wall.findViewById(R.id.btnRefresh).performClick();
        // The refresh counts as done once btnRefresh is shown again. The log must then hold one
        // insertion that runs from the head to the last row, which is head[0]-(rows-1) of rows.
        assertTrue(Social.await(() -> wall.findViewById(R.id.btnRefresh).isShown(), 5000));
        int rows = list.getAdapter().getItemCount();
        assertTrue(inserted.toString(), inserted.contains(head[0] + "-" + (rows - 1) + " of " + rows));
        // Social.scrollTo only scrolls down, so the list goes back to its top before sara is
        // sought again.
        list.scrollToPosition(0);
        assertTrue(Social.scrollTo(list, "sara"));

        Social.clickText(wall.getWindow().getDecorView(), "People");
        Activity people = Social.next(wall, 3000);
        assertTrue(people instanceof AccountListActivity);
        assertTrue(Social.await(() -> Social.rows(people.getWindow().getDecorView()).contains("sara"), 5000));
        assertTrue(Social.scrollTo(people.findViewById(R.id.recycler_view), "lena"));
        Social.show(people, "people");
        // The People screen is closed here so that the next row click and Social.next act on the
        // wall again.
        people.finish();

        Social.clickRow(wall.findViewById(R.id.recycler_view), "sara");
        Activity sara = Social.next(wall, 3000);
        assertTrue(sara instanceof OtherProfileSlidingTabsActivity);
        // The profile's pager gets its adapter only after loading, so the tabs are used only once
        // await sees it set.
        ViewPager tabs = (ViewPager) sara.findViewById(R.id.viewpager);
        assertTrue(Social.await(() -> tabs.getAdapter() != null, 5000));
        tabs.setCurrentItem(0);
        assertTrue(Social.await(() -> Social.rows(tabs).contains("Tile Puzzle"), 5000)); // her requests
        Social.show(sara, "other-requests");
        // Tab 2 holds her wiki texts; tab 3, the comments, is only idled and pictured, with
        // nothing asserted.
        tabs.setCurrentItem(2);
        assertTrue(Social.await(() -> Social.rows(tabs).contains("A slow, kind book: read it on a rainy day."), 5000));
        Social.show(sara, "other-wikies");
        tabs.setCurrentItem(3);
        Screens.idle(1000);
        Social.show(sara, "other-comments");

        sara.findViewById(R.id.btnOtherFollow).performClick();
        // follower_num is compared with the digit the screen shows, so the count must read one
        // after the follow and, below, zero after the unfollow.
        assertTrue(Social.await(() -> "۱".equals(((TextView) sara.findViewById(R.id.follower_num)).getText().toString()), 5000));
        Social.show(sara, "other-followed");
        // her profile opened again from the wall: its Followers tab lists the follower
        Social.clickRow(wall.findViewById(R.id.recycler_view), "sara");
        Activity again = Social.next(wall, 3000);
        ViewPager againTabs = (ViewPager) again.findViewById(R.id.viewpager);
        assertTrue(Social.await(() -> againTabs.getAdapter() != null, 5000));
        // Tab 5 of the reopened profile is Followers; the signed-in account omid must be listed
        // there.
        againTabs.setCurrentItem(5);
        assertTrue(Social.await(() -> Social.rows(againTabs).contains("omid"), 5000));
        Social.show(again, "other-followers");
        again.finish();
        // btnOtherDelete asks before unfollowing; android.R.id.button1 is the dialog's positive
        // button, which confirms.
        sara.findViewById(R.id.btnOtherDelete).performClick();
        Screens.idle(300);
        Social.show(sara, "other-unfollow-ask");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(Social.await(() -> "۰".equals(((TextView) sara.findViewById(R.id.follower_num)).getText().toString()), 5000));
        Social.show(sara, "other-unfollowed");

        // my own profile: a Following row unfollows, a Followers row's menu follows back, then (no longer
        // offering that) removes the follower
        sara.findViewById(R.id.btnOtherFollow).performClick();
        // Follows sara again so that she is in Following, and follows user 2 with lena's ticket
        // straight through ApiService; tab 7 below is then expected to list lena as a follower.
        ApiService.getInstance().follow("ticket-lena", 2L);
        Activity mine = MyProfileTest.myProfile(dashboard);
        ViewPager own = (ViewPager) mine.findViewById(R.id.viewpager);
        // Tab 6 is Following; passing false switches without the page animation.
        own.setCurrentItem(6, false);
        assertTrue(Social.await(() -> Social.rows(own).contains("sara"), 5000));
        Social.row(own, "sara").findViewById(R.id.btn_row_more).performClick();
        // The row's more button opens a menu, and its item is picked by its title; the unfollow
        // then asks, and button1 confirms.
        DeviceSteps.clickMenuItem("Item unFollow");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(Social.await(() -> !Social.rows(own).contains("sara"), 5000));
        own.setCurrentItem(7, false);
        assertTrue(Social.await(() -> Social.rows(own).contains("lena"), 5000));
        Social.row(own, "lena").findViewById(R.id.btn_row_more).performClick();
        DeviceSteps.clickMenuItem("Item followBack");
        // After the follow-back, the test waits until lena's row shows its more button again
        // before closing the screen.
        assertTrue(Social.await(() -> Social.row(own, "lena").findViewById(R.id.btn_row_more).getVisibility() == View.VISIBLE, 5000));
        mine.finish();
        Activity followedBack = MyProfileTest.myProfile(dashboard);
        ViewPager backTabs = (ViewPager) followedBack.findViewById(R.id.viewpager);
        backTabs.setCurrentItem(6, false); // each tab loads when shown: lena in both, sara in neither
        Screens.idle(500);
        backTabs.setCurrentItem(7, false);
        // lena now appears twice, once in Following after the follow-back and once in Followers,
        // while sara is in neither.
        assertTrue(Social.await(() -> Collections.frequency(Social.rows(backTabs), "lena") == 2, 5000));
        assertFalse(Social.rows(backTabs).contains("sara"));
        // Both tabs hold a lena row, and Social.row returns the first match, so the row is taken
        // from the Followers fragment's view only.
        Social.row(page(followedBack, FollowersProfileFragment.class), "lena").findViewById(R.id.btn_row_more).performClick();
        // Once lena is followed back, her Followers menu offers nothing but removing her.
        assertEquals(Arrays.asList("Item deleteFollower"), DeviceSteps.menuTitles());
        DeviceSteps.clickMenuItem("Item deleteFollower");
        assertTrue(Social.show(followedBack, "own-delete-follower-ask").contains(followedBack.getString(R.string.ask_delete_follower)));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(Social.await(() -> Collections.frequency(Social.rows(backTabs), "lena") == 1, 5000)); // in Following only
        followedBack.finish();
        // A freshly opened profile must show the no-followers text in tab 7, which proves the
        // removal reached the server.
        Activity reopened = MyProfileTest.myProfile(dashboard);
        ViewPager reopenedTabs = (ViewPager) reopened.findViewById(R.id.viewpager);
        reopenedTabs.setCurrentItem(7, false);
        assertTrue(Social.await(() -> Screens.texts(reopenedTabs).contains(reopened.getString(R.string.no_followers)), 5000));
        Social.show(reopened, "own-followers-emptied");
    }

    @Test
    public void theWallSignedOutOffersTheChatRoom() throws Exception {
        // No one signs in; the wall is expected to offer the chat room entry somewhere down its
        // list.
        StartTest.startServer();
        DashboardActivity dashboard = MyProfileTest.dashboard();
        Social.clickText(dashboard.getWindow().getDecorView(), "Wall");
        Activity wall = Social.next(dashboard, 3000);
        assertTrue(Social.scrollTo(wall.findViewById(R.id.recycler_view), wall.getString(R.string.chat_room)));
        Social.show(wall, "wall-signed-out");
    }

    @Test
    public void peopleAreFoundByNameAndAmongTheContacts() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("sara");
        // The contacts tab reads the device's contacts, so the permission is granted and the
        // contacts provider is replaced by one that answers every query with this single phone
        // row.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Social.deviceHolds(ContactsContract.AUTHORITY, new String[] { ContactsContract.CommonDataKinds.Phone.DATA1 }, "+98 935 111 2233");
        DashboardActivity dashboard = MyProfileTest.dashboard();
        Activity profile = MyProfileTest.myProfile(dashboard);
        profile.findViewById(R.id.btnAddFriends).performClick();
        Activity search = Social.next(profile, 3000);
        assertTrue(search instanceof SearchUserSlidingTabsActivity);
        ViewPager tabs = (ViewPager) search.findViewById(R.id.viewpager);
        tabs.setCurrentItem(0); // the contacts
        // The contacts tab is expected to list omid from that one number.
        assertTrue(Social.await(() -> Social.rows(tabs).contains("omid"), 5000));
        Social.show(search, "search-contacts");

        tabs.setCurrentItem(1);
        Screens.idle(500);
        EditText query = (EditText) tabs.findViewById(R.id.editSearch);
        // A query of two letters is refused with a toast; Social.show reports toasts with the
        // "toast: " prefix and then clears them.
        query.setText("om");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Social.show(search, "search-short").contains("toast: " + search.getString(R.string.msg_short_user_search_string)));
        query.setText("omid");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The results are read from the search fragment's own view, so rows in the contacts tab
        // cannot satisfy the check.
        View results = page(search, SearchUserFragment.class);
        assertTrue(Social.await(() -> Social.rows(results).contains("omid") && !Social.rows(results).contains("lena"), 5000));
        Social.show(search, "search-name");
    }

    @Test
    public void aFollowAnsweredAfterTheSearchIsClearedKeepsTheDefaultRows() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("lena"); // her follow touches no other case's accounts
        DashboardActivity dashboard = MyProfileTest.dashboard();
        Activity profile = MyProfileTest.myProfile(dashboard);
        profile.findViewById(R.id.btnAddFriends).performClick();
        Activity search = Social.next(profile, 3000);
        ViewPager tabs = (ViewPager) search.findViewById(R.id.viewpager);
        tabs.setCurrentItem(1);
        Screens.idle(500);
        EditText query = (EditText) tabs.findViewById(R.id.editSearch);
        query.setText("darius");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View results = page(search, SearchUserFragment.class);
        assertTrue(Social.await(() -> Social.rows(results).contains("darius"), 5000));
        // The follow is chosen from darius's row menu, and the query is cleared before the server
        // answers.
        Social.row(results, "darius").findViewById(R.id.btn_row_more).performClick();
        DeviceSteps.clickMenuItemNow("Item follow");
        query.setText(""); // emptied before the follow answers: the answer finds the default rows
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The empty query must leave the default rows, such as Unit Converter, in place even after
        // the late follow answer arrives.
        assertTrue(Social.await(() -> Social.rows(results).contains("Unit Converter"), 5000));
        Social.show(search, "search-followed-then-cleared");
    }

    /** The view of the screen's page (fragment) of the class. */
    private static View page(Activity screen, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of the class, or null when none is
        // attached, so the callers' lookups then fail.
        for (Fragment page : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
            if (type.isInstance(page))
                return page.getView();
        return null;
    }
}
