package b.b.a.a;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls and plays nothing: a
 * player stays idle, and listeners are never called.
 */

import android.content.Context;

/** The default renderers factory. */
public class i {

    public i(Context context) {
    }
}
