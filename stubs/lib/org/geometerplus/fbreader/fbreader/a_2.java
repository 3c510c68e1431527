package org.geometerplus.fbreader.fbreader;

import net.melsafen.jhub.content.model.Bookmark;

import org.geometerplus.zlibrary.text.view.Highlighting;
import org.geometerplus.zlibrary.text.view.c0;
import org.geometerplus.zlibrary.text.view.t;

/**
 * Stand-in (stubs/lib) for the e-book text engine's bookmark highlighting, under the obfuscated
 * name its callers use: the range of a stored bookmark in a text view.
 */
public final class a_2 extends Highlighting {
    private final Bookmark bookmark;

    public a_2(c0 view, Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    @Override
    public t start() {
        return bookmark.getStartPosition();
    }

    @Override
    public t end() {
        return bookmark.getEnd();
    }
}
