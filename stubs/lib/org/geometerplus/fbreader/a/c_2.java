package org.geometerplus.fbreader.a;

import org.geometerplus.zlibrary.text.view.t;

/**
 * Stand-in (stubs/lib) for the e-book text engine's bookmark, under the obfuscated name its
 * callers use: c() the start, a() the end and b() the text. The engine creates these; only
 * these members are called outside it.
 */
public abstract class c_2 {

    public abstract t c();

    public abstract t a();

    public abstract String b();
}
