package org.geometerplus.zlibrary.text.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's video region soul; d the video element.
 */
public class b0 extends u.g {
    public final a0 d;

    public b0(a0 video) {
        this.d = video;
    }
}
