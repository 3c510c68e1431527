package org.geometerplus.zlibrary.text.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's word cursor, under the obfuscated name its
 * callers use: a position at the start of a paragraph (this stand-in moves by paragraphs).
 * c() the paragraph, g() whether it stands at the paragraph's end, i() whether it points nowhere.
 */
public class f0 extends t {
    final ZLTextParagraphCursor cursor;

    public f0(ZLTextParagraphCursor cursor) {
        this.cursor = cursor;
    }

    public f0(f0 other) {
        this.cursor = other.cursor;
    }

    public String text() {
        return i() ? "" : cursor.model.a(cursor.index);
    }

    @Override
    public int a() {
        return 0;
    }

    @Override
    public int b() {
        return 0;
    }

    @Override
    public int c() {
        return cursor == null ? 0 : cursor.index;
    }

    public boolean g() {
        return false;
    }

    public boolean i() {
        return cursor == null || cursor.model == null || cursor.index >= cursor.model.d();
    }
}
