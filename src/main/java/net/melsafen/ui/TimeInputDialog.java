/*
 * A dialog that cannot be cancelled, with hour and minute pickers. The pickers are preloaded from
 * the input's date in a clone of its calendar, and the chosen time is written back to the input on
 * save.
 */
package net.melsafen.ui;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;

public class TimeInputDialog extends ThemedDialog implements View.OnClickListener {

	private TimeInput input;
	private Button okButton;

	private Button cancelButton;

	public TimeInputDialog(Context context, TimeInput input) {
		super(context, ThemeManagerFactory.getThemeManager().resolveResId(0));
		this.input = input;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ThemeManagerFactory.getThemeManager().resolveResId(3));

		setCancelable(false);

		// In the JAbacusUIThemeManager table, position 9 is the layout's cancel button and
		// position 10 its save button. So okButton only dismisses the dialog, and cancelButton
		// applies the pickers.
		okButton = (Button) findViewById(ThemeManagerFactory.getThemeManager().resolveResId(9));
		okButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(ThemeManagerFactory.getThemeManager().resolveResId(10));
		cancelButton.setOnClickListener(this);

		if (input.getDate() != null) {
			Calendar now = (Calendar) input.calendar.clone();
			now.setTime(input.getDate());

			final NumberPicker npHour = (NumberPicker) findViewById(ThemeManagerFactory.getThemeManager()
					.resolveResId(14));
			final NumberPicker npMin = (NumberPicker) findViewById(ThemeManagerFactory.getThemeManager().resolveResId(
					15));

			npHour.setCurrent(now.get(Calendar.HOUR_OF_DAY));
			npMin.setCurrent(now.get(Calendar.MINUTE));
		}
	}

	@Override
	public void onClick(View v) {

		if (!v.equals(okButton)) {
			if (!v.equals(cancelButton))
				return;

			// The base is the current moment, not the input's stored date. The result therefore
			// carries today's date and the current seconds, with only hour and minute replaced.
			// getCurrent also commits any text typed in a picker.
			Calendar cal = (Calendar) input.calendar.clone();
			cal.setTime(new Date());
			final NumberPicker npHour = (NumberPicker) findViewById(ThemeManagerFactory.getThemeManager()
					.resolveResId(14));
			final NumberPicker npMin = (NumberPicker) findViewById(ThemeManagerFactory.getThemeManager().resolveResId(
					15));

			cal.set(Calendar.HOUR_OF_DAY, npHour.getCurrent());
			cal.set(Calendar.MINUTE, npMin.getCurrent());
			input.setDate(cal.getTime());
		}

		dismiss();
	}
}
