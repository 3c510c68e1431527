package b.b.a.a.t0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls.
 */

import b.b.a.a.p;

/** A group of tracks (a of them) that carry the same content in different formats. */
public class c0 {

    public final int a;
    private final p[] formats;

    public c0(p... formats) {
        this.formats = formats;
        this.a = formats.length;
    }

    public p a(int index) {
        return formats[index];
    }
}
