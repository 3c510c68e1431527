package app.reader.library.core.application;

import org.geometerplus.zlibrary.core.util.SystemInfo;
import org.geometerplus.zlibrary.text.view.c0;

import app.reader.library.core.view.PageMove;
import reader.engine.base.core.application.ApplicationWindow;
import reader.engine.base.core.view.ViewWidget;

/**
 * Stand-in (stubs/lib) for the e-book text engine's application object (one per process, the
 * last one created), under the scrambled name its callers use. It holds the window, the shown
 * text view and the search panel; a(window), e(), a() and d() keep their obfuscated names.
 */
public abstract class Request {
    private static volatile Request instance;

    public static Request getInstance() {
        return instance;
    }

    public final SystemInfo systemInfo;
    public final Panel searchCursor = new Panel();
    public org.geometerplus.android.fbreader.c.a_2 d_4;
    private volatile ApplicationWindow window;
    private volatile c0 view;

    protected Request(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
        instance = this;
    }

    public void setToolbarForView(c0 view) {
        this.view = view;
    }

    public c0 getView() {
        return view;
    }

    public ViewWidget getController() {
        final ApplicationWindow w = window;
        final ViewWidget widget = w != null ? w.getViewWidget() : null;
        return widget != null ? widget : NO_WIDGET;
    }

    /** Sets the window. */
    public void a(ApplicationWindow window) {
        this.window = window;
    }

    /** Initialises the window: the widget draws the shown view. */
    public void e() {
        getController().reset();
    }

    /** Closes the window. */
    public void a() {
        onWindowClosing();
        if (window != null) {
            window.close();
        }
    }

    /** Hides the active popup (the search panel). */
    public void d() {
        searchCursor.a();
    }

    /** Repaints the shown view. */
    public void h() {
        getController().repaint();
    }

    public void onWindowClosing() {
    }

    /** Hook: a touch ended at (x, y) on the widget. */
    public void handleSwipe(int x, int y, boolean maximize) {
    }

    /** Hook: the widget drew a page. */
    public void refreshActivity() {
    }

    /** Hook: the widget reached the last page it may show (see pageLimit). */
    public void setBuyBannerVisible(boolean visible) {
    }

    /**
     * How many of the given pages may be shown: the application class's static
     * getPageLimit(int) where it has one (a preview limit), else all of them.
     */
    public int pageLimit(int pages) {
        final java.lang.reflect.Method method;
        try {
            method = getClass().getMethod("getPageLimit", int.class);
        } catch (NoSuchMethodException e) {
            return pages;
        }
        try {
            return (Integer) method.invoke(null, pages);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The search panel: a() hides it, b() tells whether it shows, c() shows it. */
    public static class Panel {
        private volatile boolean showing;

        public void a() {
            showing = false;
        }

        public boolean b() {
            return showing;
        }

        public void c() {
            showing = true;
        }
    }

    private static final ViewWidget NO_WIDGET = new ViewWidget() {
        public void repaint() {
        }

        public void reset() {
        }

        public void scrollPage(PageMove.Direction direction, PageMove.Orientation orientation, int speed) {
        }

        public void scrollPage(PageMove.Direction direction, int x, int y, PageMove.Orientation orientation, int speed) {
        }

        public void setScreenBrightness(int percent) {
        }
    };
}
