package org.geometerplus.zlibrary.text.view;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.geometerplus.zlibrary.core.util.i;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

/**
 * Stand-in (stubs/lib) for the e-book text engine's text view, under the obfuscated name its
 * callers use. A page starts at a paragraph and holds as many paragraphs as the widget could draw
 * (pageSize). Members keep the obfuscated names: a(t)/b(p,e,c) go to a position, a(model) sets
 * the model and R() gives it, a(Highlighting)/a(Class)/b(Highlighting) add, remove and go to
 * highlightings, X() the page start, T() the progress, I() clears caches, a(text, ...) searches,
 * G()/L() can find/find the previous hit, H()/M() the next, J() ends the search, i0() the
 * selection (none here), K() clears it, a0() tells whether it is empty, S()/Z()/a(u) the outlined
 * region (none here: the stand-in makes no regions).
 */
public abstract class c0 {
    private volatile ZLTextModel model;
    private volatile int start;
    private volatile int pageSize = 5;
    private final List<Highlighting> highlightings = new ArrayList<Highlighting>();
    private final List<Integer> hits = new ArrayList<Integer>();
    private u outlined;

    public synchronized void a(ZLTextModel model) {
        this.model = model;
        start = 0;
        hits.clear();
    }

    public ZLTextModel R() {
        return model;
    }

    public void a(t position) {
        b(position.c(), position.b(), position.a());
    }

    public void b(int paragraph, int element, int character) {
        final ZLTextModel m = model;
        final int count = m == null ? 0 : m.d();
        start = Math.max(0, Math.min(paragraph, count - 1));
    }

    public f0 X() {
        return new f0(new ZLTextParagraphCursor(model, start));
    }

    public int getPageSize() {
        return pageSize;
    }

    /** Set by the widget: how many paragraphs the last drawn page held. */
    public void setPageSize(int paragraphs) {
        pageSize = Math.max(1, paragraphs);
    }

    /** The page index of the start and the page count, at the current page size. */
    public int pageIndex() {
        return start / pageSize;
    }

    public int pageCount() {
        final ZLTextModel m = model;
        return m == null ? 0 : (m.d() + pageSize - 1) / pageSize;
    }

    /** A forward turn on the last page leaves it as it is. */
    public void turnPage(boolean forward) {
        final ZLTextModel m = model;
        if (!forward || m != null && start + pageSize < m.d()) {
            b(forward ? start + pageSize : start - pageSize, 0, 0);
        }
    }

    public i T() {
        return new i(pageIndex() + 1, Math.max(1, pageCount()));
    }

    public void I() {
        hits.clear();
    }

    public synchronized void a(Highlighting highlighting) {
        highlightings.add(highlighting);
    }

    public synchronized void a(Class<?> type) {
        for (Iterator<Highlighting> it = highlightings.iterator(); it.hasNext(); ) {
            if (type.isInstance(it.next())) {
                it.remove();
            }
        }
    }

    public void b(Highlighting highlighting) {
        a(highlighting.start());
    }

    public synchronized List<Highlighting> highlightings() {
        return new ArrayList<Highlighting>(highlightings);
    }

    public synchronized int a(String text, boolean ignoreCase, boolean wholeText, boolean backward, boolean thisSectionOnly) {
        hits.clear();
        final ZLTextModel m = model;
        if (m == null || text.length() == 0) {
            return 0;
        }
        final String pattern = ignoreCase ? text.toLowerCase(Locale.ROOT) : text;
        for (int p = 0; p < m.d(); ++p) {
            final String paragraph = ignoreCase ? m.a(p).toLowerCase(Locale.ROOT) : m.a(p);
            if (paragraph.contains(pattern)) {
                hits.add(p);
            }
        }
        if (!hits.isEmpty()) {
            final int hit = nextHit(start - 1, true);
            b(hit >= 0 ? hit : hits.get(0), 0, 0);
        }
        return hits.size();
    }

    private int nextHit(int from, boolean forward) {
        if (forward) {
            for (int h : hits) {
                if (h > from) {
                    return h;
                }
            }
        } else {
            for (int n = hits.size() - 1; n >= 0; --n) {
                if (hits.get(n) < from) {
                    return hits.get(n);
                }
            }
        }
        return -1;
    }

    public synchronized boolean G() {
        return nextHit(start, false) >= 0;
    }

    public synchronized void L() {
        if (G()) {
            b(nextHit(start, false), 0, 0);
        }
    }

    public synchronized boolean H() {
        return nextHit(start, true) >= 0;
    }

    public synchronized void M() {
        if (H()) {
            b(nextHit(start, true), 0, 0);
        }
    }

    public synchronized void J() {
        hits.clear();
    }

    public org.geometerplus.fbreader.a.c_2 i0() {
        return null;
    }

    public void K() {
    }

    public boolean a0() {
        return i0() == null;
    }

    public u S() {
        return outlined;
    }

    public void a(u region) {
        outlined = region;
    }

    public void Z() {
        outlined = null;
    }
}
