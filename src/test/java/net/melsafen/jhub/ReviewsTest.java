/*
 * Runs three signed-in flows against the test server: a review written from an item's page, then
 * listed and reordered; a comment liked and reported; and a message sent to the publisher from the
 * drawer. Screens are reached by tapping buttons and taking the next started activity, with waits
 * on view state wherever the content arrives later. Dialogs and toasts are read through
 * Robolectric shadows, while the dashboard and drawer steps are borrowed from MyProfileTest.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.jstore.activity.ContactPublisherActivity;
import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.jstore.activity.InsertReviewActivity;
import net.melsafen.jhub.jstore.activity.ReviewsActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A review from an item's page, a like on one of its comments, and a message to the store's publisher from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class ReviewsTest {

    @Test
    public void aReviewWrittenFromTheItemsPageIsListed() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("sara");
        // The review terms were accepted before; the screen still shows them once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREFS_ROLE_REVIEW", true).commit();
        Activity item = Screens.start(GeneralUtil.createContentIntent(RuntimeEnvironment.getApplication(), "APP", 101L,
                null, null, null, null, null, null, null, null, null));
        Screens.frames(item, 2000);
        item.findViewById(R.id.btnReview).performClick();
        Activity reviews = Social.next(item, 3000);
        assertTrue(reviews instanceof ReviewsActivity);
        // The PARAM_SUMMARY extra turns up in the screen's own intent after it opens, so the wait
        // is on that extra before the first screenshot.
        assertTrue(Social.await(() -> reviews.getIntent().hasExtra("PARAM_SUMMARY"), 5000));
        Social.show(reviews, "reviews");
        reviews.findViewById(R.id.btnComment).performClick();
        Activity insert = Social.next(reviews, 3000);
        assertTrue(insert instanceof InsertReviewActivity);
        Screens.idle(1000);
        // Dismissed only when a dialog did appear, so the form's buttons are reached either way.
        if (ShadowDialog.getLatestDialog() != null)
            ShadowDialog.getLatestDialog().dismiss();
        insert.findViewById(R.id.btnOk).performClick();
        // Sending with no text is refused with the review-required toast.
        assertTrue(Social.show(insert, "review-empty").contains("toast: " + insert.getString(R.string.review_required)));

        // Each pair goes to one box: a pair whose first entry starts with No goes to cons, the
        // other to pros, and each entry is committed with the Done editor action.
        for (String[] side : new String[][] { { "Quick to start", "Small" }, { "No dark theme", "No sync" } })
            for (String text : side) {
                EditText input = (EditText) insert.findViewById(side[0].startsWith("No") ? R.id.textCons : R.id.textPros);
                input.setText(text);
                input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        StringBuilder review = new StringBuilder();
        // The sentence is 56 characters, so six copies are appended, 336 characters, the first
        // total of at least 320; the trailing space is why the server's copy is compared with the
        // trimmed text.
        while (review.length() < 320)
            review.append("Pocket Notes keeps short lists well and starts at once. ");
        ((EditText) insert.findViewById(R.id.reviewContent)).setText(review);
        insert.findViewById(R.id.btnOk).performClick();
        // The insert screen finishes after a successful send, so its finishing ends the wait.
        assertTrue(Social.await(insert::isFinishing, 5000));
        Social.show(insert, "review-sent");
        assertEquals(review.toString().trim(),
                ApiService.getInstance().getReviews(101L, null, 10, 0, "ticket-sara").getComments().get(0).getComment());

        // the item's reviews again: the list shows the review, its marks' questions, pros and cons
        item.findViewById(R.id.btnReview).performClick();
        Activity again = Social.next(item, 3000);
        assertTrue(Social.await(() -> Social.rows(again.getWindow().getDecorView()).contains(review.toString().trim()), 5000));
        // The listed review must show the author, a mark question and one pro and one con from
        // those entered above.
        assertTrue(Social.show(again, "reviews-listed").containsAll(java.util.Arrays.asList("sara", "Easy to use?", "Quick to start", "No sync")));

        // in another order: under the summary, which stays, the page is told to the list as rows
        // inserted where they stand
        RecyclerView list = again.findViewById(R.id.recycler_view);
        List<String> inserted = new ArrayList<>();
        // Each insertion is recorded as first-last of the total read afterwards: rows 1 to 11
        // inserted into 12 rows read as 1-11 of 12.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "-" + (start + count - 1) + " of " + list.getAdapter().getItemCount());
            }
        });
        again.findViewById(R.id.order_btn).performClick();
        Screens.idle(300);
        Social.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Comment order 3");
        assertTrue(Social.await(() -> list.getAdapter().getItemCount() > 2, 5000));
        int rows = list.getAdapter().getItemCount();
        // Row 0 is the summary, which stays, so the reordered page must arrive as a single
        // insertion from row 1 to the last row.
        assertTrue(inserted.toString(), inserted.contains("1-" + (rows - 1) + " of " + rows));
        assertTrue(Social.show(again, "reviews-reordered").contains("Quick to start"));
    }

    @Test
    public void aLikedCommentCountsItsLike() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("sara");
        Activity item = Screens.start(GeneralUtil.createContentIntent(RuntimeEnvironment.getApplication(), "APP", 101L,
                null, null, null, null, null, null, null, null, null));
        Screens.frames(item, 2000);
        item.findViewById(R.id.btnComment).performClick();
        Activity comments = Social.next(item, 3000);
        assertTrue(Social.await(() -> comments.findViewById(R.id.btnLike) != null && comments.findViewById(R.id.btnLike).isShown(), 5000));
        Button like = (Button) comments.findViewById(R.id.btnLike);
        // Counts show in Persian digits, so no likes reads ۰ and one like reads ۱.
        assertEquals("۰", like.getText().toString());
        like.performClick();
        assertTrue(Social.await(() -> "۱".equals(((Button) comments.findViewById(R.id.btnLike)).getText().toString()), 5000));
        Social.show(comments, "comment-liked");

        // the comment reported while the list reloads in another order: the report stops that
        // load, and the list, empty, loads again when the screen is back
        comments.findViewById(R.id.btnReport).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        Screens.idle(300);
        // The reason is picked and the order changed before the report's positive button is
        // pressed, so the report is sent while the reordered list is loading.
        Social.clickText(report.getWindow().getDecorView(), comments.getString(R.string.complain_content_insult));
        comments.findViewById(R.id.order_btn).performClick();
        Screens.idle(300);
        Social.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Comment order 3");
        report.findViewById(android.R.id.button1).performClick();
        // The list ends up empty, so no like button is found, and a toast must have been shown.
        assertTrue(Social.await(() -> comments.findViewById(R.id.btnLike) == null
                && !shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().isEmpty(), 5000));
        assertTrue(Social.show(comments, "comment-reported").contains("toast: " + comments.getString(R.string.report_registered)));
        // Pause then resume, as when the user leaves and comes back, must load the emptied list
        // again and bring the like button back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(comments);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(comments);
        assertTrue(Social.await(() -> comments.findViewById(R.id.btnLike) != null && comments.findViewById(R.id.btnLike).isShown(), 5000));
        Social.show(comments, "comments-back");
    }

    @Test
    public void aMessageToThePublisherIsSentFromTheDrawer() throws Exception {
        StartTest.startServer();
        AccountJobs.signIn("sara");
        DashboardActivity dashboard = MyProfileTest.dashboard();
        // The contact row sits in a drawer group, so the group is opened first and then its row.
        MyProfileTest.drawer(dashboard, dashboard.getString(R.string.contact_parshub));
        MyProfileTest.drawer(dashboard, dashboard.getString(R.string.contact_us));
        Activity contact = Social.next(dashboard, 3000);
        assertTrue(contact instanceof ContactPublisherActivity);
        Screens.idle(1000);
        contact.findViewById(R.id.btnComment).performClick();
        // OK with nothing typed is refused with the message-is-mandatory toast.
        contact.findViewById(R.id.btnOk).performClick();
        assertTrue(Social.show(contact, "contact-empty").contains("toast: " + contact.getString(R.string.message_is_mandatory)));
        ((EditText) contact.findViewById(R.id.editCommentContent)).setText("Is there a dark theme?");
        contact.findViewById(R.id.btnOk).performClick();
        // A sent message appears among the screen's rows.
        assertTrue(Social.await(() -> Social.rows(contact.getWindow().getDecorView()).contains("Is there a dark theme?"), 5000));
        Social.show(contact, "contact-sent");

        // away and back (the system pauses and resumes it): the screen listens for the connection
        // once, not once more each time
        long listening = connectionListeners();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(contact);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(contact);
        assertEquals(listening, connectionListeners());
    }

    private static long connectionListeners() {
        // Counts the application's registered receivers whose filter has the connectivity change
        // action.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count();
    }
}
