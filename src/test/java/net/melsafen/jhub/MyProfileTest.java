/*
 * Drives the signed-in profile screens against the test server started by StartTest, tapping views
 * and asserting on what the screens and the server then hold. Each test reaches the dashboard
 * through dashboard(), which clicks through the intro screens. It then opens the profile through
 * myProfile() and drawer(), which find drawer rows by their text in an expandable list. The
 * profile is a ViewPager, so pages are switched by index, and views on a page are waited for
 * before they are tapped. Dialogs are always taken as ShadowDialog's latest one, so each step must
 * open its dialog before the lookup that follows.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.ui.DateInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My profile from the drawer: purchases and payments, the profile form, a new avatar, the user name; the drawer's Subs link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class MyProfileTest {

    @Test
    public void myProfileShowsPurchasesSavesTheFormAndTheAvatar() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("sara");
        // Storage write access is granted ahead of the avatar step, which hands the screen a
        // picture file from outside the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DashboardActivity dashboard = dashboard();
        Activity profile = myProfile(dashboard);
        assertTrue(profile instanceof ProfileSlidingTabsActivity);
        ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
        assertTrue(Social.show(profile, "profile").contains("sara"));

        pager.setCurrentItem(1); // payments
        // A page fills its rows after it is selected, so the check waits for a known item name
        // rather than reading the rows at once.
        assertTrue(Social.await(() -> Social.rows(pager).contains("Pocket Notes"), 5000));
        Social.show(profile, "profile-payments");
        pager.setCurrentItem(3); // bought
        // The bought page is checked for the price text of a free purchase.
        assertTrue(Social.await(() -> Social.rows(pager).contains("0 Toman"), 5000));
        Social.show(profile, "profile-bought");

        pager.setCurrentItem(9); // the profile form
        // The save button belongs to page 9, so both the lookup and isShown sit inside the wait; a
        // null lookup simply keeps it waiting.
        assertTrue(Social.await(() -> profile.findViewById(R.id.btnSave) != null && profile.findViewById(R.id.btnSave).isShown(), 5000));
        ((EditText) profile.findViewById(R.id.editName)).setText("Sara");
        profile.findViewById(R.id.btnSave).performClick();
        // Only the name is filled at this point and the introduction list is still unpicked, so
        // the save is refused with the empty-introduction toast.
        assertTrue(Social.show(profile, "profile-form-refused").contains("toast: " + profile.getString(R.string.empty_introduction)));
        ((EditText) profile.findViewById(R.id.editName)).setText("سارا");
        ((EditText) profile.findViewById(R.id.editFamily)).setText("احمدی");
        ((EditText) profile.findViewById(R.id.editEmail)).setText("sara@example.org");
        // Each pick chooses by position in the list's dialog, so these indexes depend on the order
        // of the dialog's items, not on their text.
        pick(profile, R.id.spinIntroduction, 1);
        pick(profile, R.id.spinEducation, 2);
        pick(profile, R.id.spinSex, 1);
        // the birthdate: its button shows the date; a year back in its dialog, saved
        DateInput birthDate = (DateInput) profile.findViewById(R.id.editBirthDate);
        String today = birthDate.getText().toString();
        assertTrue(today.matches("[۰-۹]{4}/[۰-۹]{2}/[۰-۹]{2}"));
        birthDate.performClick();
        Dialog dates = ShadowDialog.getLatestDialog();
        dates.findViewById(R.id.year_picker).findViewById(R.id.decrement).performClick();
        dates.findViewById(R.id.save).performClick();
        // Both strings have the same length, and the Persian digits ۰ to ۹ are consecutive code
        // points, so comparing them as text orders them as dates; one year earlier sorts lower.
        assertTrue(birthDate.getText().toString().compareTo(today) < 0);
        profile.findViewById(R.id.btnSave).performClick();
        // This save ends in a dialog rather than a toast; it is dismissed before the server checks
        // so that later latest-dialog lookups do not land on it.
        assertTrue(Social.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Social.show(profile, "profile-form-saved");
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("احمدی", ApiService.getInstance().getSignInfo("ticket-sara").getLastName());
        long yearBack = System.currentTimeMillis() - ApiService.getInstance().getSignInfo("ticket-sara").getBirthDate();
        // The stored birth date is in milliseconds: one year is 365 × 86,400,000 = 31,536,000,000
        // ms, and the 364 to 367 day window allows for a leap year and for the time of day.
        assertTrue(yearBack > 364 * 86400000L && yearBack < 367 * 86400000L);

        // A 64 by 64 single-colour JPEG is written under target/ so that the gallery result below
        // can point at a real file through its file URI.
        File picture = new File("target/avatar-sara.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.findViewById(R.id.imgUserThumb).performClick();
        Screens.idle(300);
        Social.clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), profile.getString(R.string.choose_from_gallery));
        // The gallery pick is started for a result; the same intent is answered with RESULT_OK and
        // the picture's URI, as a gallery would return it.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The wait repeats Social.show until one shown text begins with Avatar saved.
        assertTrue(Social.await(() -> Social.show(profile, "profile-avatar").stream().anyMatch(t -> t.startsWith("Avatar saved")), 5000));

        // the user name, once, from the pencil: a short one refused here, a taken one by the server, a new one signs out
        profile.findViewById(R.id.imgChangeUsername).performClick();
        Screens.idle(300);
        Dialog rename = ShadowDialog.getLatestDialog();
        TextView error = rename.findViewById(R.id.textError);
        ((EditText) rename.findViewById(R.id.editInputText)).setText("ab");
        // button1 is the dialog's positive button; all three attempts use this same dialog, which
        // stays open after each refusal.
        rename.findViewById(android.R.id.button1).performClick();
        Screens.idle(300);
        assertTrue(Social.show(profile, "profile-username-short").contains(profile.getString(R.string.msg_invalid_username)));
        ((EditText) rename.findViewById(R.id.editInputText)).setText("Darius"); // darius's, in another case
        rename.findViewById(android.R.id.button1).performClick();
        // The taken-name error is written into the dialog's error view, looked up once above, and
        // it only appears after the server's answer, hence the wait.
        assertTrue(Social.await(() -> "The user name is taken.".equals(error.getText().toString()), 5000));
        Social.show(profile, "profile-username-taken");
        ((EditText) rename.findViewById(R.id.editInputText)).setText("sara2026");
        rename.findViewById(android.R.id.button1).performClick();
        // A successful rename signs the account out, so the wait ends when no account remains;
        // only then are the message and the server's stored name checked.
        assertTrue(Social.await(() -> AccountUtil.getAccount() == null, 5000));
        assertTrue(Social.show(profile, "profile-username-changed").contains(profile.getString(R.string.usernameSuccefullyChangedNowLoggedOut)));
        assertEquals("sara2026", ApiService.getInstance().getSignInfo("ticket-sara").getUserName());

        // signed in again by the texted code: the name is no longer changeable, the pencil is gone
        drawer(dashboard, profile.getString(R.string.sign_in_up));
        Activity sign = Social.next(dashboard, 3000);
        ((EditText) sign.findViewById(R.id.mobileNo)).setText("09121234567");
        sign.findViewById(R.id.btnNext).performClick();
        assertTrue(Social.await(() -> sign.findViewById(R.id.otpNo).isShown(), 5000));
        ((EditText) sign.findViewById(R.id.otpNo)).setText(StartTest.startServer().textedCode("09121234567"));
        sign.findViewById(R.id.btnNext).performClick();
        assertTrue(Social.await(() -> AccountUtil.getAccount() != null, 5000));
        Activity again = myProfile(dashboard);
        ((ViewPager) again.findViewById(R.id.viewpager)).setCurrentItem(9);
        assertTrue(Social.await(() -> "sara2026".equals(((TextView) again.findViewById(R.id.textUsername)).getText().toString()), 5000));
        assertTrue(Social.show(again, "profile-username-once").contains("sara2026"));
        // The pencil view must still be found, or this line throws, but it is no longer shown.
        assertFalse(again.findViewById(R.id.imgChangeUsername).isShown());
    }

    @Test
    public void theEmailNotificationSettingsAreSavedAndShownAgain() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("sara");
        Activity profile = myProfile(dashboard());
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(9);
        assertTrue(Social.await(() -> profile.findViewById(R.id.imgEmailSetting) != null && profile.findViewById(R.id.imgEmailSetting).isShown(), 5000));
        profile.findViewById(R.id.imgEmailSetting).performClick();
        // Passing null lets ticks accept any showing dialog; the expected value is a list's
        // toString of title: tick rows, in their on-screen order.
        assertEquals("[Receipts of my purchases: true, Monthly newsletter: false, Answers to my comments: true]", ticks(null));
        assertTrue(Social.show(profile, "profile-email-settings").contains("NotifSettings Email"));
        Dialog settings = ShadowDialog.getLatestDialog();
        Social.clickRow(settings.getWindow().getDecorView(), "Monthly newsletter");
        settings.findViewById(android.R.id.button1).performClick();
        assertTrue(Social.await(() -> ShadowToast.getLatestToast() != null, 5000));
        assertTrue(Social.show(profile, "profile-email-settings-saved").contains("toast: " + profile.getString(R.string.save_profile_done)));
        profile.findViewById(R.id.imgEmailSetting).performClick();
        // The first dialog is passed so that ticks waits for a newly opened one instead of
        // rereading it; only the newsletter tick has changed to true.
        assertEquals("[Receipts of my purchases: true, Monthly newsletter: true, Answers to my comments: true]", ticks(settings));
    }

    /** The rows of the settings dialog that opens after the one given, each with its tick. */
    private static String ticks(Dialog before) throws Exception {
        // Three conditions must hold together: a dialog other than before, showing, and with rows
        // laid out, since an empty list would read as [].
        assertTrue(Social.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view)).getChildCount() > 0, 5000));
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        List<String> ticks = new ArrayList<>();
        // Only laid-out children are read, so rows scrolled out of the dialog would be missing
        // from the result.
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckedTextView row = rows.getChildAt(i).findViewById(R.id.textTitle);
            ticks.add(row.getText() + ": " + row.isChecked());
        }
        return ticks.toString();
    }

    @Test
    public void theDrawersSubsLinkOpensMyProfileAtItsSubscriptions() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("sara");
        DashboardActivity dashboard = dashboard();
        drawer(dashboard, dashboard.getString(R.string.user_account));
        drawer(dashboard, dashboard.getString(R.string.subs));
        // peek leaves the intent queued; it must resolve, and it is then given the resolved
        // activity's class so that Screens.start can start it directly.
        Intent link = shadowOf(dashboard).peekNextStartedActivity();
        assertTrue(Social.resolves(link));
        android.content.pm.ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        link.setClassName(target.packageName, target.name);
        Activity profile = Screens.start(link);
        ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
        assertTrue(Social.await(() -> pager.getAdapter() != null, 5000));
        // The page that opens must be the one titled subs, so the link has to select that tab, not
        // leave the pager on its first page.
        assertEquals(profile.getString(R.string.subs), pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertTrue(Social.await(() -> Social.show(profile, "profile-subs").contains(profile.getString(R.string.no_item_subs)), 5000));
    }

    /**
     * Returns the dashboard from a fresh launch: three Next taps page through the intro and Start
     * opens the dashboard; a dialog still up after a second is dismissed so later lookups do not
     * land on it.
     */
    static DashboardActivity dashboard() throws Exception {
        Activity intro = Screens.next(Screens.launch(), 5000);
        for (int i = 0; i < 3; i++)
            intro.findViewById(R.id.imgNext).performClick();
        Screens.idle(500);
        intro.findViewById(R.id.btnStart).performClick();
        DashboardActivity dashboard = (DashboardActivity) Screens.next(intro, 5000);
        Screens.idle(1000);
        if (ShadowDialog.getLatestDialog() != null)
            ShadowDialog.getLatestDialog().dismiss();
        return dashboard;
    }

    /** Taps one of the form's lists and picks the item at the position in the dialog it opens. */
    private static void pick(Activity profile, int list, int position) throws Exception {
        profile.findViewById(list).performClick();
        Screens.idle(200);
        GridView items = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_grid);
        // The position also serves as the row id; the grid's child index equals the position only
        // while the first item is at the top.
        items.performItemClick(items.getChildAt(position), position, position);
        Screens.idle(200);
    }

    /** My profile, from the drawer (its account group opened once). */
    static Activity myProfile(DashboardActivity dashboard) throws Exception {
        // The account group is clicked only when its My profile row is not already listed, since
        // clicking an open group in an ExpandableListView closes it again.
        if (!DeviceSteps.allTexts(dashboard.findViewById(R.id.drawerView)).contains(dashboard.getString(R.string.my_profile)))
            drawer(dashboard, dashboard.getString(R.string.user_account));
        drawer(dashboard, dashboard.getString(R.string.my_profile));
        Activity profile = Social.next(dashboard, 3000);
        ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
        assertTrue(Social.await(() -> pager.getAdapter() != null, 5000));
        return profile;
    }

    /** Opens the drawer and clicks its row that shows the title, scrolling down to it. */
    static void drawer(DashboardActivity dashboard, String title) throws Exception {
        // The drawer is opened through the user button only when it is hidden, and frames are run
        // before its list is searched.
        if (!dashboard.findViewById(R.id.drawerView).isShown()) {
            dashboard.findViewById(R.id.btnUser).performClick();
            Screens.frames(dashboard, 1500);
        }
        ExpandableListView list = Social.find(dashboard.findViewById(R.id.drawerView), ExpandableListView.class);
        // Up to six passes: each scans only the rows laid out now, and on a miss scrolls by half
        // the list's height and looks again.
        for (int k = 0; k < 6; k++) {
            for (int i = 0; i < list.getChildCount(); i++)
                if (Screens.texts(list.getChildAt(i)).contains(title)) {
                    // Child indexes count from the first visible row, so the first visible
                    // position is added: a match in child 2 with row 4 at the top is position 6.
                    int position = list.getFirstVisiblePosition() + i;
                    list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    Screens.frames(dashboard, 1000);
                    return;
                }
            list.scrollListBy(list.getHeight() / 2);
            Screens.frames(dashboard, 200);
        }
        // After six passes with no match the title counts as absent, and the test fails naming it.
        throw new AssertionError(title + " not in the drawer");
    }
}
