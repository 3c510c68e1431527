package b.b.a.a.m0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls; the player (j0)
 * plays through android.media.MediaPlayer.
 */

/** Audio attributes (usage and content type) of a player. */
public class h {

    public static class b_2 {

        public b_2 b(int usage) {
            return this;
        }

        public b_2 a(int contentType) {
            return this;
        }

        public h a() {
            return new h();
        }
    }
}
