package b.b.a.a.t0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls; the player (j0)
 * plays through android.media.MediaPlayer.
 */

import android.net.Uri;

import b.b.a.a.w0.k;

/** A media source of one file or stream. */
public class t implements v {

    private final Uri uri;

    t(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /** Makes sources that read through the data sources of the given factory. */
    public static class b_2 {

        public b_2(k.a_2 dataSourceFactory) {
        }

        public t a(Uri uri) {
            return new t(uri);
        }
    }
}
