/*
 * A vertical integer picker with increment and decrement buttons and an editable text field, all
 * inflated from the layout at position 8. The buttons step the value by one, wrapping between
 * minValue and maxValue. A long press repeats the step on the handler until NumberPickerButton
 * clears the flag. Typed text is filtered as it is entered and committed on focus loss, on every
 * button click and in getCurrent. Changes from the buttons and from committed text reach the
 * OnValueChangeListener; setCurrent does not.
 */
package net.melsafen.ui;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Formatter;

public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener,
		View.OnLongClickListener {

	public interface NumberPickerFormatter {

		/**
		 * The current number to format.
		 *
		 * @param value
		 *            The current value.
		 * @return : formatted version of value.
		 */
		String format(int value);
	}

	public interface OnValueChangeListener {

		/**
		 * On value change.
		 *
		 * @param picker
		 *            : this.
		 * @param oldValue
		 *            : old value.
		 * @param newValue
		 *            : new value.
		 */
		void onValueChange(NumberPicker picker, int oldValue, int newValue);
	}

	/**
	 * The key listener accepts only these ten ASCII digits.
	 */
	private static final char[] DIGITS;

	static {
		new NumberPickerFormatter() {
			final StringBuilder builder = new StringBuilder();
			final Formatter formatter = new Formatter(builder);
			final Object[] args = new Object[1];

			@Override
			public String format(int value) {
				args[0] = Integer.valueOf(value);
				builder.delete(0, builder.length());
				formatter.format("%02d", args);
				return formatter.toString();
			}
		};
		DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	}

	private NumberPickerButton decrementButton;
	/**
	 * When set, entry i names the value minValue + i, both for display and for parsing typed text.
	 */
	private String[] displayedValues;
	private NumberPickerButton incrementButton;
	private final EditText editText;

	private NumberPickerFormatter formatter;

	private final Handler handler;

	/**
	 * Holds the NumberPickerKeyListener, which the NumberPickerInputFilter on the text field
	 * delegates to when there are no displayed values.
	 */
	private final InputFilter inputFilter;

	private OnValueChangeListener listener;

	/**
	 * The bounds come from the "maxval" and "minval" attributes and stay 0 when these are absent.
	 */
	protected int maxValue;
	protected int minValue;
	protected int value;
	protected int previousValue;

	private boolean incrementing;

	private boolean decrementing;

	/**
	 * Delay in milliseconds between repeated steps during a long press.
	 */
	private long speed = 300;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		readAttributes(attrs);

		setOrientation(LinearLayout.VERTICAL);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(ThemeManagerFactory.getThemeManager().resolveResId(8), this, true);
		handler = new Handler();
		final InputFilter inputFilter = new NumberPickerInputFilter();
		this.inputFilter = new NumberPickerKeyListener();
		incrementButton = (NumberPickerButton) findViewById(ThemeManagerFactory.getThemeManager().resolveResId(16));
		incrementButton.setOnClickListener(this);
		incrementButton.setOnLongClickListener(this);
		incrementButton.setNumberPicker(this);
		decrementButton = (NumberPickerButton) findViewById(ThemeManagerFactory.getThemeManager().resolveResId(17));
		decrementButton.setOnClickListener(this);
		decrementButton.setOnLongClickListener(this);
		decrementButton.setNumberPicker(this);

		editText = (EditText) findViewById(ThemeManagerFactory.getThemeManager().resolveResId(18));
		editText.setOnFocusChangeListener(this);
		editText.setFilters(new InputFilter[] { inputFilter });
		editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		// A picker declared disabled also disables its buttons and text field, because setEnabled
		// passes the state on to them.
		if (!isEnabled()) {
			setEnabled(false);
		}
	}

	/**
	 * Matches the text case-insensitively as a prefix of the displayed values, first match wins,
	 * then falls back to a plain integer. Text that is neither yields minValue. For example, with
	 * displayed values Jan, Feb, Mar and minValue 1, "fe" gives 2.
	 */
	private int parseValue(final String text) {
		if (displayedValues == null) {
			try {
				return Integer.parseInt(text);
			} catch (final NumberFormatException e) {
				return minValue;
			}
		} else {
			for (int i = 0; i < displayedValues.length; i++) {
				final String valueString = text.toLowerCase();
				final String displayedValue = displayedValues[i].toLowerCase();

				if (displayedValue.startsWith(valueString)) {
					return minValue + i;
				}
			}

			try {
				return Integer.parseInt(text);
			} catch (final NumberFormatException e) {
				return minValue;
			}
		}
	}

	private void readAttributes(AttributeSet attrs) {
		if (attrs == null)
			return;
		int len = attrs.getAttributeCount();
		for (int i = 0; i < len; i++) {
			if ("maxval".equals(attrs.getAttributeName(i)))
				maxValue = Integer.parseInt(attrs.getAttributeValue(i));
			else if ("minval".equals(attrs.getAttributeName(i)))
				minValue = Integer.parseInt(attrs.getAttributeValue(i));
		}
	}

	private String formatValue(final int value) {
		return formatter != null ? formatter.format(value) : String.valueOf(value);
	}

	private void commitText(View v) {
		final String text = String.valueOf(((TextView) v).getText());

		if ("".equals(text)) {
			// so that the text gets set back to the last known good value
			updateEditText();
		} else {
			setValueFromText(text);
		}
	}

	public void stopDecrementing() {
		decrementing = false;
	}

	/**
	 * Steps out of range wrap to the other end: with minValue 1 and maxValue 12, 12 + 1 becomes 1
	 * and 1 - 1 becomes 12. The listener is told before the text is refreshed.
	 */
	protected void changeValue(int value) {
		if (value > maxValue)
			value = minValue;
		else if (value < minValue)
			value = maxValue;

		previousValue = this.value;
		this.value = value;

		notifyChange();
		updateEditText();
	}

	public void stopIncrementing() {
		incrementing = false;
	}

	protected void notifyChange() {
		if (listener != null) {
			listener.onValueChange(this, previousValue, value);
		}
	}

	/**
	 * Moves the cursor to the end of the text so further typing appends.
	 */
	protected void updateEditText() {
		if (displayedValues == null) {
			editText.setText(formatValue(value));
		} else {
			editText.setText(displayedValues[value - minValue]);
		}
		editText.setSelection(editText.getText().length());
	}

	/**
	 * A parsed value outside the range is dropped and the text is reset to the current value. An
	 * unchanged value does not notify the listener.
	 */
	private void setValueFromText(CharSequence text) {

		int current = parseValue(text.toString());
		if (current >= minValue && current <= maxValue) {
			if (this.value != current) {
				this.previousValue = this.value;
				this.value = current;
				notifyChange();
			}
		}
		updateEditText();
	}

	/**
	 * Commits any text still being typed, so the result matches the field even when it never lost
	 * focus.
	 */
	public int getCurrent() {
		commitText(editText);
		return value;
	}

	@Override
	public void onClick(final View v) {
		// Typed text is committed first, so the step starts from what the user entered.
		commitText(editText);
		if (!editText.hasFocus()) {
			editText.requestFocus();
		}

		/* increment! */
		if (ThemeManagerFactory.getThemeManager().resolveResId(16) == v.getId()) {
			changeValue(value +1);
		}

		/* decrement! */
		else if (ThemeManagerFactory.getThemeManager().resolveResId(17) == v.getId()) {
			changeValue(value -1);
		}
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {

		/*
		 * When focus is lost check that the text field has valid values.
		 */
		if (!hasFocus) {
			commitText(v);
		}
	}

	/**
	 * Sets the flag and posts repeatRunnable at once. Returning true keeps a normal click from
	 * also firing after the long press.
	 */
	@Override
	public boolean onLongClick(final View v) {

		/* make sure the text field does not have focus */
		editText.clearFocus();

		/* increment! */
		if (ThemeManagerFactory.getThemeManager().resolveResId(16) == v.getId()) {
			incrementing = true;
		}
		/* decrement! */
		else if (ThemeManagerFactory.getThemeManager().resolveResId(17) == v.getId()) {
			decrementing = true;
		} else
			return true;
		handler.post(repeatRunnable);

		return true;
	}

	/**
	 * Sets the value with no range check, no wrap and no listener call; the dialogs use it to
	 * preload the pickers.
	 */
	public void setCurrent(final int value) {
		this.value = value;
		updateEditText();
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		incrementButton.setEnabled(enabled);
		decrementButton.setEnabled(enabled);
		editText.setEnabled(enabled);
	}

	public void setFormatter(final NumberPickerFormatter formatter) {
		this.formatter = formatter;
	}

	public void setOnChangeListener(final OnValueChangeListener listener) {
		this.listener = listener;
	}

	public void setSpeed(final long speed) {
		this.speed = speed;
	}

	/**
	 * Steps once per run and reposts itself every speed milliseconds while a flag is set. Once
	 * NumberPickerButton clears both flags, the next run returns without reposting.
	 */
	private final Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			if (incrementing) {
				changeValue(value+1);
			} else if (decrementing) {
				changeValue(value-1);
			} else
				return;

			handler.postDelayed(this, speed);
		}
	};

	/**
	 * With displayed values, an edit is accepted only if the resulting text is a case-insensitive
	 * prefix of some displayed value. Otherwise the filter returns an empty string, which drops
	 * the edit.
	 */
	private class NumberPickerInputFilter implements InputFilter {
		@Override
		public CharSequence filter(final CharSequence source, final int start, final int end,
				final Spanned dest, final int dstart, final int dend) {

			if (displayedValues == null) {
				return inputFilter.filter(source, start, end, dest, dstart, dend);
			}

			final CharSequence filtered = String.valueOf(source.subSequence(start, end));

			String result = "" + dest.subSequence(0, dstart) + filtered + dest.subSequence(dend, dest.length());

			String prefix = String.valueOf(result).toLowerCase();

			for (String val : displayedValues) {
				val = val.toLowerCase();
				if (val.startsWith(prefix)) {

					return filtered;
				}
			}

			return "";
		}
	}

	/**
	 * Keeps only digits, then rejects an edit whose resulting number exceeds maxValue. With
	 * maxValue 12 and text "1", typing "5" gives 15 and is dropped, while typing "2" is kept.
	 * Values below minValue pass here and are handled on commit.
	 */
	private class NumberPickerKeyListener extends NumberKeyListener {

		@Override
		public CharSequence filter(final CharSequence source, final int start, final int end,
				final Spanned dest, final int dstart, final int dend) {

			CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
			if (filtered == null) {
				filtered = source.subSequence(start, end);
			}

			String result = "" + dest.subSequence(0, dstart) + filtered + dest.subSequence(dend, dest.length());

			if ("".equals(result)) {
				return result;
			}
			int val = parseValue(result);
			if (val > maxValue) {
				return "";
			}

			return filtered;
		}

		@Override
		protected char[] getAcceptedChars() {
			return DIGITS;
		}

		@Override
		public int getInputType() {
			return InputType.TYPE_CLASS_NUMBER;
		}
	}

}
