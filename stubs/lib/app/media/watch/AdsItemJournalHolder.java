package app.media.watch;
/*
 * Stand-in (stubs/lib) for parts of the media player library that the app imports under renamed
 * packages (app.media.*). The library is served by no registry; plain stand-in with only the
 * members the app calls.
 */

import app.media.player.Player;
import app.media.transfer.Transfer;

/** A player's analytics listener that follows playback; the base only hands state changes on. */
public class AdsItemJournalHolder {

    public AdsItemJournalHolder(Transfer trackSelector) {
    }

    public void onPlaybackStateChanged(Player.Request request, boolean playWhenReady, int playbackState) {
    }

    public void onPlaybackStarted(Player.Request request) {
    }

    public void onPlaybackStopped(Player.Request request) {
    }

    /** Play-when-ready or the playback state changed; handed on to onPlaybackStateChanged. */
    public void a(b.b.a.a.l0.c_2.a_2 eventTime, boolean playWhenReady, int playbackState) {
        onPlaybackStateChanged(eventTime, playWhenReady, playbackState);
    }

    /** The tracks of the source or their selection changed. */
    public void a(b.b.a.a.l0.c_2.a_2 eventTime, b.b.a.a.t0.d0 trackGroups, b.b.a.a.v0.h trackSelections) {
    }

    /** The format of what is played changed. */
    public void a(b.b.a.a.l0.c_2.a_2 eventTime, b.b.a.a.t0.w.c_2 mediaLoadData) {
    }

    /** Playback failed. */
    public void a(b.b.a.a.l0.c_2.a_2 eventTime, b.b.a.a.j error) {
    }
}
