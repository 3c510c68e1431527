package b.b.a.a;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls; the player (j0)
 * plays through android.media.MediaPlayer.
 */

/** The player. */
public interface a0 {

    /** The playback position in milliseconds. */
    long u();

    /** The player's event listener. */
    interface c_2 {
        void a();

        void a(j error);

        void a(k0 timeline, Object manifest, int reason);

        void a(b.b.a.a.t0.d0 trackGroups, b.b.a.a.v0.h trackSelections);

        void a(y playbackParameters);

        void a(boolean isLoading);

        void a(boolean playWhenReady, int playbackState);

        void b(int reason);

        void onRepeatModeChanged(int repeatMode);
    }
}
