/*
 * Builds the equalizer screen on top of the shared audio-effects Equalizer: band radio buttons
 * choose which band the seek bar edits, a rotary bass knob turns touch angles into level changes,
 * and a toggle switches the effect. setupViews runs once the activity exists; it reads the band
 * level range and wires every listener to the same cached views. On/off state goes through a
 * shared preference and is pushed to PlaybackService as intents. applyServiceState loads levels
 * sent back by the service, and onPause stores the current levels in default preferences.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.service.AudioEffects;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.views.BassButton;
import net.melsafen.jhub.views.EqualizerRadioButton;
import net.melsafen.jhub.views.MSEquaMonitorView;

@TrackedName(value ="Equalizer")
public class EqualizerFragment extends BaseFragment {
	private SharedPreferences preferences;

	/**
	 * Ignores the passed id and reads the checked button again, then maps the selected band's
	 * level onto the bar's 0-based scale: with a range of -1500..1500 the bar max is 3000, and a
	 * level of 300 gives progress 1800.
	 */
	private RadioGroup.OnCheckedChangeListener bandChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int i) {

			SeekBar equalizerBar = (SeekBar) findViewCached(R.id.equalizer_bar_);
			i = radioGroup.getCheckedRadioButtonId();
			EqualizerRadioButton checkedRadioButton = (EqualizerRadioButton) getActivity().findViewById(i);
			equalizerBar.setMax(maxBandLevel - minBandLevel);
			equalizerBar.setProgress(equalizer.getBandLevel((short) checkedRadioButton.getIdent()) - minBandLevel);
		}
	};

	// Angle of the point (dx, dy) in degrees, in the range 0..360.
	private double angleOf(float dx, float dy) {
		// Quadrant fix-up: atan only returns -90..90, so for dx=-1, dy=1 it gives -45 and the
		// second branch makes it 135; for dx=1, dy=-1 the last branch turns -45 into 315.
		double angle = Math.atan(dy / dx);
		angle = Math.toDegrees(angle);
		if (dx >= 0 && dy >= 0)
			return angle;
		else if (dx < 0 && dy >= 0)
			return (180 + angle);
		else if (dx < 0 && dy < 0)
			return (180 + angle);
		else if (dx >= 0 && dy < 0)
			return (360 + angle);
		return angle;
	}

	/**
	 * Package-visible, with the two range fields, so the preset listener and handler can read
	 * them.
	 */
	Equalizer equalizer;
	private double lastAngle;

	short minBandLevel;
	short maxBandLevel;

	private void setupViews() {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Must be fetched, and the range read, before any listener is registered, because each
		// listener uses these fields.
		equalizer = AudioEffects.getEqualizer();
		minBandLevel = equalizer.getBandLevelRange()[0];
		maxBandLevel = equalizer.getBandLevelRange()[1];

		RadioGroup radioGroup = (RadioGroup) findViewCached(R.id.radio_band_);
		radioGroup.setOnCheckedChangeListener(bandChangeListener);

		BassButton bassButton = (BassButton) findViewCached(R.id.bass_button_);

		bassButton.setOnTouchListener(bassTouchListener);

		SeekBar equalizerBar = (SeekBar) findViewCached(R.id.equalizer_bar_);
		equalizerBar.setOnSeekBarChangeListener(bandSeekListener);

		final ToggleButton equaOn = (ToggleButton) findViewCached(R.id.equa_on_);
		// Restores the toggle from the stored preference and tells the service before the click
		// listener is attached.
		syncEqualizerState();

		equaOn.setOnClickListener(onOffClickListener);

		MSEquaMonitorView msEquaMonitorView = (MSEquaMonitorView) findViewCached(R.id.equalizer_monitor_);

		ImageButton btnPreset = (ImageButton) findViewCached(R.id.btn_preset_);

		btnPreset.setOnClickListener(new PresetClickListener(this, msEquaMonitorView, radioGroup, equalizerBar));

		startBassService();

	}

	// Turning the bass knob: the change of the touch angle around the button's centre changes the level.
	private View.OnTouchListener bassTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			// The Y axis is flipped so that up is positive, matching the counter-clockwise angles
			// from angleOf.
			BassButton bassBut = (BassButton) findViewCached(R.id.bass_button_);
			float touchedX = event.getX() - (view.getWidth() / 2);
			float touchedY = (view.getHeight() / 2) - event.getY();

			double angle = 0;

			switch (event.getAction()) {

			case MotionEvent.ACTION_MOVE:
				angle = angleOf(touchedX, touchedY);
				// The change since the last event, truncated to whole degrees; crossing the 0/360
				// line gives a jump like 5 - 350 = -345, which the check below drops, while
				// lastAngle is still updated.
				int margin = (int) (angle - lastAngle);
				if (Math.abs(margin) < 270) {
					bassBut.changeLevel(margin);
				}
				lastAngle = angle;

				break;
			case MotionEvent.ACTION_UP:
				bassBut.setImageResource(R.drawable.ms_round_bass);
				bassBut.setBackgroundResource(R.drawable.ms_round_bass_bg);

				break;
			case MotionEvent.ACTION_DOWN:
				angle = angleOf(touchedX, touchedY);
				lastAngle = angle;
				bassBut.setImageResource(R.drawable.ms_round_bass_ac);
				bassBut.setBackgroundResource(R.drawable.ms_round_bass_bg);

				break;
			// Other actions return here without redrawing the main layout.
			default:
				return true;

			}
			getActivity().findViewById(R.id.main_layout).invalidate();
			return true;
		}

	};

	private View.OnClickListener onOffClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			ToggleButton equaOn = (ToggleButton) findViewCached(R.id.equa_on_);
			// The preference must be written before syncEqualizerState, which resets the toggle
			// from it and would otherwise undo the click.
			PrefsHelper.putBooleanPref(getActivity(), "PREFS_MEDIAHUB_EQ_ON_OFF", equaOn.isChecked());

			syncEqualizerState();

		}

	};

	private SeekBar.OnSeekBarChangeListener bandSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar mSSeekBar, int progress, boolean fu) {

			MSEquaMonitorView msEquaMonitorView = (MSEquaMonitorView) findViewCached(R.id.equalizer_monitor_);
			RadioGroup radioGroup = (RadioGroup) findViewCached(R.id.radio_band_);
			// Only user drags write to the equalizer; the setProgress calls made on band or preset
			// changes arrive with this flag false and change nothing.
			if (fu) {
				int i = radioGroup.getCheckedRadioButtonId();
				if (i != -1) {
					EqualizerRadioButton checkedRadioButton = (EqualizerRadioButton) getActivity().findViewById(i);
					// Shifts the progress back into millibels: progress 1800 with a minimum of
					// -1500 sets 300.
					equalizer.setBandLevel((short) checkedRadioButton.getIdent(), (short) (progress + minBandLevel));
					msEquaMonitorView.invalidate();
				}

			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar mSSeekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar mSSeekBar) {
		}

	};

	/**
	 * Saves five bands by fixed index, so the equalizer is expected to have at least five; commit
	 * writes synchronously during pause.
	 */
	private void savePreferences() {
		BassButton bassBut = (BassButton) findViewCached(R.id.bass_button_);
		ToggleButton equaOn = (ToggleButton) findViewCached(R.id.equa_on_);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("equalizer_band_one", equalizer.getBandLevel((short) 0));
		editor.putInt("equalizer_band_two", equalizer.getBandLevel((short) 1));
		editor.putInt("equalizer_band_tree", equalizer.getBandLevel((short) 2));
		editor.putInt("equalizer_band_four", equalizer.getBandLevel((short) 3));
		editor.putInt("equalizer_band_five", equalizer.getBandLevel((short) 4));
		editor.putInt("equalizer_bass", bassBut.getLevel());
		editor.putBoolean("equalizer_on", equaOn.isChecked());

		editor.commit();
	}

	private void startBassService() {

		Intent playServiceIntent = new Intent(getActivity(), PlaybackService.class);
		playServiceIntent.setAction("net.melsafen.jhub.jmediahub.EQUALIZER_BASS");
		getActivity().startService(playServiceIntent);
	}

	private void syncEqualizerState() {
		ToggleButton equaOn = (ToggleButton) findViewCached(R.id.equa_on_);
		// Defaults to off when no preference exists; the toggle state then picks EQ_TRUE or
		// EQ_FALSE for PlaybackService.
		equaOn.setChecked(PrefsHelper.getBooleanPref(getActivity(), "PREFS_MEDIAHUB_EQ_ON_OFF", false));

		Intent playServiceIntent;
		if (!equaOn.isChecked()) {
			playServiceIntent = new Intent(getActivity(), PlaybackService.class);
			playServiceIntent.setAction("net.melsafen.jhub.jmediahub.EQ_FALSE");
		} else {
			playServiceIntent = new Intent(getActivity(), PlaybackService.class);
			playServiceIntent.setAction("net.melsafen.jhub.jmediahub.EQ_TRUE");
		}
		getActivity().startService(playServiceIntent);

	}

	public void applyServiceState(Intent data) {
		MSEquaMonitorView msEquaMonitorView = (MSEquaMonitorView) findViewCached(R.id.equalizer_monitor_);
		BassButton bassButton = (BassButton) findViewCached(R.id.bass_button_);
		ToggleButton equaOn = (ToggleButton) findViewCached(R.id.equa_on_);
		// Band levels arrive as one extra per band, keyed by the band index appended to the
		// prefix.
		short numOfBand = data.getExtras().getShort("net.melsafen.jhub.jmediahub.NUM_OF_BAND");

		for (short i = 0; i < numOfBand; i++) {
			equalizer.setBandLevel(i,
					data.getExtras().getShort("net.melsafen.jhub.jmediahub.EQ_LEVEL-" + i));
		}
		// Scales the bass value to a knob angle in integer arithmetic: 500 gives 135 degrees and
		// 1000 gives 270.
		bassButton.setDegree(data.getExtras().getShort("net.melsafen.jhub.jmediahub.BASS") * 270 / 1000);
		if (data.getExtras().getBoolean("net.melsafen.jhub.jmediahub.EQ_VISIBILITY")) {
			equaOn.setChecked(true);

		} else {
			equaOn.setChecked(false);
		}
		msEquaMonitorView.setEqualizer(equalizer);
		msEquaMonitorView.invalidate();

		EqualizerRadioButton rFirst = (EqualizerRadioButton) getActivity().findViewById(R.id.band_one_);
		// Selecting the first band fires bandChangeListener when the selection changes, which
		// re-syncs the seek bar to that band.
		rFirst.setChecked(true);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here because findViewCached and getActivity need both the inflated view and the
		// attached activity.
		setupViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.jm_equalizer, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Every pause saves the levels, so preferences follow the last state seen on screen.
		savePreferences();
	}

}
