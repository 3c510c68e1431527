package org.geometerplus.fbreader.book;

import net.melsafen.jhub.content.model.Content;

/**
 * Stand-in (stubs/lib) for the e-book text engine's bookmark query, under the obfuscated name its
 * callers use: a the content, b visible bookmarks or not, c the page length, d the page;
 * a() the query for the next page.
 */
public class d_2 {
    public final Content a;
    public final boolean b;
    public final int c;
    public final int d;

    public d_2(Content content, boolean visible, int limit) {
        this(content, visible, limit, 0);
    }

    public d_2(Content content, int limit) {
        this(content, true, limit, 0);
    }

    private d_2(Content content, boolean visible, int limit, int page) {
        this.a = content;
        this.b = visible;
        this.c = limit;
        this.d = page;
    }

    public d_2 a() {
        return new d_2(a, b, c, d + 1);
    }
}
