/*
 * Adds subtitle support on API 16 and above to the movie player by loading SubRip files as
 * timed-text sources. Each prepareSubtitles call adds the current file, selects the last
 * timed-text track and advances fileIndex in a circle. onTimedText then posts each cue to the
 * handler, which writes it into subtitleView.
 */
package net.melsafen.jhub.jstore.activity;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import app.log.LoggerFactory;
@TargetApi(16)
public class AdvancedMoviePlayerActivity extends MoviePlayerActivity implements MediaPlayer.OnTimedTextListener {

	static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger(AdvancedMoviePlayerActivity.class.getSimpleName());

	/**
	 * tryIndex holds a track type, not an index; the scan runs from the end, so the last matching
	 * track wins, and -1 means none matched.
	 */
	protected int findTrackIndex(int tryIndex, MediaPlayer.TrackInfo[] trackInfo) {
		int index = -1;
		for (int i = trackInfo.length - 1; i >= 0; i--) {
			if (trackInfo[i].getTrackType() == tryIndex) {
				return i;
			}
		}
		return index;
	}

	@TargetApi(16)
	protected void prepareSubtitles() {
		try {
			if (files.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mediaPlayer.addTimedTextSource(files[fileIndex].getPath(), "application/x-subrip");
				int textTrackIndex = findTrackIndex(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT,
						mediaPlayer.getTrackInfo());
				if (textTrackIndex >= 0) {
					mediaPlayer.selectTrack(textTrackIndex);
				} else {
					Log.w("PlayTrialActivity", "Cannot find text track!");
				}

				mediaPlayer.setOnTimedTextListener(this);

				// Rotates through the files: with three files, index 2 becomes 3 and wraps to 0.
				fileIndex++;
				if (fileIndex >= files.length) {
					fileIndex = 0;
				}

			} else {
				mediaController.disableSubtitles();
				return;
			}
		} catch (IOException e) {
			logger.error("prepareSubTitle", e);
		}
	}

	@Override
	@TargetApi(16)
	public void onTimedText(MediaPlayer mp, final TimedText timedText) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// A null cue or null text clears the line instead of leaving the previous subtitle
				// visible.
				if (timedText != null && timedText.getText() != null) {
					subtitleView.setText(timedText.getText());
				} else {
					subtitleView.setText("");
				}
			}
		});
	}

}
