/*
 * Plays a video from the "url" intent extra full screen, with a VideoControllerView that drives
 * playback back through this activity's PlayerControl methods. onResume builds the MediaPlayer and
 * its listeners, surfaceCreated attaches the display and starts async preparation, and onPrepared
 * sizes the view to the video's aspect ratio and starts playback. The prepared flag and the
 * mediaPlayer field are shared across these callbacks: onStop releases and nulls the player so the
 * next onResume rebuilds it, while onPause and a later onResume only pause and restart it.
 * Completion closes the screen, and share() sends a text built from the intent extras.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.callback.PlayerListener;
import net.melsafen.jhub.views.VideoControllerView;
import app.log.LoggerFactory;
public class PreviewPlayerActivity extends BaseActivity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, SurfaceHolder.Callback,
		PlayerListener, VideoControllerView.PlayerControl
{
	static LoggerFactory.TagLogger logger = LoggerFactory
			.getInstance().getLogger("PreviewPlayerActivity");

	private ProgressBar progressBar;

	private MediaPlayer mediaPlayer;
	private VideoView videoView;
	private VideoControllerView mediaController;
	private boolean prepared;
	
	private ThemedActivityHelper helper;
	
	/**
	 * Last buffering percentage from the player, passed on to the controller through
	 * getBufferPercentage; it stays 0 until the first update arrives.
	 */
	private int bufferPercent = 0;
	MediaPlayer.OnBufferingUpdateListener bufferingListener=new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercent = percent;
		}
	};

	// *********************************************************************************************

	private void updateVideoLayout() {
		// Fits the video inside the display without distortion by comparing the video ratio sw
		// with the display ratio sa and filling whichever side limits it. Example: a 1920x1080
		// video (sw about 1.78) on a 1080x1920 portrait display (sa 0.5625) takes the first
		// branch, giving 1080 wide by 607 high. Needs a prepared player so the video size is
		// known.
		float sw = mediaPlayer.getVideoWidth()
				/ (float) (mediaPlayer.getVideoHeight());

		int width = this.getWindowManager().getDefaultDisplay().getWidth();
		int height = this.getWindowManager().getDefaultDisplay().getHeight();
		float sa = width / (float) height;

		ViewGroup.LayoutParams videoViewLayoutParams = videoView
				.getLayoutParams();

		if (sw > sa) {
			videoViewLayoutParams.width = width;
			videoViewLayoutParams.height = (int) (width / sw);
		} else {
			videoViewLayoutParams.width = (int) (height * sw);
			videoViewLayoutParams.height = height;
		}

		videoView.setLayoutParams(videoViewLayoutParams);
	}

	private void showController() {
		mediaController.show();
	}

	private String buildShareText() {
		StringBuilder msg = new StringBuilder();
		
		// The content type "APP" picks the app label and any other value the game label; the uuid
		// extra defaults to 0 and is appended to both links, the second one after the content type
		// and a slash.
		msg.append(this.getString(R.string.trailer)).append(" ")
				.append(this.getString(helper.getContentType().equals("APP")? R.string.app : R.string.game)).append(" ")
				.append(this.getIntent().getStringExtra("contentTitle"))
				.append("\n").append(this.getString(R.string.get_video_parshub_url))
				.append(this.getIntent().getLongExtra("uuid", 0));
		msg.append("\n").append(this.getString(R.string.get_from_parshub))
				.append("\n").append(this.getString(R.string.get_from_parshub_url))
				.append(helper.getContentType()).append("/").append(this.getIntent().getLongExtra("uuid", 0));
		return msg.toString();
	}

	// *********************************************************************************************

	public void startHelper() {
        helper.start();
    }

	@Override
	public void onControllerShown() {
		
	}

	@Override
	public void onControllerHidden() {
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Video dimensions are only read once the player is prepared, so a rotation before that
		// leaves the layout as it is.
		if (mediaPlayer != null && prepared)
			updateVideoLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The helper must exist before startHelper runs, and buildShareText reads its content type
        // later.
        helper = new ThemedActivityHelper(this);
        startHelper();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.play_trial);

		progressBar = (ProgressBar) this.findViewById(R.id.progressOnscreen);
		// The spinner stays visible until onPrepared or a buffering-end event hides it.
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Buffering start and end toggle the spinner and are reported as handled; every other info
		// code returns false.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			progressBar.setVisibility(View.VISIBLE);
			return true;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			progressBar.setVisibility(View.GONE);
			return true;
		}
		return false;
	}	

	@Override
	protected void onPause() {
		super.onPause();

		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}	
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		progressBar.setVisibility(View.GONE);
		// Set before starting so onConfigurationChanged and a later surfaceCreated treat the
		// player as ready to lay out and start.
		prepared = true;
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView((FrameLayout) this
				.findViewById(R.id.videoSurfaceContainer));

		updateVideoLayout();

		this.mediaPlayer.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// A null player means a first start or an earlier onStop released it, so player,
		// controller and surface callback are all built again and prepared is reset.
		if (mediaPlayer == null) {
			videoView = (VideoView) this.findViewById(R.id.videoSurface);
			SurfaceHolder videoHolder = videoView.getHolder();
			videoHolder.addCallback(this);

			mediaPlayer = new MediaPlayer();
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							PreviewPlayerActivity.this.finish();
						}
					});

			prepared = false;
			mediaController = new VideoControllerView(PreviewPlayerActivity.this,
					PreviewPlayerActivity.this);

			try {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Without a url extra no data source is set.
				if(this.getIntent().getStringExtra("url")!=null)
					mediaPlayer.setDataSource(this,Uri.parse(this.getIntent().getStringExtra("url")));
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
				mediaPlayer.setOnInfoListener(this);
				mediaController.show();
			} catch (Exception e) {
				logger.error("unable to create player", e);
			}
		} else {
			// The player outlived an onPause with no onStop, so playback just resumes.
			mediaPlayer.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			// Nulling the field makes the next onResume build a new player and makes the
			// PlayerControl methods below fall back to their defaults.
			mediaPlayer = null;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Any touch shows the controller for a limited time; returning false leaves the event
		// unconsumed.
		mediaController.showWithTimeout();

		return false;
	}

	// SurfaceHolder.Callback ************************************************************************

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j,
			int k) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(surfaceholder);

				// An unprepared player starts async preparation, which ends in onPrepared; a
				// prepared one, whose surface was recreated, restarts at once and shows the
				// controller.
				if (!prepared) {
					mediaPlayer.prepareAsync();
				} else {
					mediaPlayer.start();
					mediaController.showWithTimeout();
				}
			}
		} catch (IllegalStateException e) {
			logger.error("failed preparinf mediaplyer in surfaceCreated()", e);
			this.finish();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		
	}

	// *************************************************************************************************

	@Override
	public void seekTo(int pos) {
		if (mediaPlayer != null)
			mediaPlayer.seekTo(pos);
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
		else
			return 0;
	}

	@Override
	public int getDuration() {
		if (mediaPlayer != null) {
			return mediaPlayer.getDuration();
		} else {
			// With no player the controller is given a duration of 10.
			return 10;
		}
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	@Override
	public void start() {
		if (mediaPlayer != null)
			mediaPlayer.start();
	}

	@Override
	public void onControllerRequested() {
		showController();
	}

	@Override
	public void share() {
		// A plain-text send intent offered through a chooser.
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, buildShareText());
		share.setType("text/plain");

		startActivity(Intent.createChooser(share,
				this.getString(R.string.share_with)));
	}
}
