package app.media.transfer;
/*
 * Stand-in (stubs/lib) for parts of the media player library that the app imports under renamed
 * packages (app.media.*). The library is served by no registry; plain stand-in with only the
 * members the app calls.
 */

/** A track selector that maps tracks to renderers. */
public class Transfer {
}
