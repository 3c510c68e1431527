package app.media.watch;
/*
 * Stand-in (stubs/lib) for parts of the media player library that the app imports under renamed
 * packages (app.media.*). The library is served by no registry; plain stand-in with only the
 * members the app calls.
 */

import app.media.player.Player;
import app.media.transfer.Transfer;

/** A player's analytics listener that follows playback; the base reacts to nothing. */
public class AdsItemJournalHolder {

    public AdsItemJournalHolder(Transfer trackSelector) {
    }

    public void onPlaybackStateChanged(Player.Request request, boolean playWhenReady, int playbackState) {
    }

    public void onPlaybackStarted(Player.Request request) {
    }

    public void onPlaybackStopped(Player.Request request) {
    }
}
