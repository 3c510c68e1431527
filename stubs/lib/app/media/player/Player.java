package app.media.player;
/*
 * Stand-in (stubs/lib) for parts of the media player library that the app imports under renamed
 * packages (app.media.*). The library is served by no registry; plain stand-in with only the
 * members the app calls.
 */

/** The player's side of the analytics events. */
public interface Player {

    /** When, in the playback, an event happened. */
    class Request {
    }
}
