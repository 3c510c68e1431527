package b.b.a.a;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls.
 */

import java.util.LinkedHashSet;
import java.util.Set;

/** The library's version and its registered modules. */
public final class o {

    private static final Set<String> modules = new LinkedHashSet<>();

    private o() {
    }

    public static synchronized void a(String name) {
        modules.add(name);
    }
}
