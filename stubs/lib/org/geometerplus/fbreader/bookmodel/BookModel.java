package org.geometerplus.fbreader.bookmodel;

import java.util.Map;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.formats.f;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

/**
 * Stand-in (stubs/lib) for the e-book text engine's book model: the book, its main text a(), its
 * footnote texts a(id) (this stand-in keeps none apart), the table of contents a, and b(id) the
 * place a link id points to (a the footnote model id or null, b the paragraph).
 */
public class BookModel {
    public final Book Book;
    public final org.geometerplus.fbreader.bookmodel.a_2 a = new org.geometerplus.fbreader.bookmodel.a_2();
    private final ZLTextModel text;
    private final Map<String, Integer> fileStarts;

    public BookModel(Book book, ZLTextModel text, Map<String, Integer> fileStarts) {
        this.Book = book;
        this.text = text;
        this.fileStarts = fileStarts;
    }

    public static BookModel a(Book book, f plugin) throws org.geometerplus.fbreader.formats.a_2 {
        return plugin.readModel(book);
    }

    public ZLTextModel a() {
        return text;
    }

    public ZLTextModel a(String modelId) {
        return null;
    }

    public a_2 b(String id) {
        final int paragraph = paragraphOf(id);
        return paragraph < 0 ? null : new a_2(null, paragraph);
    }

    /** The first paragraph of the spine file a link or TOC source names, or -1. */
    public int paragraphOf(String href) {
        if (href == null) {
            return -1;
        }
        final int hash = href.indexOf('#');
        final Integer start = fileStarts.get(hash >= 0 ? href.substring(0, hash) : href);
        return start == null ? -1 : start;
    }

    /** A link target: a the model id (null for the main text), b the paragraph. */
    public static class a_2 {
        public final String a;
        public final int b;

        a_2(String modelId, int paragraph) {
            this.a = modelId;
            this.b = paragraph;
        }
    }
}
