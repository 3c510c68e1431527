package org.geometerplus.fbreader.fbreader.e;

/**
 * Stand-in (stubs/lib) for the e-book text engine's link settings, under the obfuscated name its
 * callers use: b which internal links open in a popup (footnotes only by default).
 */
public final class b_2 {

    public enum Mode {
        footnotesOnly, footnotesAndSuperscripts, allInternalLinks
    }

    public final e.g.a.a.d.b_2<Mode> b = new e.g.a.a.d.b_2<Mode>("LinkInfo", "FootnoteLinks", Mode.footnotesOnly);
}
