/*
 * Drives an EPUB reading session on the singleton Request: it opens a book on a one-thread
 * executor, builds its BookModel, loads bookmark highlights into the main and footnote text views,
 * and restores the last saved reading position. Taps, swipes and link taps are turned into page
 * turns, link jumps, popups or browser and video intents. Position changes are queued as SaveTask
 * objects on a low-priority polling WorkerThread, while bookmark edits go through
 * BookContentService and then raise BookmarksUpdated so highlights are reloaded. Static helpers
 * read the shared instance for right-to-left text, the preview page limit and the DRM key.
 */
package org.geometerplus.fbreader.fbreader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.Keep;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.reader.library.core.application.Request;
import app.reader.library.core.view.PageMove;
import app.reader.library.text.language.LanguageManager;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.LoggerFactory;
import app.reader.settings.AppUtils;
import app.reader.settings.ReaderDefaults;
import app.common.text.IdMatcher;
import app.ui.ActionPopup;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.views.ToastUtils;

import org.geometerplus.android.fbreader.EpubReaderActivity;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.d_2;
import org.geometerplus.fbreader.book.e_2;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.formats.PluginCollection;
import org.geometerplus.fbreader.formats.f;
import org.geometerplus.zlibrary.core.drm.FileEncryptionInfo;
import org.geometerplus.zlibrary.core.util.SystemInfo;
import org.geometerplus.zlibrary.core.util.g;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.view.ZLTextParagraphCursor;
import org.geometerplus.zlibrary.text.view.a0;
import org.geometerplus.zlibrary.text.view.b0;
import org.geometerplus.zlibrary.text.view.c0;
import org.geometerplus.zlibrary.text.view.f0;
import org.geometerplus.zlibrary.text.view.g0;
import org.geometerplus.zlibrary.text.view.m;
import org.geometerplus.zlibrary.text.view.o;
import org.geometerplus.zlibrary.text.view.q;
import org.geometerplus.zlibrary.text.view.t;
import org.geometerplus.zlibrary.text.view.u;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

public final class EpubReader extends Request {
    /**
     * Shared by the whole class; the error paths in openBook and openInBrowser log through it.
     */
    static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("logger");

    /**
     * Kept by name under code shrinking; the cast means it only works when the Request singleton
     * is an EpubReader, and it delegates to fetchKey for the current content's DRM key.
     */
    @Keep
    public static byte[] getKeyNative() {
        return ((EpubReader) Request.getInstance()).fetchKey();
    }

    /**
     * Opening and closing brackets that isArabicChar looks past, so a bracket takes the direction
     * of the character that follows it.
     */
    static int[] bracketCodes = new int[]{'(', ')', '<', '>', '[', ']'};

    /**
     * Decides whether the character at pos counts as right-to-left text; any character in
     * 1536..1791 is an immediate true.
     */
    public static boolean isArabicChar(char[] buf, int pos) {
        if ((buf[pos] >= 1536 && buf[pos] <= 1791)) {
            return true;
        }

        // IGNORE BRACKETS
        if (pos + 1 < buf.length && buf[pos + 1] != ' ') {
            for (int c : bracketCodes) {
                if (c == buf[pos]) {
                    pos = pos + 1;
                    break;
                }
            }
        }
        // END OF IGNORE BRACKETS

        char c = buf[pos];
        // In RTL mode, characters below '@' (digits, spaces, most punctuation) also count, so "(5"
        // at pos 0 moves to '5' (53 < 64) and returns true; in LTR mode only the 1536..1791 range
        // counts, so "(a" gives false.
        return isRtl() ? !(c >= '@' && (c < 1536 || c > 1791)) : (c >= 1536 && c <= 1791);
    }

    // Cached result of the full-access check for the current content.
    private Boolean unlimited = null;

    /**
     * Returns the max allowed number of pages to present to the user.
     *
     * @param pageSize the size of a page
     * @return the max allowed number of pages
     */
    public static int getPageLimit(int pageSize) {
        // Fails with a ClassCastException unless the Request singleton is an EpubReader.
        EpubReader instance = (EpubReader) Request.getInstance();

        if (instance.unlimited == null) {
            // The DRM check runs at most once per cached state, keyed by the current content's
            // UUID.
            instance.unlimited = BookContentService.getInstance().isDrmValid(instance.getContent().getUuid());
        }

        if (instance.unlimited) {
            return Integer.MAX_VALUE;
        }
        // Without full access the preview is a sixth of the pages capped at 20 (60 gives 10, 300
        // gives 20); for 6 or fewer pages it is half capped at 2 (6 gives 2, 1 gives 0).
        return pageSize > 6 ? Math.min(20, pageSize / 6) : Math.min(2, pageSize / 2);
    }

    public static boolean isRtl() {
        return ((EpubReader) Request.getInstance()).rtl;
    }

    public static void setRtl(boolean r) {
        ((EpubReader) Request.getInstance()).rtl = r;
    }

    /**
     * Read and written through the static isRtl/setRtl; it flips edge-swipe directions, brightness
     * sign and the isArabicChar rule.
     */
    public boolean rtl;
    /**
     * Time in milliseconds of the last accepted tap, used by isTapDebounced.
     */
    public long lastTapTime;

    private EpubReaderActivity activity;

    public EpubReader(SystemInfo systemInfo) {
        super(systemInfo);

        // mainView is already set here because field initializers run after super returns and
        // before this line, even though the field is declared further down.
        setToolbarForView(mainView);
    }

    public final org.geometerplus.fbreader.fbreader.e.b_2 linkSettings = new org.geometerplus.fbreader.fbreader.e.b_2();
    public final org.geometerplus.fbreader.fbreader.e.a_2 textSettings = new org.geometerplus.fbreader.fbreader.e.a_2();
    public final org.geometerplus.fbreader.fbreader.e.c_2 styleSettings = new org.geometerplus.fbreader.fbreader.e.c_2();

    /**
     * A single thread, so book opens submitted by openBookAsync and reopenCurrentBook run one at a
     * time in submission order.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Started lazily by scheduleSave and then runs for the life of the process.
     */
    private final WorkerThread workerThread = new WorkerThread();

    /**
     * Restores the saved position for the book of the current model.
     */
    private void restorePosition() {
        // Also records this.book, which refreshPosition compares by identity before it saves
        // anything.
        book = getBookModel() != null ? getBookModel().Book : null;
        if (book == null) {
            return;
        }
        // The position comes from BookContentService by content id and falls back to (0, 0, 0)
        // when none was stored.
        this.position = loadSavedPosition(book);
        mainView.a(position);
        // Queues an immediate save so the restored position is stored together with the current
        // progress.
        scheduleSave();
    }

    private List<Bookmark> loadBookmarks() {
        // Query for one page of bookmarks of the current content; queryBookmarks turns its page
        // and limit into an offset.
        final d_2 loadBooks = new d_2(activity.getContent(), false, 10);
        List<Bookmark> list = queryBookmarks(loadBooks);
        // Callers rely on this order: updateBookmarks keeps the first three entries and
        // tryRestoreBookmark jumps to the first one.
        Collections.sort(list, new Bookmark.InsertDateComparator());

        return list;
    }

    /**
     * Rebuilds the book model for the current book with force set, used when the text encoding
     * changed.
     */
    private void reopenCurrentBook() {
        final Book book = getCurrentBook();
        if (book != null) {
            activity.showProgress(true);
            // Paired with activity.showProgress(false) at the end of openBook.
            executor.submit(new Runnable() {
                public void run() {
                    openBook(book, null, true);
                }
            });
        }
    }

    private void scheduleSave() {
        // Progress is read from the main view now, on the calling thread, while the save itself
        // runs later on the worker.
        final org.geometerplus.zlibrary.core.util.i progress = mainView.T();
        // Locking on the thread object makes the isAlive check and start happen together, so start
        // is called only once.
        synchronized (workerThread) {
            if (!workerThread.isAlive()) {
                workerThread.start();
            }
            workerThread.enqueue(new SaveTask(book, position, progress));
        }
    }

    /**
     * Any failure, including no activity for the URL, is logged and swallowed.
     */
    private void openInBrowser(Context context, String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            logger.error("openInBrowser failed", e);
        }
    }

    /**
     * Moves to a bookmark in the main text or in a footnote model; with exactly the view jumps to
     * the start position, otherwise it is positioned through a new a_2 built from the bookmark.
     */
    private void goToBookmark(Bookmark bookmark, boolean exactly) {
        final String modelId = bookmark.getModelId();
        b_2 view = mainView;
        if (modelId == null) {
            // The current page is stored as a bookmark before leaving, so tryRestoreBookmark can
            // later return to it.
            bookmarkCurrentPage();
            if (exactly) {
                view.a(bookmark.getStartPosition());
            } else {
                view.b(new a_2(view, bookmark));
            }
            view = mainView;
        } else {
            // Loads the footnote model and its highlights into footnoteView before positioning it.
            switchToFootnoteModel(modelId);
            if (exactly) {
                footnoteView.a(bookmark.getStartPosition());
            } else {
                footnoteView.b(new a_2(footnoteView, bookmark));
            }
            view = footnoteView;
        }
        setToolbarForView(view);
        getController().repaint();
        // Keeps the stored reading position in step with the jump; then the bottom bar and
        // progress indicator are hidden.
        refreshPosition();
        activity.hideBottomBar();
        activity.showProgress(false);
    }

    private void onBookOpened(Book book) {
    }

    private void onLinkFollowed(Book book, String modelId) {
    }

    /**
     * Synchronized so opens on the executor and other calls cannot interleave. Unless force is
     * set, reopening the book already loaded only moves to the given bookmark; force is used to
     * re-parse after an encoding change.
     */
    private synchronized void openBook(final Book book, Bookmark bookmark, boolean force) {
        if (!force && getBookModel() != null && isSameBook(book, getBookModel().Book)) {
            if (bookmark != null) {
                goToBookmark(bookmark, false);
            }
            return;
        }

        // Saves the old book's position before the views are emptied.
        refreshPosition();

        // Both views drop their models before the new model is built, so neither paints text from
        // the previous book.
        mainView.a((ZLTextModel) null);
        footnoteView.a((ZLTextModel) null);
        refreshViews();
        setBookModel(null);

        final PluginCollection pluginCollection = PluginCollection.a(systemInfo);
        final f plugin;
        try {
            // Picks the format plugin for the book; if none can be found the error is shown and
            // the method returns.
            plugin = org.geometerplus.fbreader.book.c_2.a(pluginCollection, book);
        } catch (org.geometerplus.fbreader.formats.a_2 e) {
            e.printStackTrace();
            activity.showError(R.string.fbreader_error_reading_epub, book.getPath());
            return;
        }

        try {
            setBookModel(BookModel.a(book, plugin));
            LanguageManager.getInstance().setLanguage(book.getLanguage());
            // Gives the main view the new model's main text model; highlights and the saved
            // position depend on it being set first.
            mainView.a(getBookModel().a());

            loadHighlights(mainView, null);

            restorePosition();
            if (bookmark == null) {
                // Without a bookmark the reader starts on the main view at the restored position.
                setToolbarForView(mainView);
            } else {
                goToBookmark(bookmark, false);
            }
            onBookOpened(book);
        } catch (Exception e) {
            logger.error("failed reading book: " + book.getPath(), e);
            activity.showError(R.string.fbreader_error_reading_epub, book.getPath());
        }
        getController().reset();
        getController().repaint();
        // Reports the first encryption entry whose method code is not accepted by the drm helper;
        // null entries are skipped.
        for (FileEncryptionInfo info : plugin.a(book)) {
            if (info != null && !org.geometerplus.zlibrary.core.drm.a_2.a(info.b)) {
                activity.showError(R.string.fbreader_unsupportedEncryptionMethod, book.getPath());
                break;
            }
        }
        activity.hideBottomBar();
        // Closes the progress indicator opened by openBookAsync or reopenCurrentBook.
        activity.showProgress(false);
    }

    /**
     * Follows an internal link by its id; a link whose model id (link.a) is null targets paragraph
     * link.b of the main text, otherwise the named footnote model.
     */
    public void openLink(String modelId) {
        if (getBookModel() != null) {
            // Any older return point is dropped, so only a jump made from the main view is
            // remembered.
            savedPosition = null;
            savedTime = null;
            final BookModel.a_2 link = getBookModel().b(modelId);
            if (link != null) {
                if (link.a == null) {
                    if (getActiveView() == mainView) {
                        // A jump from the main view first bookmarks the current page and records
                        // the target and time; tryRestoreBookmark uses these to offer the way
                        // back.
                        bookmarkCurrentPage();
                        savedPosition = new org.geometerplus.zlibrary.text.view.k(link.b, 0, 0);
                        savedTime = new Date();
                    }
                    mainView.b(link.b, 0, 0);
                    setToolbarForView(mainView);
                } else {
                    switchToFootnoteModel(link.a);
                    setToolbarForView(footnoteView);
                    footnoteView.b(link.b, 0, 0);
                }
                getController().repaint();
                refreshPosition();
            }
        }
    }

    /**
     * Builds a highlight bookmark from the active view's i0 result, saves it through the activity,
     * then calls K on the view; returns null when i0 gives nothing.
     */
    public Bookmark getCurrentBookmark() {
        final b_2 textView = getActiveView();
        final org.geometerplus.fbreader.a.c_2 bookmark = textView.i0();
        if (bookmark != null) {
            final Bookmark res = new Bookmark(activity.getContent(),
                    textView.R().getId(), bookmark, true);
            res.setHighlight(true);
            activity.saveBookmark(res);
            textView.K();
            return res;
        }
        return null;
    }

    /**
     * Reloads the highlight bookmarks of the given view.
     *
     * @param zt      the view to highlight
     * @param modelId the id of the model shown in the view, null for the main text
     */
    private void loadHighlights(final c0 zt, String modelId) {
        zt.a(a_2.class);
        d_2 query = new d_2(activity.getContent(), 20);
        while (true) {
            final List<Bookmark> bookmarks = queryBookmarks(query);
            if (bookmarks.isEmpty()) {
                break;
            }
            for (Bookmark b : bookmarks) {
                if (b.getHighlight()) {
                    if (b.getEnd() == null) {
                        // Bookmarks with no end are first passed to e_2.a with the view, before
                        // being matched and added.
                        e_2.a(b, zt);
                    }
                    if (IdMatcher.matches(modelId, b.getModelId())) {
                        zt.a(new a_2(zt, b));
                    }
                }
            }
            // Advances the query to the next page; without this the loop would fetch the same page
            // forever.
            query = query.a();
        }
    }

    /**
     * Volatile because openBook writes these on the executor thread while the UI thread and
     * SaveTask creation read them.
     */
    private volatile t position;
    private volatile Book book;
    private volatile BookModel bookModel;

    public BookModel getBookModel() {
        return this.bookModel;
    }

    public void setBookModel(BookModel bookModel) {
        this.bookModel = bookModel;
    }

    public b_2 getActiveView() {
        return (b_2) getView();
    }

    /**
     * Model id of the last footnote model that loaded successfully; onBookEvent reloads highlights
     * for it.
     */
    private String lastModelId;

    /**
     * Loads a footnote model into footnoteView; lastModelId and highlights change only when the
     * model id resolves to a model.
     */
    private void switchToFootnoteModel(String modelId) {
        final ZLTextModel model = getBookModel().a(modelId);
        footnoteView.a(model);
        if (model != null) {
            lastModelId = modelId;
            loadHighlights(footnoteView, modelId);
        }
    }

    /**
     * Synchronized bookmark rotation: equal bookmarks are deleted, the new one saved, and then
     * everything after the first three in sorted order is deleted, so at most three such bookmarks
     * remain from this list.
     */
    private synchronized void updateBookmarks(Bookmark forBookmark) {
        if (getBookModel() != null && getBookModel().Book != null) {
            if (forBookmark == null) {
                return;
            }

            // Removing equal entries first stops the same place from filling several of the three
            // slots.
            for (Bookmark b : loadBookmarks()) {
                if (forBookmark.equals(b)) {
                    deleteBookmark(b);
                }
            }

            saveBookmark(forBookmark);

            final List<Bookmark> all = loadBookmarks();
            for (int i = 3; i < all.size(); ++i) {
                deleteBookmark(all.get(i));
            }
        }
    }

    /**
     * The main text view and the view used for footnote models; most methods compare getActiveView
     * against mainView.
     */
    public final b_2 mainView = new b_2(this);
    public final b_2 footnoteView = new b_2(this);

    /**
     * Goes to the next page from the current.
     */
    public void turnForward() {
        // Each turn builds a fresh Navigator, so a change of the paging setting applies to the
        // next turn.
        final Navigator nav = new Navigator(true);
        if (nav.isEnabled()) {
            nav.navigate();
        }
    }

    /**
     * Handles Search Back button
     *
     * @return True if this text view address search backpress
     */
    public boolean onBackPressed() {
        // While the search cursor is active, back closes it through handleTap instead of leaving
        // the screen; handleTap ignores the call within 400 ms of an earlier tap.
        if (searchCursor != null && searchCursor.b()) {
            handleTap();
            return true;
        }
        return false;

    }

    /**
     * Goes to the page prior to the current.
     */
    public void turnBackward() {
        final Navigator nav = new Navigator(false);
        if (nav.isEnabled()) {
            nav.navigate();
        }
    }

    /**
     * Wraps one page turn; forward selects next or previous, and the orientation and animation
     * speed come from ReaderDefaults at call time.
     */
    public class Navigator {

        private final boolean forward;

        Navigator(boolean next) {
            this.forward = next;
        }

        protected void navigate(Object... args) {
            // Two Integer arguments are taken as the start point of the scroll; any other
            // arguments use the call without coordinates.
            if (args.length == 2 && args[0] instanceof Integer && args[1] instanceof Integer) {
                getController().scrollPage(forward ? PageMove.Direction.next : PageMove.Direction.previous,
                        (Integer) args[0], (Integer) args[1],
                        Boolean.parseBoolean(ReaderDefaults.horizontalPaging.getValue()) ? PageMove.Orientation.rightToLeft : PageMove.Orientation.up,
                        ReaderDefaults.animationSpeed.getInt());
            } else {
                getController().scrollPage(forward ? PageMove.Direction.next : PageMove.Direction.previous,
                        Boolean.parseBoolean(ReaderDefaults.horizontalPaging.getValue()) ? PageMove.Orientation.rightToLeft : PageMove.Orientation.up,
                        ReaderDefaults.animationSpeed.getInt());
            }
        }

        /**
         * Turning is allowed only when pagingInitiator is "0" or "2".
         */
        public boolean isEnabled() {
            final String paging = ReaderDefaults.pagingInitiator.getValue();
            return paging.equals("0") || paging.equals("2");
        }
    }

    /**
     * Acts on the region under the last tap: link regions open a link or a preview popup, and
     * other region types just clear the selection and repaint.
     */
    public void onLinkTapped() {
        final u region = getActiveView().S();
        if (region == null) {
            return;
        }

        final u.g area = region.d();
        if (area instanceof o) {
            getActiveView().Z();
            getController().repaint();

            final m link = ((o) area).d;
            // Link types 1 and 2 are internal and need a preview text; type 3 opens the link
            // target in a browser.
            switch (link.a) {
                case 1:
                case 2:
                    final org.geometerplus.fbreader.a.a_2 bookmarkPosition = findNearestHighlight(link.b);
                    if (bookmarkPosition != null) {
                        onLinkFollowed(getCurrentBook(), link.b);
                        final boolean show;
                        // The link setting decides when a preview popup appears: footnotesOnly for
                        // type 2, footnotesAndSuperscripts also when region.g() holds,
                        // allInternalLinks always; otherwise the link is followed at once.
                        switch (linkSettings.b.b()) {
                            case footnotesOnly:
                                show = link.a == 2;
                                break;
                            case footnotesAndSuperscripts:
                                show = link.a == 2 || region.g();
                                break;
                            case allInternalLinks:
                                show = true;
                                break;
                            default:
                                show = false;
                                break;
                        }
                        if (show) {
                            final ActionPopup popup;
                            // When the preview's d flag is false a "more" button is added that
                            // follows the full link.
                            if (!bookmarkPosition.d) {
                                popup = new ActionPopup(activity);
                                popup.addButton(android.R.drawable.ic_menu_more, AppUtils.getString(R.string.fbreader_more));
                                popup.setOnActionClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        getActiveView().Z();
                                        openLink(link.b);
                                    }
                                });
                            } else {
                                popup = new ActionPopup(activity);
                            }
                            popup.setText(bookmarkPosition.b());
                            // The popup closes after 5000 ms, and dismissal clears the selection
                            // and repaints.
                            popup.setDuration(5000);
                            popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    getActiveView().Z();
                                    getController().repaint();
                                }
                            });
                            // Marks the tapped region in the view before the popup is shown.
                            getActiveView().a(region);
                            activity.showOverlay(popup);
                        } else {
                            openLink(link.b);
                        }
                    }
                    break;
                case 3:
                    openInBrowser(activity, link.b);
                    break;
            }
        } else if (area instanceof q) {
            getActiveView().Z();
            getController().repaint();

            final String link = ((q) area).d.g;
        } else if (area instanceof g0) {
            // image regions are not handled
        }
    }

    /**
     * Only the main view gets these bookmarks; a null result from createBookmark is dropped by
     * updateBookmarks.
     */
    public void bookmarkCurrentPage() {
        final BookModel bookModel = getBookModel();
        if (bookModel.Book != null && getActiveView() == mainView) {
            final Bookmark bookmark = createBookmark(30, false);
            updateBookmarks(bookmark);
        }
    }

    public boolean hasTextModel() {
        final ZLTextModel model = ((c0) getView()).R();
        // Text is present only when the active view has a model whose d() is non-zero.
        return model != null && model.d() != 0;
    }

    public Content getContent() {
        return activity.getContent();
    }

    public Book getCurrentBook() {
        final BookModel model = getBookModel();
        return model != null ? model.Book : null;
    }

    /**
     * Shows or hides the buy banner; the day color profile gets themed colors, any other profile
     * white text on a transparent background, and opacity is reset to full.
     */
    public void setBuyBannerVisible(boolean visible) {
        if (visible) {
            final TextView textView = ((TextView) activity.buyBookLayout.findViewById(R.id.textBuyBook));
            if (ReaderDefaults.colorProfile.getValue().equals(ReaderDefaults.dayProfile.name)) {
                textView.setTextColor(activity.getResources().getColor(R.color.title_color));
                activity.buyBookLayout.setBackgroundColor(activity.getResources().getColor(R.color.g_background_color));
            } else {
                textView.setTextColor(Color.WHITE);
                activity.buyBookLayout.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            }
            activity.buyBookLayout.setVisibility(View.VISIBLE);
        } else {
            activity.buyBookLayout.setVisibility(View.GONE);
        }
        activity.buyBookLayout.setAlpha(1f);
    }

    /**
     * Builds preview text for a link target in its own model, first bounded by 140 and, when that
     * result's d flag is false, again bounded by 100; returns null if no model, link or target
     * model exists.
     */
    public org.geometerplus.fbreader.a.a_2 findNearestHighlight(String modelId) {
        if (getBookModel() == null) {
            return null;
        }
        final BookModel.a_2 location = getBookModel().b(modelId);
        if (location == null) {
            return null;
        }

        final ZLTextModel model;
        if (location.a != null) {
            model = getBookModel().a(location.a);
        } else {
            model = getBookModel().a();
        }
        if (model == null) {
            return null;
        }

        final f0 startPosition = new f0(new ZLTextParagraphCursor(model, location.b));
        final org.geometerplus.fbreader.a.a_2 res = new org.geometerplus.fbreader.a.a_2(startPosition, 140);
        if (res.d) {
            return res;
        }

        return new org.geometerplus.fbreader.a.a_2(startPosition, 100);
    }


    private Date savedTime;

    /**
     * Returns the last book model entry that starts at or before the paragraph at the top of the
     * main view, stopping at the first entry that starts later.
     */
    public org.geometerplus.fbreader.bookmodel.a_2 findNearestHighlight() {
        final f0 topPosition = mainView.X();
        BookModel model = getBookModel();
        org.geometerplus.fbreader.bookmodel.a_2 res = null;
        if (model == null || topPosition == null) {
            return res;
        }

        // The top paragraph counts as the next one when g() holds; at paragraph 12 with g() true
        // the target is 13, so entries starting at 5, 10 and 14 give the one at 10.
        final int paragraphNumber = topPosition.c() + (topPosition.g() ? 1 : 0);
        for (org.geometerplus.fbreader.bookmodel.a_2 highlight : getBookModel().a) {
            final org.geometerplus.fbreader.bookmodel.a_2.a_3 range = highlight.d();
            if (range == null) {
                continue;
            }
            // Returning here relies on the entries being ordered by start paragraph; entries with
            // no range are skipped.
            if (range.a > paragraphNumber) {
                return res;
            }
            res = highlight;
        }
        return res;
    }

    public Bookmark createBookmark(int maxLength, boolean addToFavorites) {
        final c0 view = getActiveView();

        final f0 position = view.X();
        // Returns null when the top position's i() holds, so callers must handle a missing
        // bookmark.
        if (position.i()) {
            return null;
        }

        return new Bookmark(activity.getContent(), view.R().getId(),
                new org.geometerplus.fbreader.a.a_2(position, maxLength), addToFavorites);
    }

    public boolean isSameBook(Book book1, Book book2) {
        // Two books are the same only when both exist and share a non-null path; instances are not
        // compared.
        return book1 != null && book2 != null && book1.getPath() != null && book1.getPath().equals(book2.getPath());
    }

    public boolean isTapDebounced() {
        // Taps within 400 ms of the last accepted one are ignored; the absolute value also covers
        // a clock that moved backwards.
        return Math.abs(System.currentTimeMillis() - lastTapTime) < 400L;
    }

    public boolean isActivityBusy() {
        return activity.isOverlayShowing();
    }

    public void setActivity(EpubReaderActivity activity) {
        this.activity = activity;
    }

    /**
     * Lets the activity run work it has queued.
     */
    public void refreshActivity() {
        activity.runPendingWork();
    }

    /**
     * Tries each known video MIME type that has a URL in the entry, converting the URL before
     * launching a viewer.
     */
    public void openVideo(b0 videoEntry) {
        if (videoEntry == null) {
            return;
        }
        final a0 data = videoEntry.d;
        boolean playerFound = false;

        for (g mimeType : g.M) {
            final String type = mimeType.toString();
            final String url = data.f.get(type);
            if (url == null) {
                continue;
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            String newUrl = org.geometerplus.android.fbreader.b.b_2.a(type, url);
            // A failed URL conversion shows a toast on the UI thread and stops the search for
            // other types.
            if (newUrl == null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ToastUtils
                                .makeText(activity, R.string.fbreader_videoServiceNotWorking,
                                        Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            intent.setDataAndType(Uri.parse(newUrl), type);
            playerFound = true;
            try {
                activity.startActivity(intent);
                // The first viewer that starts ends the search; ActivityNotFoundException moves on
                // to the next type.
                return;
            } catch (ActivityNotFoundException e) {
                // ignore
            }
        }
        // The player-not-found toast appears only when at least one intent was attempted; with no
        // matching URL nothing is shown.
        if (playerFound) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtils.makeText(activity,
                            R.string.fbreader_videoPlayerNotFound, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * Saves only when restorePosition has run for the loaded book (identity check against
     * this.book) and the main view's top position differs from the stored one.
     */
    public void refreshPosition() {
        final Book book = getBookModel() != null ?
                getBookModel().Book : null;
        if (book != null && book == this.book && position != null &&
                mainView != null) {
            final org.geometerplus.zlibrary.text.view.k now = new org.geometerplus.zlibrary.text.view.k(mainView.X());
            if (!position.equals(now)) {
                position = now;
                scheduleSave();
            }
        }
    }

    /**
     * Return point recorded by openLink; valid only together with savedTime.
     */
    private t savedPosition;

    /**
     * Bookmarks a given place in the main text, working on its own f0 built from the argument and
     * doing nothing when i() holds.
     */
    public void addBookmarkAt(f0 position) {
        if (position == null) {
            return;
        }
        position = new f0(position);
        if (position.i()) {
            return;
        }
        final c0 v = getActiveView();

        ZLTextModel model = null;
        org.geometerplus.fbreader.a.a_2 pos = null;
        // The view lock keeps the model read and the bookmark position consistent with each other;
        // a footnote view, missing book or missing model ends the call.
        synchronized (v) {
            model = v.R();
            final BookModel bookModel = getBookModel();
            final Book book = bookModel != null ? bookModel.Book : null;
            if (book == null || v != mainView || model == null) {
                return;
            }
            pos = new org.geometerplus.fbreader.a.a_2(position, 30);
        }
        updateBookmarks(new Bookmark(activity.getContent(), model.getId(), pos, false));
    }

    /**
     * Undoes the last link jump: from a footnote view it returns to the main view; from the main
     * view it goes back to the newest bookmark when the jump is under two minutes (120000 ms) old
     * and the reader has not moved since.
     */
    public boolean tryRestoreBookmark() {
        try {
            if (getActiveView() != mainView) {
                restoreView();
                return true;
            }

            if (savedPosition != null && savedTime != null &&
                    savedTime.getTime() + 2 * 60 * 1000 >= new Date().getTime() &&
                    savedPosition.equals(mainView.X())) {
                final List<Bookmark> list = loadBookmarks();
                if (!list.isEmpty()) {
                    final Bookmark b = list.get(0);
                    // The bookmark is deleted before the jump; goToBookmark then stores the
                    // current page as a new one.
                    deleteBookmark(b);
                    goToBookmark(b, true);
                    return true;
                }
            }
        } finally {
            // The return point is cleared on every path, so it can be used at most once.
            savedPosition = null;
            savedTime = null;
        }
        return false;
    }

    public void restoreView() {
        setToolbarForView(mainView);
    }

    @Override
    public void onWindowClosing() {
        // Stores the current reading position before the window closes.
        refreshPosition();
    }

    public void checkPageEnd() {
        // Starts text selection when the active view's a0() is false.
        if (!getActiveView().a0()) {
            activity.startSelection();
        }
    }

    /**
     * Accepted taps close an active search cursor, otherwise they open the popup.
     */
    public void handleTap() {
        if (isTapDebounced()) {
            return;
        }
        lastTapTime = System.currentTimeMillis();
        if (searchCursor != null && searchCursor.b()) {
            searchCursor.a();
        } else {
            // Show Popup
            showPopup();
        }
    }

    public void showPopup() {
        if (hasTextModel()) {
            searchCursor.c();
        }
    }

    /**
     * The bottom 70 dp of the screen acts as a tap, the left and right 70 dp edges turn pages, and
     * a middle swipe closes an active search.
     */
    public void handleSwipe(int x, int y, boolean maximize) {
        try {
            final int swipeArea = AppUtils.dpToPixels(70);
            // Height not covered by the reader widget, added to y so the bottom-area test uses
            // screen coordinates.
            final int statusBarTop = AppUtils.getDisplayMetrics().heightPixels - ((ZLAndroidWidget) activity.getViewWidget()).getHeight();
            if ((y + statusBarTop > AppUtils.getDisplayMetrics().heightPixels - swipeArea)) {
                handleTap();
            } else if (x < swipeArea) {
                // Edges follow reading direction: in right-to-left text the left edge turns
                // forward and the right edge backward.
                if (!isRtl()) {
                    turnBackward();
                } else {
                    turnForward();
                }
            } else if (x > AppUtils.getDisplayMetrics().widthPixels - swipeArea) {
                if (isRtl()) {
                    turnBackward();
                } else {
                    turnForward();
                }
            } else if (searchCursor != null && searchCursor.b()) {
                handleTap();
            }
        } catch (Exception e) {
            // Any failure in measurement or turning is printed and the swipe is ignored.
            e.printStackTrace();
        }
    }

    public void openBookAsync(final Book book, final Bookmark bookmark, final Runnable action) {
        // Skips the open when a model is loaded and either no book is given or the same book is
        // requested without a bookmark.
        if (getBookModel() != null && (book == null || bookmark == null && isSameBook(book, getBookModel().Book))) {
            return;
        }
        activity.showProgress(true);
        executor.submit(new Runnable() {
                            public void run() {
                                openBook(book, bookmark, false);
                                if (action != null) {
                                    // The follow-up action runs on the UI thread only after
                                    // openBook has finished on the executor.
                                    activity.runOnUiThread(action);
                                }
                            }
                        }
        );
    }

    /**
     * Saves the bookmark in the database and, when it is visible, notifies that the bookmarks changed.
     *
     * @param forBookmark The bookmark to save.
     */
    public void saveBookmark(Bookmark forBookmark) {
        BookContentService.getInstance().saveBookmark(forBookmark);
        if (forBookmark.getVisible()) {
            final Book book = EpubReaderActivity.reader.getCurrentBook();
            if (book != null) {
                // Only visible bookmarks set the book's k flag and raise the update event; hidden
                // ones are saved silently.
                book.k = true;
                onBookEvent(org.geometerplus.fbreader.book.b_2.BookmarksUpdated, book);
            }
        }
    }

    /**
     * Deletes the bookmark and notifies that the bookmarks changed.
     *
     * @param crtBookmark The bookmark to delete.
     */
    public void deleteBookmark(Bookmark crtBookmark) {
        // Unlike saveBookmark, deletion raises BookmarksUpdated for any bookmark while a book is
        // open.
        BookContentService.getInstance().deleteBookmark(crtBookmark);
        final Book book = EpubReaderActivity.reader.getCurrentBook();
        if (book != null) {
            onBookEvent(org.geometerplus.fbreader.book.b_2.BookmarksUpdated, book);
        }
    }

    public void showBookmarkPopup(Bookmark popupBookmark) {
        if (popupBookmark == null) {
            // Without an argument the current selection is turned into a bookmark; if that also
            // gives null nothing is shown.
            popupBookmark = getCurrentBookmark();
        }
        if (popupBookmark == null) {
            return;
        }
        final ActionPopup popup = new ActionPopup(activity);
        popup.setText(popupBookmark.getTitle());
        // The popup stays for 4500 ms and its action button opens the bookmark editor.
        popup.setDuration(4500);
        final Bookmark b = popupBookmark;
        popup.setOnActionClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EpubReader.this.activity.editBookmark(b);
            }
        });
        activity.showOverlay(popup);
    }

    public void onBookSettingsChanged(final Book book) {
        if (getBookModel() != null && getBookModel().Book != null &&
                isSameBook(getBookModel().Book, book)) {
            // The incoming book's encoding is read before the loaded book is updated from it, so a
            // change is caught before the values are merged.
            final String oldEncoding = book.getEncodingNoDetection();
            final String newEncoding = getBookModel().Book.getEncodingNoDetection();
            getBookModel().Book.a(book);
            if (oldEncoding != null && !oldEncoding.equals(newEncoding)) {
                // An encoding change needs a full re-parse in the background; other setting
                // changes only reset language, views and paint.
                reopenCurrentBook();
            } else {
                LanguageManager.getInstance().setLanguage(getBookModel().Book.getLanguage());
                refreshViews();
                getController().repaint();
            }
        }
    }

    public void onBookEvent(org.geometerplus.fbreader.book.b_2 event, Book book) {
        switch (event) {
            case Updated:
                onBookSettingsChanged(book);
                break;
            case BookmarksUpdated:
            case BookmarkStyleChanged:
                // Highlights are reloaded for a null book or the loaded book; the footnote view is
                // reloaded only when it has a model and a footnote model was loaded before.
                if (getBookModel() != null && (book == null || isSameBook(book, getBookModel().Book))) {
                    if (mainView.R() != null) {
                        loadHighlights(mainView, null);
                    }
                    if (footnoteView.R() != null) {
                        if (lastModelId != null) {
                            loadHighlights(footnoteView, lastModelId);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns the page-based query into an offset: page 2 with limit 20 asks the service for 20 rows
     * from row 40.
     */
    public List<Bookmark> queryBookmarks(d_2 query) {
        final BookContentService service = BookContentService.getInstance();
        final long contentId = query.a.getId();
        final boolean visible = query.b;
        final int page = query.d;
        final int limit = query.c;
        return service.getBookmarkPage(contentId, visible, page * limit, limit);
    }

    private org.geometerplus.zlibrary.text.view.k loadSavedPosition(Book book) {
        final org.geometerplus.zlibrary.text.view.k saved =
                BookContentService.getInstance().getLastPosition(activity.getContent().getId());
        return saved == null ? new org.geometerplus.zlibrary.text.view.k(0, 0, 0) : saved;
    }

    public void refreshViews() {
        mainView.I();
        footnoteView.I();
    }

    public byte[] fetchKey() {
        return BookContentService.getInstance().getDrmKey(getContent());
    }

    /**
     * Fades the buy banner with the brightness value, or hides it if it is not visible.
     */
    public void adjustBrightness(int brightness) {
        if (activity.buyBookLayout.getVisibility() == View.VISIBLE) {
            if (!isRtl()) {
                // Non-positive results wrap by 255: in LTR, 100 becomes -100, then 155, giving
                // alpha 155/255; in RTL, 100 stays 100.
                brightness = -brightness;
            }
            brightness = brightness > 0 ? brightness : brightness + 255;
            activity.buyBookLayout.setAlpha(brightness / 255f);
        } else {
            activity.buyBookLayout.setVisibility(View.GONE);
        }
    }

    public void clearUnlimitedFlag() {
        unlimited = null;
    }

    /**
     * Carries the book, position and progress captured when scheduleSave ran, so later changes do
     * not alter a queued save.
     */
    private class SaveTask implements Runnable {
        private final Book book;
        private final t position;
        private final org.geometerplus.zlibrary.core.util.i progress;

        SaveTask(Book book, t position, org.geometerplus.zlibrary.core.util.i progress) {
            this.book = book;
            this.position = position;
            this.progress = progress;
        }

        /**
         * activity.getContent() is read when the task runs, not when it is queued.
         */
        public void run() {
            BookContentService.getInstance().saveLastPosition(activity.getContent().getId(), position);
            // After the position is stored, the captured progress is passed to the book.
            book.a(progress);
        }
    }

    /**
     * Single background thread that runs queued tasks in order at minimum priority.
     */
    private class WorkerThread extends Thread {
        private final List<Runnable> tasks =
                Collections.synchronizedList(new LinkedList<Runnable>());

        WorkerThread() {
            setPriority(MIN_PRIORITY);
        }

        void enqueue(Runnable task) {
            tasks.add(task);
        }

        public void run() {
            while (true) {
                // Holding the list lock while draining keeps enqueue calls waiting until the
                // current batch finishes.
                synchronized (tasks) {
                    while (!tasks.isEmpty()) {
                        tasks.remove(0).run();
                    }
                }

                try {
                    // Checks for new tasks every 500 ms; interrupts are ignored and the loop never
                    // ends.
                    sleep(500);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }
}
