package org.geometerplus.zlibrary.ui.android.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's Android bitmap cache, under the obfuscated name
 * its callers use: a() drops the cached pages. This stand-in caches no pages, so there is nothing
 * to drop.
 */
public final class a_2 {

    public static void a() {
    }

    private a_2() {
    }
}
