package b.b.a.a;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls; the player (j0)
 * plays through android.media.MediaPlayer.
 */

/** The default load control. */
public class g {

    /** Builds a load control with the given buffer durations. */
    public static class a_2 {

        /** Minimum and maximum buffer, and buffer before (re)starting playback, in milliseconds. */
        public a_2 a(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForRebufferMs) {
            return this;
        }

        public g a() {
            return new g();
        }
    }
}
