package b.b.a.a.w0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls; the player (j0)
 * plays through android.media.MediaPlayer.
 */

import android.content.Context;

/** The default data source factory (files, content and http with the given user agent). */
public class r implements k.a_2 {

    public r(Context context, String userAgent) {
    }

    public r(Context context, String userAgent, p bandwidthMeter) {
    }

    /** Files and content through this factory, http through the given one. */
    public r(Context context, k.a_2 baseFactory) {
    }
}
