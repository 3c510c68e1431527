package org.geometerplus.zlibrary.text.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's hyperlink region soul; d the link.
 */
public class o extends u.g {
    public final m d;

    public o(m link) {
        this.d = link;
    }
}
