/*
 * Measures how long media actually plays and sends it to a progress service in whole seconds.
 * onPlaybackStarted sets the clock origin, and each playing or non-playing event stamps a time
 * relative to it. The end of each playing span adds its length to a running total, which is sent
 * on a background thread and cleared when playback stops.
 */
package app.media.watch;

import android.os.AsyncTask;
import android.os.SystemClock;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import app.media.player.Player;
import app.media.transfer.Transfer;

import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;

public class WatchDurationLogger extends AdsItemJournalHolder {

    private long startTime;
    protected long playStartTime;
    protected long playEndTime;
    protected long totalDuration;

    /**
     * 1 means playing and 2 means not playing; both start at 2, so a leading non-playing event
     * adds nothing.
     */
    protected int previousState = 2;
    protected int currentState = 2;
    private Long reportUuid;
    private TagLogger logger = LoggerFactory.getInstance().getLogger("WatchDurationEventLogger");

    public WatchDurationLogger(Long reportUuid, Transfer exoPlayer) {
        super(exoPlayer);
        this.reportUuid = reportUuid;
    }

    private void reportTotal() {
        // Milliseconds are summed before dividing, so spans of 1500 ms and 1500 ms report 3
        // seconds, not 2.
        reportDuration((int) (totalDuration / 1000));
        totalDuration = 0;

    }

    private void markStart() {
        startTime = SystemClock.elapsedRealtime();
    }

    protected Long elapsedSinceStart() {
        return (SystemClock.elapsedRealtime() - startTime);
    }

    @Override
    public void onPlaybackStateChanged(Player.Request request, boolean playWhenReady, int playbackState) {
        super.onPlaybackStateChanged(request, playWhenReady, playbackState);

        // only state 3 together with playWhenReady counts as playing
        if (playWhenReady && playbackState == 3) {
            // Consecutive playing events overwrite playStartTime, so only the latest start counts
            // toward the next span.
            previousState = currentState;
            currentState = 1;
            playStartTime = elapsedSinceStart();
        } else {
            previousState = currentState;
            currentState = 2;
            playEndTime = elapsedSinceStart();
        }

        // Only a playing-to-not-playing change closes a span; two non-playing events in a row add
        // nothing.
        if (previousState == 1 && currentState == 2) {
            long currentTotal = playEndTime - playStartTime;
            totalDuration += currentTotal;
            logger.debug("Total [" + totalDuration + "]");
        }
    }

    public void reportDuration(Integer newValue) {
        // AsyncTask.execute runs the task on a shared background executor, keeping the service
        // call off the caller's thread.
        AsyncTask.execute(new ReportTask(reportUuid, newValue));
    }

    @Override
    public void onPlaybackStarted(Player.Request request) {
        super.onPlaybackStarted(request);
        markStart();
    }

    @Override
    public void onPlaybackStopped(Player.Request request) {
        super.onPlaybackStopped(request);
        reportTotal();
    }

    private class ReportTask implements Runnable {

        private Integer duration;
        private Long reportUuid;

        public ReportTask(Long reportUuid, Integer duration) {
            this.duration = duration;
            this.reportUuid = reportUuid;
        }

        @Override
        public void run() {
            // Zero-second values, including truncated sub-second spans, send nothing.
            if (duration > 0) {
                SonSuccess error = ApiService.getInstance().updateProgress(AccountUtil.getAuthToken(), reportUuid, duration);
                logger.debug("report uuid: "+ reportUuid + " duration: " + duration + " with submit error: " + error.getErrorCode());
            }
        }
    }
}
