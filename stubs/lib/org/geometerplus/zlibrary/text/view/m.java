package org.geometerplus.zlibrary.text.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's hyperlink: a its type (1 internal,
 * 2 footnote, 3 external), b its target id or URL.
 */
public class m {
    public final int a;
    public final String b;

    public m(int type, String id) {
        this.a = type;
        this.b = id;
    }
}
