package org.geometerplus.zlibrary.text.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's region of a page (a link, a word, an image or
 * a video), under the obfuscated name its callers use: d() its soul g, g() whether it is set as a
 * superscript.
 */
public class u {
    private final g soul;
    private final boolean superscript;

    public u(g soul, boolean superscript) {
        this.soul = soul;
        this.superscript = superscript;
    }

    public g d() {
        return soul;
    }

    public boolean g() {
        return superscript;
    }

    /** What a region stands for. */
    public abstract static class g {
    }
}
