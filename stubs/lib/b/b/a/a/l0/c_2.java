package b.b.a.a.l0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls.
 */

import app.media.player.Player;

/** The player's analytics listener. */
public interface c_2 {

    /** When, in the playback, an event happened. */
    class a_2 extends Player.Request {
    }
}
