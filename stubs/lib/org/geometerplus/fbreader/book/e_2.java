package org.geometerplus.fbreader.book;

import net.melsafen.jhub.content.model.Bookmark;

import org.geometerplus.zlibrary.text.view.c0;

/**
 * Stand-in (stubs/lib) for the e-book text engine's bookmark helper, under the obfuscated name its
 * callers use: a(bookmark, view) finds the end of a bookmark that has none. Stored bookmarks
 * here always carry their end, so there is nothing to find.
 */
public final class e_2 {

    public static void a(Bookmark bookmark, c0 view) {
    }

    private e_2() {
    }
}
