package b.b.a.a.v0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls; the player (j0)
 * plays through android.media.MediaPlayer.
 */

/** Adaptive track selection. */
public class a_2 {

    /** Makes adaptive track selections that follow the given bandwidth meter. */
    public static class a_3 {

        public a_3(b.b.a.a.w0.p bandwidthMeter) {
        }
    }
}
