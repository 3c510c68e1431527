/*
 * An image button for NumberPicker's step buttons. It ends a long-press repeat when the touch or
 * trackball press is released or cancelled, or when the center or enter key is released.
 */
package net.melsafen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class NumberPickerButton extends ImageButton {

	private NumberPicker picker;

	public NumberPickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NumberPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberPickerButton(Context context) {
		super(context);
	}

	/**
	 * The flag cleared depends on whether the button's own id matches position 16 (increment) or
	 * 17 (decrement); any other id does nothing. picker must first be set through setNumberPicker,
	 * as NumberPicker's constructor does.
	 */
	private void stopRepeat() {
		if (ThemeManagerFactory.getThemeManager().resolveResId(16) == getId()) {
			picker.stopIncrementing();

		} else if (ThemeManagerFactory.getThemeManager().resolveResId(17) == getId()) {
			picker.stopDecrementing();
		}
	}

	private void handleTouchEnd(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
			stopRepeat();
		}
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			stopRepeat();
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The event still goes on to ImageButton, so click and long-click handling keep working.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handleTouchEnd(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		handleTouchEnd(event);
		return super.onTrackballEvent(event);
	}

	public void setNumberPicker(NumberPicker picker) {
		this.picker = picker;
	}

}
