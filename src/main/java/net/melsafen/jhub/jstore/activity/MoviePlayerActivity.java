/*
 * Plays a video full screen from an intent "url" or "path" and forwards the MediaController's
 * commands to a MediaPlayer. Setup is spread over the lifecycle. onCreate builds the window.
 * onResume creates a player when none exists and sets its source, listeners and subtitles.
 * surfaceCreated attaches the surface and calls prepareAsync, and onPrepared wires the controller,
 * sizes the surface and starts playback. onStop releases the player and sets it to null, so the
 * next onResume builds a new one.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import net.melsafen.jhub.R;
import net.melsafen.jhub.core.MediaScreen;
import net.melsafen.jhub.service.media.SubtitleFiles;
import net.melsafen.jhub.views.MediaController;
import app.log.LoggerFactory;
public class MoviePlayerActivity extends BaseActivity implements MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaScreen, MediaController.MediaPlayerControl {

	static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger(MoviePlayerActivity.class.getSimpleName());
	/**
	 * Static, so one Handler, created when the class loads, is shared by every instance and by the
	 * subclass that posts subtitle updates through it.
	 */
	protected static Handler handler = new Handler();

	private ProgressBar progressBar;
	protected SurfaceView surfaceView;
	protected TextView subtitleView;
	protected MediaPlayer mediaPlayer;
	protected MediaController mediaController;

	/**
	 * Written by bufferingListener and read back by getBufferPercentage for the controller.
	 */
	protected int bufferPercent = 0;
	/**
	 * files and fileIndex are set only when subtitle ids are given; the subclass uses them to
	 * choose the next subtitle file.
	 */
	protected File[] files;
	protected int fileIndex;

	/**
	 * False for each newly created player until onPrepared; surfaceCreated reads it to choose
	 * between preparing and restarting.
	 */
	protected boolean prepared;
	MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercent = percent;
			logger.debug("buffered " + percent);
		}
	};

	/**
	 * Does nothing here; the subclass overrides it to load subtitles, and reloadSubtitles calls
	 * it.
	 */
	protected void prepareSubtitles() {

	}

	@Override
	public void seekTo(int msec) {
		if (mediaPlayer != null)
			mediaPlayer.seekTo(msec);
	}

	// fits the video surface into the screen while keeping the video's aspect ratio
	protected void updateVideoLayout() {
		// A 1920x1080 video (1.78) on a 1280x800 screen (1.6) is wider, so it becomes 1280x720,
		// while a 4:3 video (1.33) becomes 1066x800. A zero video height makes the ratio infinite
		// or NaN, which gives a zero height or a zero width.
		float videoProportion = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		float screenProportion = (float) screenWidth / (float) screenHeight;
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

		if (videoProportion > screenProportion) {
			lp.width = screenWidth;
			lp.height = (int) ((float) screenWidth / videoProportion);
		} else {
			lp.width = (int) (videoProportion * (float) screenHeight);
			lp.height = screenHeight;
		}
		surfaceView.setLayoutParams(lp);
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		return bufferPercent;
	}

	@Override
	public int getCurrentPosition() {
		if (mediaPlayer != null)
			return mediaPlayer.getCurrentPosition();
		return 0;
	}

	@Override
	public int getDuration() {
		if (mediaPlayer != null)
			return mediaPlayer.getDuration();
		return 10;
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		if (mediaPlayer != null)
			mediaPlayer.pause();
	}

	@Override
	public void start() {
		if (mediaPlayer != null)
			mediaPlayer.start();
	}

	@Override
	public void reloadSubtitles() {
		prepareSubtitles();
	}

	@Override
	public void onShow() {

	}

	@Override
	public void raiseSubtitles() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) subtitleView
				.getLayoutParams();
		// addRule with 0 clears the opposite alignment first; with both top and bottom set, the
		// view would stretch to the parent's full height.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		subtitleView.setLayoutParams(layoutParams);
		subtitleView.invalidate();
	}

	@Override
	public void lowerSubtitles() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) subtitleView
				.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		subtitleView.setLayoutParams(layoutParams);
		subtitleView.invalidate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a prepared player reports a usable video size, so resizing is skipped before
		// onPrepared.
		if (mediaPlayer != null && prepared) {
			updateVideoLayout();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.movie);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, which the platform enforces by
		// throwing otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_trial);

		subtitleView = (TextView) findViewById(R.id.txtSubtitles);
		progressBar = (ProgressBar) findViewById(R.id.progressOnscreen);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				progressBar.setVisibility(View.VISIBLE);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				progressBar.setVisibility(View.GONE);
				break;

			default:
				// Only buffering start and end are handled, toggling the spinner; any other info
				// code returns false as unhandled.
				return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing keeps the player, and onResume restarts it with start() unless onStop released
		// it in between.
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		progressBar.setVisibility(View.GONE);
		prepared = true;
		// The controller is wired only once preparation is done and playback can start.
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
		updateVideoLayout();
		mediaPlayer.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null player means a first start or a stop in between, and both cases need a full
		// rebuild.
		if (mediaPlayer == null) {
			surfaceView = (VideoView) findViewById(R.id.videoSurface);
			surfaceView.getHolder().addCallback(this);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
			prepared = false;
			mediaController = new MediaController(this, this);
			try {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// url takes precedence over path. With neither, no source is set, prepareAsync in
				// surfaceCreated throws, and its catch ends the activity.
				if (getIntent().getStringExtra("url") != null) {
					mediaPlayer.setDataSource(this, Uri.parse(getIntent().getStringExtra("url")));
				} else if (getIntent().getStringExtra("path") != null) {
					mediaPlayer.setDataSource(getIntent().getStringExtra("path"));
				}

				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
				mediaPlayer.setOnInfoListener(this);

				// Both ids default to -1; subtitles are looked up only when both are present and
				// the API level is at least 16.
				long contentId = getIntent().getLongExtra("contentUUId", -1);
				long trackId = getIntent().getLongExtra("trackUUId", -1);

				if (contentId != -1 && trackId != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					files = SubtitleFiles.find(contentId, trackId);
					fileIndex = 0;
					prepareSubtitles();

				} else {
					mediaController.disableSubtitles();
				}
				mediaController.initControls();
			} catch (Exception e) {
				// Any setup error is logged, reported to the caller with a failure result code,
				// and ends the activity.
				logger.error("onCreate", e);
				setResult(123654);
				finish();
			}
		} else {
			// An existing player was only paused, so it resumes from where it stopped.
			mediaPlayer.start();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mediaPlayer != null) {
			// Released and set to null so that the null-checked control methods do nothing and
			// onResume knows to rebuild.
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		mediaController.show();
		// Returns false, so the touch is not consumed after the controls are shown.
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display is attached before prepareAsync so the video renders on this surface; a
		// surface that comes back just restarts playback and shows the controls.
		mediaPlayer.setDisplay(holder);
		if (!prepared) {
			try {
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				setResult(123654);
				finish();
			}
		} else {
			mediaPlayer.start();
			mediaController.show();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

}
