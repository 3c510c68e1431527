package net.melsafen.jhub;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jhubserver.StoreServer;
import net.melsafen.jhub.jstore.service.JBookDownloadService;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.BookView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The way to a book: the store's stand-in, a signed-in user, the detail page's download, the library. */
final class Books {

    private Books() {
    }

    /** The store server's stand-in (as the start job starts it), a signed-in "sara". */
    static StoreServer serve() throws Exception {
        StoreServer server = StartTest.startServer();
        ServerUrls.loadHostUrl();
        ServerUrls.loadResUrl();
        AccountJobs.signIn("sara");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return server;
    }

    /** The item's detail page, once it shows the item. */
    static Activity details(String type, long uuid) throws Exception {
        Activity details = Screens.start(resolved(GeneralUtil.createContentIntent(RuntimeEnvironment.getApplication(), type, uuid,
                null, null, null, null, null, null, null, null, null)));
        for (int i = 0; i < 100 && details.findViewById(R.id.contentPanel).getVisibility() != View.VISIBLE; i++)
            Screens.idle(50);
        return details;
    }

    /** Clicks the detail page's (main) button, runs the download service that it starts, waits for the book. */
    static void download(Activity details, long uuid) throws Exception {
        download(details, R.id.btnBuy, uuid);
    }

    static void download(Activity details, int button, long uuid) throws Exception {
        details.findViewById(button).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent service = null;
        for (int i = 0; i < 100 && (service == null
                || !JBookDownloadService.class.getName().equals(service.getComponent().getClassName())); i++) {
            Screens.idle(50);
            service = shadowOf(app).getNextStartedService();
        }
        assertNotNull(app.getPackageManager().resolveService(service, 0)); // a device starts only declared ones
        Robolectric.buildService(JBookDownloadService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 200 && BookContentService.getInstance().getContent(uuid) == null; i++)
            Screens.idle(50);
        Screens.idle(300);
    }

    /** The library page of the type (its "My library"), with its list of books. */
    static RecyclerView library(String type) throws Exception {
        Activity library = Screens.start(resolved(GeneralUtil.createIntroShopIntent(RuntimeEnvironment.getApplication(), type, true)));
        RecyclerView list = null;
        for (int i = 0; i < 100 && list == null; i++) {
            Screens.idle(50);
            list = shownList(library.getWindow().getDecorView());
        }
        Screens.shot(library.getWindow().getDecorView(), "library-" + type);
        return list;
    }

    private static RecyclerView shownList(View view) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getChildCount() > 0)
            return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = shownList(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    /** Opens the library of the type and taps its first book; the Intent of the reader that this starts. */
    static Intent fromLibrary(String type) throws Exception {
        RecyclerView list = library(type);
        list.getChildAt(0).findViewById(R.id.cardSelector).performClick();
        android.content.Context library = list.getContext();
        while (!(library instanceof Activity))
            library = ((ContextWrapper) library).getBaseContext();
        return resolved(shadowOf((Activity) library).getNextStartedActivity());
    }

    /** An unbought book's sample, downloaded with its page's second button; the Intent that opens it from the library. */
    static Intent sample(long uuid) throws Exception {
        serve();
        download(details("BOOK", uuid), R.id.btnRun, uuid);
        return fromLibrary("BOOK");
    }

    /** The intent, once PackageManager resolves it (a device starts only declared activities). */
    static Intent resolved(Intent intent) {
        assertNotNull(intent + " is not declared", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return intent;
    }

    /** The words that the own book's view draws now: its renderer's page, drawn on a canvas that keeps them. */
    static String pageText(Activity reader) {
        BookView page = (BookView) ((ViewGroup) reader.findViewById(R.id.reader_linear)).getChildAt(0);
        TextCanvas canvas = new TextCanvas(page);
        page.renderer.drawPage(canvas, 0, 0);
        return canvas.text.toString();
    }

    /** The text that a view draws. */
    static String drawnText(View view) {
        TextCanvas canvas = new TextCanvas(view);
        view.draw(canvas);
        return canvas.text.toString();
    }

    /** A canvas that keeps the text drawn on it. */
    private static class TextCanvas extends Canvas {
        final StringBuilder text = new StringBuilder();

        TextCanvas(View view) {
            super(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String s, float x, float y, Paint paint) {
            text.append(s).append(' ');
        }

        @Override
        public void drawText(char[] s, int index, int count, float x, float y, Paint paint) {
            text.append(s, index, count).append(' ');
        }

        @Override
        public void drawText(CharSequence s, int start, int end, float x, float y, Paint paint) {
            text.append(s, start, end).append(' ');
        }

        @Override
        public void drawTextRun(char[] s, int index, int count, int contextIndex, int contextCount, float x, float y,
                boolean isRtl, Paint paint) {
            text.append(s, index, count).append(' ');
        }

        @Override
        public void drawTextRun(CharSequence s, int start, int end, int contextStart, int contextEnd, float x, float y,
                boolean isRtl, Paint paint) {
            text.append(s, start, end).append(' ');
        }
    }

    /** The shown list (of a pager's current page) that holds the text, once it does. */
    static ListView listWith(Activity activity, String text) throws Exception {
        for (int i = 0; i < 40; i++) {
            ListView list = listWith(activity.getWindow().getDecorView(), text);
            if (list != null)
                return list;
            Screens.idle(50);
        }
        return null;
    }

    private static ListView listWith(View view, String text) {
        if (view instanceof ListView && view.isShown() && Screens.texts(view).contains(text))
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listWith(((ViewGroup) view).getChildAt(i), text);
                if (list != null)
                    return list;
            }
        return null;
    }

    /** Taps the row that shows the text. */
    static void tap(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (Screens.texts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        throw new AssertionError(text + " not in " + Screens.texts(list));
    }
}
