package app.media.watch;
/*
 * Stand-in (stubs/lib) for parts of the media player library that the app imports under renamed
 * packages (app.media.*). The library is served by no registry; plain stand-in with only the
 * members the app calls.
 */

import b.b.a.a.v0.e_2;

/** The player's event logger, made for a mapping track selector. */
public class m extends AdsItemJournalHolder {

    public m(e_2 trackSelector) {
        super(trackSelector);
    }
}
