package org.geometerplus.zlibrary.core.drm;

/**
 * Stand-in (stubs/lib) for the e-book text engine's check of an encryption method, under the
 * obfuscated name its callers use. This stand-in decrypts nothing, so it supports no method.
 */
public final class a_2 {

    public static boolean a(String method) {
        return false;
    }

    private a_2() {
    }
}
