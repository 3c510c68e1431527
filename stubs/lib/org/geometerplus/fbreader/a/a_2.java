package org.geometerplus.fbreader.a;

import org.geometerplus.zlibrary.text.view.f0;
import org.geometerplus.zlibrary.text.view.k;
import org.geometerplus.zlibrary.text.view.t;

/**
 * Stand-in (stubs/lib) for the e-book text engine's text snippet, under the obfuscated name its
 * callers use: the text of the paragraph at a cursor, cut to a maximum length. d is set when the
 * whole paragraph fits; c() the start, a() the end, b() the text.
 */
public class a_2 extends c_2 {
    public final boolean d;
    private final t start;
    private final t end;
    private final String text;

    public a_2(f0 cursor, int maxLength) {
        final String paragraph = cursor.text();
        d = paragraph.length() <= maxLength;
        text = d ? paragraph : paragraph.substring(0, maxLength) + "\u2026";
        start = new k(cursor);
        end = new k(cursor.c(), 0, d ? paragraph.length() : maxLength);
    }

    @Override
    public t c() {
        return start;
    }

    @Override
    public t a() {
        return end;
    }

    @Override
    public String b() {
        return text;
    }
}
