package app.calendar;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpleDateFormat in the Persian calendar with Latin digits, e.g. "yyyy/MM/dd" gives 1403/01/01
 * for 2024-03-20. Shared instances are safe across threads, a null date formats as an empty string
 * and null text parses as null.
 */
public class SafeDateFormat extends SimpleDateFormat {

	public SafeDateFormat(String pattern) {
		super(pattern, Locale.US);
		setCalendar(new PersianCalendar());
	}

	@Override
	public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		if (date == null)
			return toAppendTo;
		return super.format(date, toAppendTo, pos);
	}

	@Override
	public synchronized Date parse(String text, ParsePosition pos) {
		if (text == null)
			return null;
		return super.parse(text, pos);
	}
}
