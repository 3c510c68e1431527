package net.melsafen.jhub.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

/**
 * A volume bar that drops down under the player's horn button.
 */
public class VolumePopup {

	private final PopupWindow popupWindow;
	private final SeekBar seekBar;

	public VolumePopup(Context context, LayoutInflater inflater) {
		seekBar = new SeekBar(context);
		popupWindow = new PopupWindow(seekBar, context.getResources().getDisplayMetrics().widthPixels / 2,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** Shows the bar at the given volume out of max; the listener follows the user's changes. */
	public void show(View anchor, int volume, int max, SeekBar.OnSeekBarChangeListener listener) {
		setVolume(volume, max);
		seekBar.setOnSeekBarChangeListener(listener);
		popupWindow.showAsDropDown(anchor);
	}

	public void setVolume(int volume, int max) {
		seekBar.setMax(max);
		seekBar.setProgress(volume);
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
