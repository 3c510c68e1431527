package b.b.a.a.t0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls.
 */

import b.b.a.a.p;

/** What a media source loads. */
public class w {

    /** A loaded piece of media: a is its track type (1 audio, 2 video), b its format. */
    public static class c_2 {

        public final int a;
        public final p b;

        public c_2(int trackType, p format) {
            this.a = trackType;
            this.b = format;
        }
    }
}
