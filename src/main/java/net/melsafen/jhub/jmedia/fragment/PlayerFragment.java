/*
 * Runs the music player screen: play/stop, previous and next buttons, a progress seek bar with
 * time labels, cover art and a volume popup. User actions become intents sent with startService to
 * PlaybackService. The screen is redrawn from the singletons PlayListService, PlaybackService and
 * MediaService. Status updates come in through handlePlaybackUpdate, handleResuming and
 * onPlaybackStopped, which match the play button and seek bar to the reported state and then call
 * updateControls. setupListeners, called from onActivityCreated, creates volumePopup and
 * audioManager, so it must run before any method that uses them.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.PlayStopSwitchButton;
import net.melsafen.jhub.views.ToastUtils;
import net.melsafen.jhub.views.VolumePopup;

@TrackedName("Player")
public class PlayerFragment extends BaseFragment {

	static TagLogger logger = LoggerFactory.getInstance().getLogger("PlayerFragment");

	/**
	 * True while the user drags the progress bar; handlePlaybackUpdate leaves the bar alone while
	 * this is set, so reported positions do not pull the thumb away from the finger.
	 */
	private boolean seeking;
	private VolumePopup volumePopup;
	private AudioManager audioManager;
	/**
	 * Set through setInteracting while the volume slider is touched; autoHide never dismisses the
	 * popup while this is true.
	 */
	private boolean userInteracting;
	LayoutInflater layoutInflater;
	/**
	 * Auto-hide delay in milliseconds for the volume popup; scheduleAutoHide posts only when this
	 * is positive, so 0 turns auto-hide off.
	 */
	private int hideDelay = 5000;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the fragment;
	 * hideRunnable runs on that thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			autoHide();
		}
	};

	private View.OnClickListener hornClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleVolumePopup();
		}
	};

	private View.OnClickListener volumePopupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			volumePopup.dismiss();
		}
	};

	private SeekBar.OnSeekBarChangeListener volumeSeekListener =
		new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Programmatic changes also mark the user as interacting, but only user drags
				// write the volume; direction -1 makes progress an absolute stream volume index.
				setInteracting(1);
				if (fromUser) {
					adjustVolume(-1, progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setInteracting(1);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Restarts the hide timer on release, then clears the flag so the pending autoHide
				// can dismiss the popup.
				scheduleAutoHide();
				setInteracting(0);
			}
		};

	private SeekBar.OnSeekBarChangeListener progressSeekListener =
		new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seeking = true;
				volumePopup.dismiss();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The position goes to the service only on release. Because the bar's max was set
				// from the DURATION extra, the raw bar value is sent in the same units the service
				// reported.
				seeking = false;
				Intent intent = new Intent(getActivity(), PlaybackService.class);
				intent.setAction("net.melsafen.jhub.jmediahub.SEEK_TO");
				intent.putExtra("net.melsafen.jhub.jmediahub.SEEK_TO", seekBar.getProgress());
				getActivity().startService(intent);
			}
		};

	@Override
	public boolean isRefreshing() {
		// Returns true only when dismissing the popup handled the call; otherwise returns false
		// and does nothing.
		if ( volumePopup.isShowing()) {
			volumePopup.dismiss();
			return true;
		}

		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.jm_player, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupListeners();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from the current singleton state first, then asks the service with the STATUS
		// action.
		updateControls();
		Intent intent = new Intent(getActivity(), PlaybackService.class);
		intent.setAction("net.melsafen.jhub.jmediahub.STATUS");
		getActivity().startService(intent);
	}

    @Override
    public void onPause() {
        super.onPause();
        // Removing every callback cancels a pending auto-hide, so hideRunnable cannot fire after
        // the fragment pauses.
        handler.removeCallbacksAndMessages(null);
		volumePopup.dismiss();
    }

	@Override
	public void onStop() {
		super.onStop();
		handler.removeCallbacksAndMessages(null);
		volumePopup.dismiss();
	}

	/**
	 * The controls are enabled only when the playlist is non-empty, a PlaybackService instance
	 * exists and it is active. The null check must come before isActive. An exception is only
	 * logged and leaves the buttons as they were.
	 */
	private synchronized void updateControls() {
		try {
			if (PlayListService.getInstance().isEmpty()) {
				updateButtons(false);

			} else if (PlaybackService.getInstance() == null) {
				updateButtons(false);

			} else if (PlaybackService.getInstance().isActive()) {
				updateButtons(true);

			} else {
				updateButtons(false);
			}

		} catch (Exception e) {
			logger.debug("updateControls: " + e.getMessage());
		}
	}

    /**
     * Either argument may be null to skip that label; values are formatted by formatDuration and
     * shown with Persian digits.
     */
    private void updateTimeLabels(Integer duration, Integer progress){
		TextView time_current = (TextView) findViewCached(R.id.time_current);
		TextView time = (TextView) findViewCached(R.id.time);
		if (duration != null)
			time.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatDuration(duration.longValue())));
		if (progress != null)
			time_current.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatDuration(progress.longValue())));
	}

	private synchronized void setTrackTitle(String contentKey, String path) {
		TextView trackTitle = (TextView) findViewCached(R.id.player_track_title);
		// Text and layout params are reset only when the title changes, which avoids a relayout on
		// every playback update.
		if (!trackTitle.getText().equals(contentKey)) {
			trackTitle.setText(contentKey);
			trackTitle.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

	}

    private synchronized void updateButtons(boolean enabled) {

		AppCompatImageView btnPreview = (AppCompatImageView) findViewCached(R.id.btn_preview);
		PlayStopSwitchButton btnPlay = (PlayStopSwitchButton) findViewCached(R.id.btn_play);
		AppCompatImageView btnNext = (AppCompatImageView) findViewCached(R.id.btn_next);

		SeekBar progressBar = (SeekBar) findViewCached(R.id.stream_progress_bar);

		try {
			PlayListService plService = PlayListService.getInstance();
			PlaybackState plState = plService.getCurrentState();

			// Availability sets the play button first; the disabled branch below can override
			// this.
			if (PlayListService.getInstance().isAvailable()) {
				btnPlay.setEnabled(true);
			} else {
				btnPlay.setEnabled(false);
			}
            if (enabled && (plState != null)) {

                // getInstance is not null-checked here; enabled is true only from updateControls,
                // which checks it first.
                boolean playerPlaying = PlaybackService.getInstance().isPlaying();

				if (playerPlaying && !btnPlay.isChecked()) {
					btnPlay.setChecked(true);
				} else if (!playerPlaying && btnPlay.isChecked()) {
					btnPlay.setChecked(false);
				}

				setTrackTitle(plState.getContentKey(), plState.getSourcePath());

				// Previous and next are disabled at the first and last playlist entries.
				btnPreview.setEnabled(!plService.isFirst());
				btnNext.setEnabled(!plService.isLast());
				loadCoverArt();

            }else{
				setTrackTitle("", "");
				btnPlay.setEnabled(false);
				btnNext.setEnabled(false);
				btnPreview.setEnabled(false);
				showDefaultCover();
			}

            // Labels are refreshed from the bar only when it has progress and the track is music;
            // otherwise the bar is disabled. Example: max 240000 and progress 60000 pass 240 and
            // 60 to updateTimeLabels.
            if ((progressBar != null) && (progressBar.getProgress() > 0) &&
                    (plState != null) && isMusic(plState)) {
                updateTimeLabels(progressBar.getMax()/1000, progressBar.getProgress()/1000);
            }else if (progressBar != null) {
                progressBar.setEnabled(false);
            }

		} catch (Exception e) {
			logger.debug("updatePlayer: " + e.getMessage());
		}
	}

	private void toggleVolumePopup() {
		if ( volumePopup.isShowing()) {
			volumePopup.dismiss();
		} else {
			// The popup is anchored at the horn button and shows the current and maximum music
			// stream volume.
			volumePopup.show(findViewCached(R.id.btn_horn),
					audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					volumeSeekListener);
			scheduleAutoHide();
			setInteracting(0);
		}
	}

	/**
	 * Fails when the playlist is unavailable, there is no state, or the label is not MUSIC.
	 * Short-circuiting means isMusic never sees a null state. On failure it shows a short toast,
	 * disables the controls and returns false.
	 */
	private boolean ensurePlayable() {
		PlaybackState plState = PlayListService.getInstance().getCurrentState();
		if ((!PlayListService.getInstance().isAvailable()) ||
				(plState == null) || !isMusic(plState)) {

			ToastUtils.makeText(getActivity(), "این آهنگ موجود نمی باشد", Toast.LENGTH_SHORT).show();

			updateButtons(false);

			return false;
		}
		return true;
	}

	/**
	 * One instance serves all three buttons and tells them apart by equals against the cached
	 * views.
	 */
	private class ControlClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AppCompatImageView btnPreview = (AppCompatImageView) findViewCached(R.id.btn_preview);
			PlayStopSwitchButton btnPlay = (PlayStopSwitchButton) findViewCached(R.id.btn_play);
			AppCompatImageView btnNext = (AppCompatImageView) findViewCached(R.id.btn_next);
			volumePopup.dismiss();

			Intent intent;
			PlaybackState plState = PlayListService.getInstance().getCurrentState();
			if (v.equals(btnPreview)) {
				// Returns only when the state is missing or not music. If only availability fails,
				// the toast still shows and the previous intent is still sent.
				if (!ensurePlayable() && ((plState == null) || !isMusic(plState))) {
					return;
				}
				intent = new Intent(getActivity(), PlaybackService.class);
				intent.setAction("net.melsafen.jhub.jmediahub.PLAYPREVIOUS");
				getActivity().startService(intent);

			} else if (v.equals(btnPlay)) {
				if (!ensurePlayable()) {
					return;
				}
				// The button is toggled first and the action follows the new state: checked sends
				// PLAY_SINGLE, unchecked sends PLAY_ENTRY.
				btnPlay.toggle();

				intent = new Intent(getActivity(), PlaybackService.class);
				if (btnPlay.isChecked()) {
					intent.setAction("net.melsafen.jhub.jmediahub.PLAY_SINGLE");
				} else {
					intent.setAction("net.melsafen.jhub.jmediahub.PLAY_ENTRY");
				}
				getActivity().startService(intent);

			} else if (v.equals(btnNext)) {
				if (!ensurePlayable() && ((plState == null) || !isMusic(plState))) {
					return;
				}
				intent = new Intent(getActivity(), PlaybackService.class);
				intent.setAction("net.melsafen.jhub.jmediahub.PLAYNEXT");
				getActivity().startService(intent);
			}

			updateControls();
		}
	}

	private void setupListeners() {
		PreferenceManager.getDefaultSharedPreferences(getActivity());

		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		AppCompatImageButton horn = (AppCompatImageButton) findViewCached(R.id.btn_horn);
		horn.setOnClickListener(hornClickListener);

		SeekBar progressBar = (SeekBar) findViewCached(R.id.stream_progress_bar);
		// The bar starts disabled until handlePlaybackUpdate reports a music track with a position
		// above 1.
		progressBar.setEnabled(false);
		progressBar.setOnSeekBarChangeListener(progressSeekListener);
		seeking = false;

		ControlClickListener clickListener = new ControlClickListener();
		AppCompatImageView btnPreview = (AppCompatImageView) findViewCached(R.id.btn_preview);
		btnPreview.setOnClickListener(clickListener);

		PlayStopSwitchButton btnPlay = (PlayStopSwitchButton) findViewCached(R.id.btn_play);
		btnPlay.setOnClickListener(clickListener);

		AppCompatImageView btnNext = (AppCompatImageView) findViewCached(R.id.btn_next);
		btnNext.setOnClickListener(clickListener);

		layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every method that touches volumePopup depends on this assignment having run.
		volumePopup = new VolumePopup(getContext(), layoutInflater);

		AppCompatImageView lyricCover = (AppCompatImageView) findViewCached(R.id.lyric_cover);
		lyricCover.setOnClickListener(volumePopupClickListener);


	}

	private void loadCoverArt() {

		AppCompatImageView coverImage = (AppCompatImageView) findViewCached(R.id.lyric_cover);

		coverImage.requestLayout();
		// Sets the height to the width from the last measure pass to make the cover square; before
		// the first layout that width is 0.
		coverImage.getLayoutParams().height = coverImage.getMeasuredWidth();

		PlaybackState plState = PlayListService.getInstance().getCurrentState();

		// The content is looked up by the state's offset used as an id. plState is used without a
		// null check, so the only caller, updateButtons, reaches this with a non-null state, and
		// its catch block handles any exception thrown here.
		Cover cover = MediaService.getInstance().getCover(MediaService.getInstance().
				getContentById(plState.getOffset().longValue()));

		if (cover != null) {

			byte[] coverData = cover.getIconData();
			// A Throwable during decoding is printed and the current image is kept.
			if (coverData != null)
				try {
					coverImage.setImageBitmap(BitmapFactory.
							decodeStream(new ByteArrayInputStream(coverData)));
				} catch (Throwable e) {
					e.printStackTrace();
				}
		}

	}

	// direction -1 sets an absolute volume; the volume key codes adjust it
	public void adjustVolume(int direction, int value) {
		// Stream flags are 0, so no system volume UI appears; for the key codes, value goes to
		// adjustStreamVolume as its adjustment argument.
		if ( direction == -1 ) {
			audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, value, 0 );
		} else if ( direction == KeyEvent.KEYCODE_VOLUME_UP || direction == KeyEvent.KEYCODE_VOLUME_DOWN ) {
			audioManager.adjustStreamVolume( AudioManager.STREAM_MUSIC, value, 0 );
		}

		// The popup is refreshed if open, otherwise shown; showing it from here does not schedule
		// auto-hide.
		if (volumePopup.isShowing()) {
			volumePopup.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		} else {
			volumePopup.show(findViewCached(R.id.btn_horn),
					audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					volumeSeekListener);
		}
	}

	public void handleResuming(Intent intent) {
		boolean resuming = intent.getBooleanExtra("net.melsafen.jhub.jmediahub.RESUMING", false);
		SeekBar progressBar = (SeekBar) findViewCached(R.id.stream_progress_bar);
		PlaybackState plState = PlayListService.getInstance().getCurrentState();

		// The bar is disabled only when not resuming and the state is missing or not music;
		// controls are refreshed in every case.
		if (!resuming && ((plState == null) || !isMusic(plState)))
			progressBar.setEnabled(false);
		updateControls();
	}

	protected void showDefaultCover() {
		AppCompatImageView coverImage = (AppCompatImageView) findViewCached(R.id.lyric_cover);
		PlaybackState plState = PlayListService.getInstance().getCurrentState();

		// The default is applied when the state is missing or not music, or when the playlist is
		// available; in any other case the current image stays.
		if (coverImage != null && ((plState == null) || !isMusic(plState) ||
				PlayListService.getInstance().isAvailable())) {
			// Clearing the image resource lets the tinted note drawable set as background show
			// through.
			coverImage.setImageResource(0);
			coverImage.setBackgroundDrawable(
					GeneralUtil.getTintedDrawable(
							R.drawable.ic_music_note_black,
							R.color.gray_800));
			coverImage.requestLayout();
			coverImage.getLayoutParams().height = coverImage.getMeasuredWidth();
		}
	}

	public void autoHide() {
		// Because && binds tighter than ||, the popup is dismissed whenever the user is not
		// interacting and either the popup is showing or the fragment is visible.
		if ((volumePopup.isShowing() && !userInteracting) || isVisible() && !userInteracting) {
			volumePopup.dismiss();
		}
	}

	public void scheduleAutoHide() {
		// Removing first makes repeated calls restart the timer instead of stacking several hides.
		handler.removeCallbacks(hideRunnable);
		if (hideDelay > 0) {
			handler.postDelayed(hideRunnable, hideDelay);
		}
	}

	public void onEqualizerPressed() {
		BroadcastHandler.sendBroadcast("press_equalizer");
	}

	// 1 marks the user as interacting, 0 clears it
	public void setInteracting(int interacting) {
		// Any value other than 1 or 0 leaves the flag unchanged.
		if ( interacting == 1 ) {
			userInteracting = true;
		} else if ( interacting == 0 ) {
			userInteracting = false;
		}
	}

	public boolean isMusic(PlaybackState plState) {
		// Calls equals on the label, so a null label throws; callers guard only against a null
		// state.
		return plState.getLabel().equals("MUSIC");
	}

	public void handlePlaybackUpdate(Intent intent) {
		PlayStopSwitchButton btnPlay = (PlayStopSwitchButton) findViewCached(R.id.btn_play);
		SeekBar progressBar = (SeekBar) findViewCached(R.id.stream_progress_bar);
		// A missing duration defaults to 1 and a missing position to 0.
		int duration = intent.getIntExtra("net.melsafen.jhub.jmediahub.DURATION", 1);
		int progress = intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);
		intent.getIntExtra("net.melsafen.jhub.jmediahub.DOWNLOADED", 0);
                boolean isPlaying = intent.getBooleanExtra("net.melsafen.jhub.jmediahub.IS_PLAYING", false);
		int buff = (intent.hasExtra("net.melsafen.jhub.jmediahub.BUFFER")) ?
				intent.getIntExtra("net.melsafen.jhub.jmediahub.BUFFER", 0) : 0;

		// A state_stop update returns before the play button is synced.
		if (intent.hasExtra("net.melsafen.jhub.jmediahub.TYPE") &&
                intent.getStringExtra("net.melsafen.jhub.jmediahub.TYPE").equals("state_stop")) {
			onPlaybackStopped();
			return;
		}

        if (isPlaying && !btnPlay.isChecked()) {
			btnPlay.setChecked(true);
		} else if (!isPlaying && btnPlay.isChecked()) {
			btnPlay.setChecked(false);
		}

		updateControls();

		if (!seeking) {
			PlaybackState plState = PlayListService.getInstance().getCurrentState();
			// Positions of 1 or less reset the bar to max 1 and progress 0 and zero the labels.
			// Example: DURATION 180000 and POSITION 45000 set the bar and pass 180 and 45 to the
			// labels.
			if ((progress > 1) && (plState != null) && isMusic(plState)) {

				progressBar.setMax(duration);
				progressBar.setProgress(progress);
				progressBar.setSecondaryProgress(buff);

				updateTimeLabels(progressBar.getMax()/1000, progressBar.getProgress()/1000);
				progressBar.setEnabled(true);
			} else {
				progressBar.setEnabled(false);
				progressBar.setMax(1);
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
				updateTimeLabels(0, 0);
			}
		}
	}

	public void resetPlayButton() {
		PlayStopSwitchButton btnPlay = (PlayStopSwitchButton) findViewCached(R.id.btn_play);
		// Unchecks the button only; no intent is sent to the service.
		btnPlay.setChecked(false);
	}

	public void onPlaybackStopped(){
		SeekBar progressBar = (SeekBar) findViewCached(R.id.stream_progress_bar);
		// Disables the bar but keeps its last max and progress values, then refreshes the
		// controls.
		progressBar.setEnabled(false);
		updateControls();
	}

}
