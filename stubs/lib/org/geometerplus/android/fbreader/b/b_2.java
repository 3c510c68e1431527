package org.geometerplus.android.fbreader.b;

/**
 * Stand-in (stubs/lib) for the e-book text engine's video URL converter, under the obfuscated name
 * its callers use: a(type, url) the URL a player can open. This stand-in converts nothing: the
 * URL is handed on as it is.
 */
public final class b_2 {

    public static String a(String type, String url) {
        return url;
    }

    private b_2() {
    }
}
