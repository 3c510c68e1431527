package b.b.a.a;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls.
 */

/** Prepares the player again when its view asks for it (after an error, by the user's retry). */
public interface z {

    void d();
}
