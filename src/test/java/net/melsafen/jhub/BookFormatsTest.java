/*
 * Drives each book format other than the app's own from its detail page, through the store
 * download and the library, to a page drawn on screen, then checks the page's text or its dark
 * pixels and the reader's controls. The epub tests build EpubReaderActivity with an
 * ActivityController so they can give it window focus and pause and resume it. The PDF and
 * magazine tests start their readers through Screens and read pages from the MuPDFReaderView
 * inside pdf_reader_pdfview. Unbought samples end in asksToBuy, and swipeRight and inked serve
 * every PDF test.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DeviceUtils;
import java.util.Arrays;
import java.util.List;

import net.melsafen.jhub.jbook.activity.NewsPaperThumbActivity;
import net.melsafen.jhub.jbook.activity.PDFBookActivity;
import net.melsafen.jhub.jbook.activity.PDFPaperActivity;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jpdf.MuPDFReaderView;

import org.geometerplus.android.fbreader.EpubReaderActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Books in the other formats the store delivers, each from its detail page to a page on screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookFormatsTest {

    @Test
    public void anEpubBookOpensAtItsFirstLetter() throws Exception {
        // Books.serve starts the store server, loads the host URLs, signs in and grants
        // external-storage writing; the download below relies on that session.
        Books.serve();
        Books.download(Books.details("BOOK", 203L), 203L);
        // A controller, not Screens.start, keeps hold of this activity so the test can later give
        // it focus and pause and resume it.
        ActivityController<EpubReaderActivity> reader = Robolectric.buildActivity(EpubReaderActivity.class,
                Books.fromLibrary("BOOK")).setup();
        reader.windowFocusChanged(true); // as the window manager gives the shown window focus
        // Runs 2000 ms of frames so the first page is laid out and drawn before the screenshot and
        // the text capture.
        Screens.frames(reader.get(), 2000);
        Screens.shot(reader.get().getWindow().getDecorView(), "epub-first-page");
        // drawnText replays the view's drawing on a canvas that records each drawText call, so the
        // check sees the laid-out page; the message argument prints that text on failure.
        String text = Books.drawnText(reader.get().findViewById(R.id.main_view));
        assertTrue(text, text.contains("the snow reached the windows"));
        // Equality over the whole list pins both the order and the count of the bar's labels, so
        // an extra or moved label fails.
        List<String> bar = Screens.texts(reader.get().findViewById(R.id.linBookTitleNormal));
        assertEquals(Arrays.asList("<", "Winter Letters", reader.get().getString(R.string.search), reader.get().getString(R.string.toc), "+",
                reader.get().getString(R.string.settings)), bar);

        // Frames after each click let the search box open and the jump to the match render before
        // the page is read.
        reader.get().findViewById(R.id.btnSearchBook).performClick(); // the bar's search finds the last letter
        Screens.frames(reader.get(), 1000);
        ((EditText) reader.get().findViewById(R.id.editSearchTitle)).setText("thaw");
        reader.get().findViewById(R.id.btnDoSearch).performClick();
        Screens.frames(reader.get(), 1000);
        text = Books.drawnText(reader.get().findViewById(R.id.main_view));
        // startsWith, not contains: the search must bring the matching letter to the top of the
        // page.
        assertTrue(text, text.startsWith("Dear Reza, the thaw"));

        // the settings open with auto brightness on, as it starts, and the brightness slider off
        reader.get().findViewById(R.id.btnSetting).performClick();
        // The settings open in a popup window, not a dialog, so Robolectric's latest popup window
        // supplies the content view.
        View settings = shadowOf(reader.get().getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(true, ((Checkable) settings.findViewById(R.id.checkAutoBrightness)).isChecked());
        assertEquals(false, settings.findViewById(R.id.goto_seek).isEnabled());
        // Back closes the popup before the lifecycle step below.
        reader.get().onBackPressed();

        // Pausing and then resuming the same activity acts as a return from another screen;
        // isOverlayShowing must then be true.
        reader.pause().resume(); // back to the book from another screen: its title shows over the page
        Screens.frames(reader.get(), 500);
        assertTrue(reader.get().isOverlayShowing());
    }

    @Test
    public void anUnboughtEpubsSampleShowsItsPreviewThenAsksToBuy() throws Exception {
        // Books.sample serves, downloads the sample with the detail page's second button (btnRun)
        // and returns the library's reader intent.
        ActivityController<EpubReaderActivity> reader = Robolectric.buildActivity(EpubReaderActivity.class, Books.sample(206L)).setup();
        reader.windowFocusChanged(true);
        Screens.frames(reader.get(), 2000);
        View page = reader.get().findViewById(R.id.main_view);
        View banner = reader.get().findViewById(R.id.linBuyBook);
        // Before any turn, the buy banner must be hidden and the sample's opening words drawn.
        assertTrue(Books.drawnText(page), !banner.isShown() && Books.drawnText(page).contains("The boats went out"));
        // Up to five taps (a lone ACTION_UP) 10 px from the right edge at mid height, stopping
        // once the banner shows; 500 ms of frames after each lets the turn finish. If five turns
        // never reach it, the banner check below fails.
        for (int i = 0; i < 5 && !banner.isShown(); i++) { // the right strip turns forward
            long t = SystemClock.uptimeMillis();
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, page.getWidth() - 10, page.getHeight() / 2, 0));
            Screens.frames(reader.get(), 500);
        }
        Screens.shot(reader.get().getWindow().getDecorView(), "epub-preview");
        // The banner holds exactly two texts: the buy prompt and the buy label.
        assertEquals(Arrays.asList(reader.get().getString(R.string.for_buy_this_title), reader.get().getString(R.string.buy)),
                Screens.texts(banner));
        banner.findViewById(R.id.btnBuyBook).performClick();
        asksToBuy(reader.get(), 206L);
    }

    @Test
    public void aPdfBookShowsAllItsPages() throws Exception {
        Books.serve();
        Books.download(Books.details("BOOK", 205L), 205L);
        Activity reader = Screens.start(Books.fromLibrary("BOOK"));
        assertTrue(reader instanceof PDFBookActivity);
        Screens.frames(reader, 1000);
        Screens.shot(reader.getWindow().getDecorView(), "pdf-book");
        // The page view is the container's first child, and its adapter's count is the number of
        // pages the reader holds.
        MuPDFReaderView pages = (MuPDFReaderView) ((ViewGroup) reader.findViewById(R.id.pdf_reader_pdfview)).getChildAt(0);
        assertEquals(2, pages.getAdapter().getCount());
        // inked rules out a page that is laid out but left blank.
        assertTrue(inked((ImageView) pages.getDisplayedView()));
        TextView label = reader.findViewById(R.id.textPageNumber);
        // The label shows Persian digits, so the expected "1 / 2" (page one of two) goes through
        // the same DeviceUtils conversion.
        assertEquals(DeviceUtils.toPersianDigits("1 / 2"), label.getText().toString());
        // The pages run right to left, so a drag toward the right moves forward, here to page 2 of
        // 2.
        swipeRight(pages); // right to left: forward
        assertEquals(DeviceUtils.toPersianDigits("2 / 2"), label.getText().toString());

        // a bookmark made here is listed with the page shown
        reader.findViewById(R.id.btnAddBookmark).performClick();
        // The add-bookmark click shows a dialog, fetched as the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bookmark)).setText("Kingfisher");
        dialog.findViewById(R.id.button_ok).performClick();
        reader.findViewById(R.id.btnBookmark).performClick();
        // The bookmark list is started for a result; its intent is checked against the manifest,
        // then started as its own activity.
        Activity bookmarks = Screens.start(Books.resolved(shadowOf(reader).getNextStartedActivityForResult().intent));
        List<String> rows = Screens.texts(Books.listWith(bookmarks, "Kingfisher"));
        // The row must read the "page" label plus the label shown when the bookmark was made, the
        // second page here.
        assertTrue(rows.toString(), rows.contains(reader.getString(R.string.page) + " " + label.getText()));
    }

    @Test
    public void anUnboughtBooksSampleShowsItsPreviewAsksToBuyAndBoughtShowsEveryPage() throws Exception {
        Activity reader = Screens.start(Books.sample(204L));
        Screens.frames(reader, 1000);
        Screens.shot(reader.getWindow().getDecorView(), "pdf-preview");
        MuPDFReaderView pages = (MuPDFReaderView) ((ViewGroup) reader.findViewById(R.id.pdf_reader_pdfview)).getChildAt(0);
        // The sample holds 2 pages, where the bought book holds 6.
        assertEquals(2, pages.getAdapter().getCount()); // of 6
        assertTrue(inked((ImageView) pages.getDisplayedView()));
        // No activity, the buy page included, has been started while the preview shows.
        assertNull(shadowOf(reader).getNextStartedActivity());

        // right to left: a swipe to the right goes past the preview's last page
        pages.setDisplayedViewIndex(0);
        swipeRight(pages);
        asksToBuy(reader, 204L);

        // bought, it is downloaded again from its page, which renews its key: the reader shows every page
        StartTest.startServer().markPaid(204L);
        Activity details = Books.details("BOOK", 204L);
        assertEquals(details.getString(R.string.do_download), ((TextView) details.findViewById(R.id.btnBuy)).getText().toString());
        Books.download(details, 204L);
        // Polls up to 100 times at 50 ms (about 5 s) until the content service reports the book's
        // DRM valid, so the reader opens only with the renewed key.
        for (int i = 0; i < 100 && !BookContentService.getInstance().isDrmValid(204L); i++)
            Screens.idle(50);
        Activity bought = Screens.start(Books.fromLibrary("BOOK"));
        Screens.frames(bought, 1000);
        Screens.shot(bought.getWindow().getDecorView(), "pdf-bought");
        // With the renewed key, the reader counts all 6 pages.
        assertEquals(6, ((MuPDFReaderView) ((ViewGroup) bought.findViewById(R.id.pdf_reader_pdfview)).getChildAt(0)).getAdapter().getCount());
    }

    /** The reader has started the book's buy page (its link, declared). */
    private static void asksToBuy(Activity reader, long uuid) throws Exception {
        // Polls up to 100 times at 50 ms for the next started activity; if none comes, buy stays
        // null and the dereference below fails the test.
        Intent buy = null;
        for (int i = 0; i < 100 && buy == null; i++) {
            Screens.idle(50);
            buy = shadowOf(reader).getNextStartedActivity();
        }
        // For uuid 204 the expected link is the app's scheme followed by
        // ://menu/buycontent/BOOK/204.
        assertEquals(reader.getString(R.string.schemeName) + "://menu/buycontent/BOOK/" + uuid, buy.getDataString());
        // resolved fails if no declared activity handles the buy link.
        Books.resolved(buy);
    }

    @Test
    public void theMagazineOpensAPageFromItsThumbnails() throws Exception {
        Books.serve();
        Books.download(Books.details("MAGAZINE", 601L), 601L);
        Activity thumbs = Screens.start(Books.fromLibrary("MAGAZINE"));
        assertTrue(thumbs instanceof NewsPaperThumbActivity);
        RecyclerView list = (RecyclerView) thumbs.findViewById(R.id.recycler_view);
        // Waits, up to about 5 s, for at least two thumbnails to be laid out.
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++)
            Screens.idle(50);
        Screens.shot(thumbs.getWindow().getDecorView(), "magazine-thumbs");
        // Tapping the first thumbnail's card starts the page reader, whose intent is checked as
        // declared and then started.
        list.getChildAt(0).findViewById(R.id.cardSelector).performClick();
        Activity page = Screens.start(Books.resolved(shadowOf(thumbs).getNextStartedActivity()));
        assertTrue(page instanceof PDFPaperActivity);
        Screens.frames(page, 1000);
        Screens.shot(page.getWindow().getDecorView(), "magazine-page");
        MuPDFReaderView reader = (MuPDFReaderView) ((ViewGroup) page.findViewById(R.id.pdf_reader_pdfview)).getChildAt(0);
        assertTrue(inked((ImageView) reader.getDisplayedView()));
    }

    private static void swipeRight(MuPDFReaderView pages) {
        // Down at x 50, a move to 200 and an up at 400, all at y 300 and 10 ms apart: a 350 px
        // drag to the right.
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400, 300, 0));
    }

    /** Whether the page's picture holds dark pixels (its text). */
    private static boolean inked(ImageView page) {
        // The cast expects the page to hold a BitmapDrawable; every pixel is then scanned, column
        // by column.
        Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if ((bitmap.getPixel(x, y) & 0xff) < 0x80 && android.graphics.Color.alpha(bitmap.getPixel(x, y)) > 0x80)
                    return true;
        // Reached when no pixel qualifies, which includes a bitmap with no pixels.
        return false;
    }
}
