/*
 * Shows a playback control bar along the bottom of an anchor view and drives a PlayerControl from
 * its buttons, seek bar, touches and keys. setAnchorView inflates the layout and binds the child
 * views. showFor adds the bar to the anchor, refreshes progress and queues a fade-out on
 * MessageHandler, which hides the bar later and re-posts progress updates while playback runs. A
 * quality popup reads the entry lists and current selections from the static PlayerState, writes
 * new choices back and then seeks to the current position. A label blinks while a manual choice
 * differs from the value last reported by setAudioLabel or setVideoLabel.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.b.i;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.tracking.MediaTracker;
import net.melsafen.jhub.jstore.player.PlayerState;
import net.melsafen.jhub.util.GeneralUtil;

public class StreamMediaController extends FrameLayout {
    static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("StreamVideoControllerView");
    private PlayerControl mediaPlayer;
    private Context context;
    private ViewGroup anchorView;
    private View rootView;
    private ImageButton pauseButton;
    private ImageButton ffwdButton;
    private ImageButton rewButton;
    private SeekBar progressBar;
    private TextView durationText;
    private TextView currentTimeText;
    /**
     * True only while this view is attached to anchorView; showFor sets it and hide clears it.
     */
    private boolean showing;
    /**
     * True while the user drags the seek bar; updateProgress does nothing during that time, so the
     * thumb does not jump back.
     */
    private boolean dragging;
    private boolean rewFfwdVisible;
    /**
     * When true, bindViews leaves the rew/ffwd visibility as the layout defines it.
     */
    private boolean buttonsFixed;
    /**
     * Shared by formatter; formatTime empties it before each use, so the returned text holds only
     * one time.
     */
    StringBuilder formatBuilder;
    Formatter formatter;
    private TextView audioText;
    private TextView videoText;
    private View qualityButton;
    private QualityPopup qualityPopup;
    /**
     * The c value of the last entry passed to setAudioLabel, or -1 before any; updateAudioQuality
     * compares a manual choice against it.
     */
    private int audioQuality = -1;
    private int videoQuality = -1;
    private MediaTracker tracker;
    private Handler handler;
    /**
     * Labels that are currently blinking; startAnimations and clearAnimations act on this list.
     */
    List<View> animatingViews = new ArrayList<>();

    /**
     * Layout-inflated instances keep the rew/ffwd visibility from the layout, because buttonsFixed
     * is true. The handler created here has no tracker.
     */
    public StreamMediaController(Context context, AttributeSet attrs) {
	super(context, attrs);
	this.context = context;
	rewFfwdVisible = true;
	buttonsFixed = true;
	handler = new MessageHandler(this, null);
    }

    /**
     * buttonsFixed stays false here, so bindViews shows or removes rew/ffwd according to
     * rewFfwdVisible.
     */
    public StreamMediaController(Context context, boolean rewFfwdVisible) {
	super(context);
	this.context = context;
	this.rewFfwdVisible = rewFfwdVisible;
	handler = new MessageHandler(this, null);
    }

    public StreamMediaController(Context context, MediaTracker tracker) {
	this(context, true);
	this.tracker = tracker;
	// This constructor replaces the handler with one that reports to the tracker; showFor, hide
	// and the seek listener all post to it.
	handler = new MessageHandler(this, this.tracker);
    }

    @Override
    public void onFinishInflate() {
	// rootView is set only by inflateView, so a layout-inflated instance binds nothing here and
	// its views are bound once setAnchorView inflates the controller layout.
	if (rootView != null)
	    bindViews(rootView);
    }

    public void setMediaPlayer(PlayerControl player) {
	// Emptying the list first means the restart inside clearAnimations animates nothing, so every
	// label stops blinking for the new player.
	animatingViews.clear();
	clearAnimations();
	mediaPlayer = player;
	updatePlayPause();
    }

    /**
     * Set the view that acts as the anchor for the control view. This can for
     * example be a VideoView, or your Activity's main view.
     * 
     * @param view
     *            The view to which to anchor the controller when it is visible.
     */
    public void setAnchorView(ViewGroup view) {
	anchorView = view;
	FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	// Dropping old children lets repeated calls replace the inflated layout instead of stacking
	// copies.
	removeAllViews();
	View v = inflateView();
	addView(v, frameParams);

    }

    /**
     *
     * @return The controller view.
     */
    protected View inflateView() {
	LayoutInflater inflate = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	// Inflated without a parent; setAnchorView attaches it with match-parent params.
	rootView = inflate.inflate(R.layout.stream_controller, null);

	bindViews(rootView);

	return rootView;
    }

    private void bindViews(View root) {
	// The quality button and both labels are used without null checks, here and in
	// setAudioLabel/setVideoLabel, so the layout must contain them; the other views are optional.
	qualityButton = root.findViewById(R.id.linQuality);
	qualityButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(final View v) {
		showQualityPopup();
	    }
	});

	audioText = (TextView) root.findViewById(R.id.textAudio);
	videoText = (TextView) root.findViewById(R.id.textVideo);

	pauseButton = (ImageButton) root.findViewById(R.id.pause);
	if (pauseButton != null) {
	    pauseButton.requestFocus();
	    pauseButton.setOnClickListener(pauseClickListener);
	}

	ffwdButton = (ImageButton) root.findViewById(R.id.ffwd);
	if (ffwdButton != null) {
	    ffwdButton.setOnClickListener(ffwdClickListener);
	    if (!buttonsFixed) {
		ffwdButton.setVisibility(rewFfwdVisible ? View.VISIBLE
			: View.GONE);
	    }
	}

	rewButton = (ImageButton) root.findViewById(R.id.rew);
	if (rewButton != null) {
	    rewButton.setOnClickListener(rewClickListener);
	    if (!buttonsFixed) {
		rewButton.setVisibility(rewFfwdVisible ? View.VISIBLE
			: View.GONE);
	    }
	}

	progressBar = (SeekBar) root.findViewById(R.id.mediacontroller_progress);
	if (progressBar != null) {
	    progressBar.setOnSeekBarChangeListener(seekListener);
	    // Progress is kept in thousandths of the duration; updateProgress and onProgressChanged
	    // scale by the same 1000.
	    progressBar.setMax(1000);
	}

	durationText = (TextView) root.findViewById(R.id.time);
	currentTimeText = (TextView) root.findViewById(R.id.time_current);
	formatBuilder = new StringBuilder();
	formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    private void showQualityPopup() {
	// A second click while the popup is open closes it instead of opening another.
	if (qualityPopup != null && qualityPopup.isShowing()) {
	    qualityPopup.dismiss();
	} else {
	    i[] videoTracks = PlayerState.videoTracks;
	    i[] audioTracks = PlayerState.audioTracks;

	    // With either list missing, no popup appears.
	    if (videoTracks != null && audioTracks != null) {
		qualityPopup = new QualityPopup(getContext(),
			(LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE));
		qualityPopup.show(qualityButton, videoTracks,
			PlayerState.selectedVideo, audioTracks,
			PlayerState.selectedAudio,
			new QualityPopup.QualityListener() {
			    @Override
			    public void onAudioSelected(i result) {
				// Acts only with a player and a real change: null to null and an equal entry are
				// skipped, while null to an entry, an entry to null, or a different entry pass.
				if (mediaPlayer != null && (
					result != null || PlayerState.selectedAudio != null)
					&& (result == null || !result.equals(PlayerState.selectedAudio))) { // something changed
				    updateAudioQuality(result);
				    PlayerState.selectedAudio = result;
				    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
				}
			    }

			    @Override
			    public void onVideoSelected(i result) {
				if (mediaPlayer != null && (
					result != null || PlayerState.selectedVideo != null)
					&& (result == null || !result.equals(PlayerState.selectedVideo))) {
				    updateVideoQuality(result);
				    PlayerState.selectedVideo = result;
				    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
				}
			    }
			});
	    }
	}

    }

    /**
     * Shows the auto icon for a null choice and the manual icon otherwise; a manual choice whose c
     * differs from videoQuality makes the video label blink, and a null or matching choice stops
     * it.
     */
    private void updateVideoQuality(i quality) {
	((ImageView) findViewById(R.id.imgVideoQualitySetting))
		.setImageResource(quality == null ? R.drawable.ic_quality_auto
			: R.drawable.ic_quality_manual);
	if (quality != null && quality.c != videoQuality) {
	    if (!animatingViews.contains(videoText)) {
		animatingViews.add(videoText);
		startAnimations();
	    }
	} else {
	    if (animatingViews.contains(videoText)) {
		animatingViews.remove(videoText);
		clearAnimations();
	    }
	}
    }

    /**
     * Same rule as updateVideoQuality, applied to the audio label and audioQuality.
     */
    private void updateAudioQuality(i quality) {
	((ImageView) findViewById(R.id.imgAudioQualitySetting))
		.setImageResource(quality == null ? R.drawable.ic_quality_auto
			: R.drawable.ic_quality_manual);
	if (quality != null && quality.c != audioQuality) {
	    if (!animatingViews.contains(audioText)) {
		animatingViews.add(audioText);
		startAnimations();
	    }
	} else {
	    if (animatingViews.contains(audioText)) {
		animatingViews.remove(audioText);
		clearAnimations();
	    }
	}
    }

    private void startAnimations() {
	// One animation object is shared by every listed view, so all blinking labels pulse together,
	// fading 0 to 1 over 200 ms and reversing forever.
	Animation anim = new AlphaAnimation(0.0f, 1.0f);
	anim.setDuration(200);
	anim.setStartOffset(20);
	anim.setRepeatMode(Animation.REVERSE);
	anim.setRepeatCount(Animation.INFINITE);
	for (View v : animatingViews)
	    v.startAnimation(anim);
    }

    /**
     * Stops both labels, then restarts the animation for the views still listed, so removing one
     * label leaves the other blinking.
     */
    private void clearAnimations() {
	if (audioText != null)
	    audioText.clearAnimation();
	if (videoText != null)
	    videoText.clearAnimation();
	startAnimations();
    }

    /**
     * Show the controller on screen. It will go away automatically after 3
     * seconds of inactivity.
     */
    public void show() {
	showFor(3000);
    }

    /**
     * Only ever disables buttons; setEnabled turns them back on before calling this again.
     */
    private void disableUnavailableButtons() {
	if (mediaPlayer != null) {
	    try {
		if (pauseButton != null && !mediaPlayer.canPause()) {
		    pauseButton.setEnabled(false);
		}
		if (rewButton != null && !mediaPlayer.canSeekBackward()) {
		    rewButton.setEnabled(false);
		}
		if (ffwdButton != null && !mediaPlayer.canSeekForward()) {
		    ffwdButton.setEnabled(false);
		}
	    } catch (IncompatibleClassChangeError ex) {
		// We were given an old version of the interface, that doesn't
		// have
		// the canPause/canSeekXYZ methods. This is OK, it just means we
		// assume the media can be paused and seeked, and so we don't
		// disable
		// the buttons.
	    }
	}
    }

    /**
     * Show the controller on screen. It will go away automatically after
     * 'timeout' milliseconds of inactivity.
     * 
     * @param timeout
     *            The timeout in milliseconds. Use 0 to show the controller
     *            until hide() is called.
     */
    public void showFor(int timeout) {
	// The bar is attached only once; a repeated call just refreshes the play/pause icon, progress
	// and fade timer.
	if (!showing && anchorView != null) {
	    updateProgress();

	    if (pauseButton != null) {
		pauseButton.requestFocus();
	    }
	    disableUnavailableButtons();

	    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
		    ViewGroup.LayoutParams.MATCH_PARENT,
		    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

	    anchorView.addView(this, tlp);
	    // Restarts blinking for labels still listed as the bar appears.
	    clearAnimations();
	    showing = true;
	}
	updatePlayPause();
	// cause the progress bar to be updated even if showing
	// was already true. This happens, for example, if we're
	// paused with the progress bar showing the user hits play.
	handler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);

	Message msg = handler.obtainMessage(MessageHandler.FADE_OUT);
	// With timeout 0 nothing new is queued, but a fade-out already pending from an earlier call is
	// left in place.
	if (timeout != 0) {
	    handler.removeMessages(MessageHandler.FADE_OUT);
	    handler.sendMessageDelayed(msg, timeout);
	}
    }

    public boolean isShowing() {
	return showing;
    }

    /**
     * Returns true when it closed an open popup; with reshow the bar's 3-second timer starts
     * again.
     */
    public boolean dismissQualityPopup(boolean reshow) {
	if (qualityPopup != null && qualityPopup.isShowing()) {
	    qualityPopup.dismiss();
	    if (reshow)
		showFor(3000);
	    return true;
	}
	return false;
    }

    public void hide() {
	// If a popup was open, closing it takes the place of hiding and the bar stays up.
	if (anchorView == null || dismissQualityPopup(true))
	    return;

	try {
	    anchorView.removeView(this);
	    // Stops periodic refreshes while hidden; a pending FADE_OUT is not removed.
	    handler.removeMessages(MessageHandler.SHOW_PROGRESS);
	} catch (IllegalArgumentException ex) {
	    Log.w("MediaController", "already removed");
	}
	showing = false;
    }

    /**
     * Example: 3725000 ms gives 3725 s, i.e. 1 h, 2 min, 5 s, shown as "1:02:05"; 65000 ms gives
     * "01:05", since hours are shown only when above zero.
     */
    private String formatTime(int timeMs) {
	int totalSeconds = timeMs / 1000;

	int seconds = totalSeconds % 60;
	int minutes = (totalSeconds / 60) % 60;
	int hours = totalSeconds / 3600;

	formatBuilder.setLength(0);
	return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes,
		seconds).toString() : formatter.format("%02d:%02d", minutes,
		seconds).toString();
    }

    /**
     * Returns the current position so MessageHandler can time the next tick, or 0 when there is no
     * player or a drag is in progress.
     */
    private int updateProgress() {
	if (mediaPlayer == null || dragging)
	    return 0;
	int position = mediaPlayer.getCurrentPosition();
	int duration = mediaPlayer.getDuration();
	if (progressBar != null) {
	    // The duration check avoids dividing by zero; example: 30000 ms of 120000 ms gives 1000 ×
	    // 30000 / 120000 = 250.
	    if (duration > 0) {
		// use long to avoid overflow
		long pos = 1000L * position / duration;
		progressBar.setProgress((int) pos);
	    }
	    int percent = mediaPlayer.getBufferPercentage();
	    // The buffer percentage, treated as 0–100, is multiplied by 10 to fit the 0–1000 scale, so
	    // 40 becomes 400.
	    progressBar.setSecondaryProgress(percent * 10);
	}

	if (durationText != null)
	    durationText.setText(formatTime(duration));
	if (currentTimeText != null)
	    currentTimeText.setText(formatTime(position));
	updatePlayPause();

	return position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	// Every touch is consumed; while the popup is open a touch only closes it and does not restart
	// the timer.
	if (qualityPopup != null && qualityPopup.isShowing()) {
	    qualityPopup.dismiss();
	} else {
	    showFor(3000);
	}
	return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
	showFor(3000);
	// Returning false leaves the trackball event unconsumed.
	return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
	// Without a player every key is consumed and ignored.
	if (mediaPlayer == null) {
	    return true;
	}

	int keyCode = event.getKeyCode();
	// Only the first down event of a press counts, so holding a key does not toggle repeatedly and
	// key-up events do nothing.
	final boolean uniqueDown = event.getRepeatCount() == 0
		&& event.getAction() == KeyEvent.ACTION_DOWN;
	if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
		|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
		|| keyCode == KeyEvent.KEYCODE_SPACE) {
	    if (uniqueDown) {
		togglePlayPause();
		showFor(3000);
		if (pauseButton != null) {
		    pauseButton.requestFocus();
		}
	    }
	    return true;
	} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
	    if (uniqueDown && !mediaPlayer.isPlaying()) {
		mediaPlayer.start();
		updatePlayPause();
		showFor(3000);
	    }
	    return true;
	} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
		|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
	    if (uniqueDown && mediaPlayer.isPlaying()) {
		mediaPlayer.pause();
		updatePlayPause();
		showFor(3000);
	    }
	    return true;
	} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
		|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
		|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
	    // Volume keys pass through without restarting the fade timer.
	    return super.dispatchKeyEvent(event);
	} else if (keyCode == KeyEvent.KEYCODE_BACK
		|| keyCode == KeyEvent.KEYCODE_MENU) {
	    // Back and menu hide the bar on the first down event and are consumed either way.
	    if (uniqueDown)
		hide();
	    return true;
	} else {
	    showFor(3000);
	    return super.dispatchKeyEvent(event);
	}
    }

    private OnClickListener pauseClickListener = new View.OnClickListener() {
	@Override
	public void onClick(final View v) {
	    togglePlayPause();
	    showFor(3000);
	}
    };

    /**
     * No-op until the layout is inflated and a player is set.
     */
    public void updatePlayPause() {
	if (rootView != null && pauseButton != null && mediaPlayer != null) {
	    if (mediaPlayer.isPlaying()) {
		pauseButton.setImageResource(R.drawable.ic_player_pause);
	    } else {
		pauseButton.setImageResource(R.drawable.ic_player_play);
	    }
	}
    }

    private void togglePlayPause() {
	if (mediaPlayer == null) {
	    return;
	}

	if (mediaPlayer.isPlaying()) {
	    mediaPlayer.pause();
	} else {
	    mediaPlayer.start();
	}
	updatePlayPause();
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	    // A one-hour timeout keeps the bar visible for the whole drag.
	    showFor(3600000);

	    dragging = true;

	    // By removing these pending progress messages we make sure
	    // that a) we won't update the progress while the user adjusts
	    // the seekbar and b) once the user is done dragging the thumb
	    // we will post one of these messages to the queue again and
	    // this ensures that there will be exactly one message queued up.
	    handler.removeMessages(MessageHandler.SHOW_PROGRESS);
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress,
		boolean fromuser) {
	    if (mediaPlayer == null) {
		return;
	    }

	    if (!fromuser) {
		// We're not interested in programmatically generated changes to
		// the progress bar's position.
		return;
	    }

	    // Example: progress 250 with a 120000 ms duration seeks to 30000 ms; the long product
	    // avoids int overflow on long media.
	    long newposition = (long) mediaPlayer.getDuration() * progress
		    / 1000L;
	    mediaPlayer.seekTo((int) newposition);
	    if (currentTimeText != null)
		currentTimeText.setText(formatTime((int) newposition));

	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	    // dragging must be cleared before updateProgress, which returns early while it is set.
	    dragging = false;
	    updateProgress();
	    updatePlayPause();
	    showFor(3000);

	    // Ensure that progress is properly updated in the future,
	    // the call to show() does not guarantee this because it is a
	    // no-op if we are already showing.
	    handler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);
	}
    };

    /**
     * Enables or disables every control, then disableUnavailableButtons turns off again the ones
     * the player cannot support.
     */
    @Override
    public void setEnabled(boolean enabled) {
	if (pauseButton != null) {
	    pauseButton.setEnabled(enabled);
	}
	if (ffwdButton != null) {
	    ffwdButton.setEnabled(enabled);
	}
	if (rewButton != null) {
	    rewButton.setEnabled(enabled);
	}
	if (progressBar != null) {
	    progressBar.setEnabled(enabled);
	}
	disableUnavailableButtons();
	super.setEnabled(enabled);
    }

    private OnClickListener rewClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    if (mediaPlayer == null) {
		return;
	    }

	    int pos = mediaPlayer.getCurrentPosition();
	    pos -= 5000; // milliseconds
	    mediaPlayer.seekTo(pos);
	    // Refreshes the bar and times at once instead of waiting for the next SHOW_PROGRESS tick.
	    updateProgress();

	    showFor(3000);
	}
    };

    private OnClickListener ffwdClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    if (mediaPlayer == null) {
		return;
	    }

	    int pos = mediaPlayer.getCurrentPosition();
	    pos += 15000; // milliseconds
	    mediaPlayer.seekTo(pos);
	    updateProgress();

	    showFor(3000);
	}
    };

    /**
     * Positions and durations are handled as milliseconds by formatTime and the seek code, and
     * getBufferPercentage as a 0–100 value.
     */
    public interface PlayerControl {
	void start();

	void pause();

	int getDuration();

	int getCurrentPosition();

	void seekTo(int pos);

	boolean isPlaying();

	int getBufferPercentage();

	boolean canPause();

	boolean canSeekBackward();

	boolean canSeekForward();
    }

    /**
     * Requires bindViews to have run and a non-null entry; blinking stops when no manual choice
     * exists or the chosen entry's c equals this one.
     */
    public void setAudioLabel(i audio) {
	audioQuality = audio.c;
	qualityButton.setVisibility(View.VISIBLE);
	audioText.setText(GeneralUtil.formatBitrate((long) audio.c));
	if (PlayerState.selectedAudio == null || PlayerState.selectedAudio.c == audio.c) {
	    if (animatingViews.contains(audioText)) {
		animatingViews.remove(audioText);
		clearAnimations();
	    }
	}
    }

    public void setVideoLabel(i video) {
	videoQuality = video.c;
	qualityButton.setVisibility(View.VISIBLE);
	videoText.setText(GeneralUtil.formatBitrate((long) video.c));

	if (PlayerState.selectedVideo == null || PlayerState.selectedVideo.c == video.c) {
	    if (animatingViews.contains(videoText)) {
		animatingViews.remove(videoText);
		clearAnimations();
	    }
	}
    }

    // handler
    private static class MessageHandler extends Handler {

	static final int FADE_OUT = 1;
	static final int SHOW_PROGRESS = 2;

	/**
	 * A weak reference so queued messages do not keep the controller alive; messages arriving
	 * after it is collected, or while it has no player, are dropped.
	 */
	private final WeakReference<StreamMediaController> controllerRef;
	private MediaTracker tracker;

	MessageHandler(StreamMediaController controller, MediaTracker tracker) {
	    controllerRef = new WeakReference<>(controller);
	    this.tracker = tracker;
	}

	@Override
	public void handleMessage(Message msg) {
	    int pos;
	    StreamMediaController view = controllerRef.get();
	    if (view == null || view.mediaPlayer == null) {
		return;
	    }

	    switch (msg.what) {
	    case FADE_OUT:
		// While the popup is open the fade-out is skipped and not rescheduled, so the bar stays
		// until the next show or touch.
		if (view.qualityPopup == null || !view.qualityPopup.isShowing()) {
		    view.hide();
		    if (tracker != null)
			tracker.onControllerHidden();
		}
		break;
	    case SHOW_PROGRESS:
		if (tracker != null)
		    tracker.onProgressUpdate();
		pos = view.updateProgress();
		// Re-posts only while visible, playing and not dragging; the delay lands on the next whole
		// second, e.g. position 12345 waits 1000 − 345 = 655 ms.
		if (!view.dragging && view.showing && view.mediaPlayer.isPlaying()) {
		    msg = obtainMessage(SHOW_PROGRESS);
		    sendMessageDelayed(msg, 1000 - (pos % 1000));
		}
		break;
	    default:
		break;
	    }
	}

    }

}
