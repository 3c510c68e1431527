/*
 * Exercises the app's own reader, ReaderActivity, on a free book and on a book from a bundle, each
 * downloaded from its detail page and opened from the library through Books. The toc helper starts
 * the contents-and-bookmarks activity from the reader's for-result intent, taps a row and passes
 * that activity's result back to the reader by hand. Page text comes from Books.pageText, which
 * redraws the renderer's page on a text-recording canvas, and the theme test compares a corner
 * pixel taken by background. Most tests begin with reader(), which serves, downloads book 201 and
 * returns the library's reader intent.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import net.melsafen.jhub.jbook.activity.BookTocSlidingTabsActivity;
import net.melsafen.jhub.jbook.activity.ReaderActivity;
import net.melsafen.jhub.jbook.activity.ReaderPreferenceActivity;
import net.melsafen.jhub.jstore.service.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The app's own book: downloaded from the store, opened from the library, read, marked, moved in, set up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookReadingTest {

    /**
     * The texts expected on the first and second chapters' pages, matched with contains.
     */
    private static final String FIRST = "رود آرام", SECOND = "دختر آسیابان";

    @Test
    public void aFreeBookDownloadedFromItsPageOpensFromTheLibraryAtItsFirstPage() throws Exception {
        Books.serve();
        Books.download(Books.details("BOOK", 201L), 201L);

        RecyclerView library = Books.library("BOOK");
        // The first library row must carry the downloaded book's title.
        assertEquals("The Quiet River", ((TextView) library.getChildAt(0).findViewById(R.id.textTitle)).getText().toString());
        Activity reader = Screens.start(Books.fromLibrary("BOOK"));
        assertTrue(reader instanceof ReaderActivity);
        Screens.frames(reader, 1500);
        Screens.shot(reader.getWindow().getDecorView(), "book-first-page");
        // The page text doubles as the failure message.
        assertTrue(Books.pageText(reader), Books.pageText(reader).contains(FIRST));

        // the download's address carries the auth token: on a host set to https it stays https
        String host = ServerUrls.getHostUrl();
        // The host is shared static state: setHostUrl followed by loadHostUrl applies it, and the
        // saved host is restored the same way afterward so later tests reach the test server.
        ServerUrls.setHostUrl("https://mobi.appstore.example/");
        ServerUrls.loadHostUrl();
        // The https scheme is kept, and the ticket and the token follow ws/dl/content/ in the
        // path.
        assertEquals("https://mobi.appstore.example/ws/dl/content/ticket/token", ServerUrls.contentDownloadUrl("ticket", "token"));
        ServerUrls.setHostUrl(host);
        ServerUrls.loadHostUrl();
    }

    @Test
    public void theTableOfContentsOpensTheSecondChapter() throws Exception {
        Activity reader = open();
        toc(reader, "فصل دو");
        Screens.shot(reader.getWindow().getDecorView(), "book-second-chapter");
        assertTrue(Books.pageText(reader), Books.pageText(reader).contains(SECOND));
    }

    @Test
    public void aBookmarkIsAddedListedAndGoneTo() throws Exception {
        Activity reader = open();
        toc(reader, "فصل دو");
        // The bookmark is made on the second chapter's page and named through the dialog.
        reader.findViewById(R.id.btnAddBookmark).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bookmark)).setText("Mill");
        dialog.findViewById(R.id.button_ok).performClick();
        // Going back to the first chapter first shows that the bookmark jump really moves the
        // page.
        toc(reader, "فصل یک");
        assertTrue(Books.pageText(reader).contains(FIRST));

        // toc finds the bookmark's row by its name, switching tabs when the shown one lacks it.
        toc(reader, "Mill");
        Screens.shot(reader.getWindow().getDecorView(), "book-bookmark");
        assertTrue(Books.pageText(reader), Books.pageText(reader).contains(SECOND));
    }

    @Test
    public void theNightThemeChosenInTheSettingsChangesThePage() throws Exception {
        // A controller keeps the reader so it can be paused and resumed after the settings change.
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, reader()).setup();
        Screens.frames(controller.get(), 1500);
        // The corner colour in the default theme, kept for comparison.
        int day = background(controller.get());

        controller.get().findViewById(R.id.btnSetting).performClick();
        Activity settings = Screens.start(Books.resolved(shadowOf(controller.get()).getNextStartedActivity()));
        assertTrue(settings instanceof ReaderPreferenceActivity);
        AbsListView rows = (AbsListView) settings.findViewById(R.id.album_list);
        // The settings list's second row, at position 1, opens the theme dialog.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Dialog themes = ShadowDialog.getLatestDialog();
        RecyclerView choices = (RecyclerView) themes.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for a position not laid out, so the list
        // is scrolled there and idled first.
        choices.scrollToPosition(1); // the night theme
        Screens.idle(100);
        choices.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardSelector).performClick();
        // Finishing the settings and then pausing and resuming the reader acts as a return to the
        // book, letting it apply the theme.
        settings.finish();
        controller.pause().resume();
        Screens.frames(controller.get(), 1500);
        Screens.shot(controller.get().getWindow().getDecorView(), "book-night");
        // Only a change of colour is asserted, not a particular colour.
        assertNotEquals(day, background(controller.get()));
        assertTrue(Books.pageText(controller.get()).contains(FIRST));
    }

    @Test
    public void aBoughtBundlesDownloadBringsItsBookWhole() throws Exception {
        // The bundle is marked paid so its page offers a download; the book in it is 202, so the
        // download waits for 202's content, not the bundle's.
        Books.serve().markPaid(951L); // the Reading bundle: Night Train and its audio book
        Activity bundle = Books.details("BASKET", 951L);
        assertEquals(bundle.getString(R.string.do_download), ((TextView) bundle.findViewById(R.id.btnBuy)).getText().toString());
        Books.download(bundle, 202L);
        Activity reader = Screens.start(Books.fromLibrary("BOOK"));
        Screens.frames(reader, 1500);
        toc(reader, "مرز");
        Screens.shot(reader.getWindow().getDecorView(), "bundle-book-last-chapter");
        assertTrue(Books.pageText(reader), Books.pageText(reader).contains("نیمه‌شب قطار می‌ایستد"));
    }

    /** The free book, downloaded and opened from the library. */
    private static Intent reader() throws Exception {
        // Each call serves and downloads again; the download waits until the content service holds
        // the book.
        Books.serve();
        Books.download(Books.details("BOOK", 201L), 201L);
        return Books.fromLibrary("BOOK");
    }

    private static Activity open() throws Exception {
        Activity reader = Screens.start(reader());
        Screens.frames(reader, 1500);
        return reader;
    }

    /** Opens the table of contents and bookmarks, taps the row with the text, and returns to the page. */
    private static void toc(Activity reader, String row) throws Exception {
        // The button starts the contents activity for a result.
        reader.findViewById(R.id.btnTocAndBookmark).performClick();
        // The intent is kept so the same one goes back to the reader with receiveResult.
        Intent intent = Books.resolved(shadowOf(reader).getNextStartedActivityForResult().intent);
        Activity toc = Screens.start(intent);
        assertTrue(toc instanceof BookTocSlidingTabsActivity);
        // listWith polls for about 2 s; null means the row is not on the shown tab, so tab 0 is
        // shown and given frames to draw.
        if (Books.listWith(toc, row) == null) { // the other tab
            ((android.support.v4.view.ViewPager) toc.findViewById(R.id.viewpager)).setCurrentItem(0);
            Screens.frames(toc, 600);
        }
        // tap throws an AssertionError, listing the shown texts, when no visible row holds the
        // text.
        Books.tap(Books.listWith(toc, row), row);
        // The contents activity's result code and intent are delivered to the reader by hand, as
        // if it had finished.
        shadowOf(reader).receiveResult(intent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        Screens.frames(reader, 1500);
    }

    /** The colour of the page's corner. */
    private static int background(Activity reader) {
        // The page view is the first child of reader_linear.
        View page = ((ViewGroup) reader.findViewById(R.id.reader_linear)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        // The pixel 2 px in from the left and bottom edges samples the background rather than
        // text.
        return bitmap.getPixel(2, page.getHeight() - 2);
    }
}
