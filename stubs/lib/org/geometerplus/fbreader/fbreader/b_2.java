package org.geometerplus.fbreader.fbreader;

import org.geometerplus.zlibrary.text.view.c0;

import app.reader.library.core.application.Request;

/**
 * Stand-in (stubs/lib) for the e-book text engine's book text view, under the obfuscated name its
 * callers use; all its behaviour is the text view's (c0).
 */
public final class b_2 extends c0 {

    public b_2(Request reader) {
    }
}
