package b.b.a.a.t0.h0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls.
 */

import android.net.Uri;

import b.b.a.a.t0.v;
import b.b.a.a.w0.k;

/** A DASH stream, given by the address of its manifest. */
public class f implements v {

    private final Uri uri;

    f(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /** Makes DASH sources. */
    public static class d_2 {

        public d_2(i.a_2 chunkSourceFactory, k.a_2 manifestDataSourceFactory) {
        }

        public f a(Uri manifestUri) {
            return new f(manifestUri);
        }
    }
}
