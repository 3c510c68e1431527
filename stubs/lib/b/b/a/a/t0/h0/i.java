package b.b.a.a.t0.h0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls.
 */

import b.b.a.a.w0.k;

/** The default DASH chunk source. */
public class i {

    /** Makes chunk sources that read segments through the given data sources. */
    public static class a_2 {

        public a_2(k.a_2 dataSourceFactory) {
        }
    }
}
