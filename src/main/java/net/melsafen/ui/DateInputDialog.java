package net.melsafen.ui;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Calendar;

/**
 * Dialog with year, month and day pickers for a DateInput.
 */
public class DateInputDialog extends ThemedDialog implements View.OnClickListener {

	private DateInput input;
	private Button okButton;

	private Button cancelButton;

	public DateInputDialog(Context context, DateInput input) {
		super(context, ThemeManagerFactory.getThemeManager().resolveResId(0));
		this.input = input;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Position 5 is the date picker layout. Positions 9 and 10 are the two action buttons,
		// R.id.cancle and R.id.save: okButton holds the layout's cancel button and cancelButton
		// its save button.
		setContentView(ThemeManagerFactory.getThemeManager().resolveResId(5));

		setCancelable(false);

		okButton = (Button) findViewById(ThemeManagerFactory.getThemeManager().resolveResId(9));
		okButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(ThemeManagerFactory.getThemeManager().resolveResId(10));
		cancelButton.setOnClickListener(this);

		// The month picker is 1-based, while Calendar.MONTH is 0-based.
		if (input.getDate() != null) {
			// Cloned so that the input's own calendar is never changed, and the calendar type
			// (Persian or Gregorian) is kept.
			Calendar now = (Calendar) input.calendar.clone();
			now.setTime(input.getDate());

			final NumberPicker npYear = (NumberPicker) findViewById(ThemeManagerFactory.getThemeManager()
					.resolveResId(11));
			final NumberPicker npMonth = (NumberPicker) findViewById(ThemeManagerFactory.getThemeManager()
					.resolveResId(12));
			final NumberPicker npDay = (NumberPicker) findViewById(ThemeManagerFactory.getThemeManager()
					.resolveResId(13));

			npYear.setCurrent(now.get(Calendar.YEAR));
			npMonth.setCurrent(now.get(Calendar.MONTH) + 1);
			npDay.setCurrent(now.get(Calendar.DAY_OF_MONTH));
		}
	}

	@Override
	public void onClick(View v) {

		// Picker values are written to the input only when cancelButton (position 10, save) is
		// clicked. okButton (position 9, cancel) only dismisses the dialog. Other views are ignored.
		if (!v.equals(okButton)) {
			if (!v.equals(cancelButton))
				return;

			Calendar cal = (Calendar) input.calendar.clone();
			// Starting from the input's date keeps its time of day.
			cal.setTime(input.getDate());

			final NumberPicker npYear = (NumberPicker) findViewById(ThemeManagerFactory.getThemeManager()
					.resolveResId(11));
			final NumberPicker npMonth = (NumberPicker) findViewById(ThemeManagerFactory.getThemeManager()
					.resolveResId(12));
			final NumberPicker npDay = (NumberPicker) findViewById(ThemeManagerFactory.getThemeManager()
					.resolveResId(13));

			cal.set(Calendar.YEAR, npYear.getCurrent());
			cal.set(Calendar.MONTH, npMonth.getCurrent() - 1);
			cal.set(Calendar.DAY_OF_MONTH, npDay.getCurrent());
			input.setDate(cal.getTime());
		}

		dismiss();
	}
}
