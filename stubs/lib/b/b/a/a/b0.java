package b.b.a.a;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls; the player (j0)
 * plays through android.media.MediaPlayer.
 */

/** The listener's default reactions, which do nothing. */
public final class b0 {

    public static void a(a0.c_2 listener) {
    }

    public static void a(a0.c_2 listener, j error) {
    }

    public static void a(a0.c_2 listener, k0 timeline, Object manifest, int reason) {
    }

    public static void a(a0.c_2 listener, b.b.a.a.t0.d0 trackGroups, b.b.a.a.v0.h trackSelections) {
    }

    public static void a(a0.c_2 listener, y playbackParameters) {
    }

    public static void a(a0.c_2 listener, boolean isLoading) {
    }

    public static void a(a0.c_2 listener, boolean playWhenReady, int playbackState) {
    }

    public static void a(a0.c_2 listener, int reason) {
    }

    public static void b(a0.c_2 listener, int repeatMode) {
    }
}
