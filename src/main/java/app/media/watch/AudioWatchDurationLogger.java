/*
 * Reports listening time one play span at a time rather than once per session. Each change from
 * playing to not playing sends that span's length in whole seconds at once. The empty stop
 * override means the base class's end-of-session total is never sent.
 */
package app.media.watch;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import app.media.player.Player;
import app.media.transfer.Transfer;

public class AudioWatchDurationLogger extends WatchDurationLogger {
    private TagLogger logger = LoggerFactory.getInstance().getLogger("WatchAudioDurationEventLogger");
    private Long reportUuid;

    public AudioWatchDurationLogger(Long reportUuid, Transfer exoPlayer) {
        super(reportUuid, exoPlayer);
        this.reportUuid = reportUuid;
    }

    /**
     * Empty and with no super call, so neither the base class's total report nor its parent's stop
     * handling runs.
     */
    @Override
    public void onPlaybackStopped(Player.Request request) {
    }

    @Override
    public void onPlaybackStateChanged(Player.Request request, boolean playWhenReady, int playbackState) {
        // only state 3 together with playWhenReady counts as playing
        if (playWhenReady && playbackState == 3) {
            previousState = currentState;
            currentState = 1;
            playStartTime = elapsedSinceStart();
        } else {
            previousState = currentState;
            currentState = 2;
            playEndTime = elapsedSinceStart();
        }

        // Example: playing at 2000 ms and paused at 9500 ms gives 7500, reported as 7 seconds; a
        // span under one second truncates to 0, which the report task skips.
        if (previousState == 1 && currentState == 2) {
            long currentTotal = playEndTime - playStartTime;
            logger.debug("(" + reportUuid + ")-> " + "Total [" + currentTotal + "]");
            reportDuration((int) (currentTotal / 1000));
        }
    }

}
