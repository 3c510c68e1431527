package app.binding.binder;

import app.binding.PatternedText;
import app.binding.ValidationContext;
import app.calendar.SafeDateFormat;
import app.util.DeviceUtils;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;

/**
 * @PatternedText: the value is shown through its pattern (a date pattern for dates, a format
 * string otherwise, as is when empty), in Persian digits unless persian is false.
 */
public class PatternedTextBinder implements FieldBinder {

	static String format(Object value, String pattern, boolean persian) {
		String text = value == null ? ""
				: pattern.isEmpty() ? String.valueOf(value)
				: value instanceof Date ? new SafeDateFormat(pattern).format((Date) value)
				: String.format(Locale.US, pattern, value);
		return persian ? DeviceUtils.toPersianDigits(text) : text;
	}

	@Override
	public void applyToBean(Field field, ValidationContext host) throws Exception {
		PatternedText a = field.getAnnotation(PatternedText.class);
		if (a != null)
			host.setTextValue(a.viewid(), format(FieldBinder.read(field, host), a.pattern(), a.persian()));
	}

	@Override
	public void applyToView(Field field, ValidationContext host) throws Exception {
		PatternedText a = field.getAnnotation(PatternedText.class);
		if (a != null)
			FieldBinder.writeText(field, host, host.getTextValue(a.viewid()), a.pattern());
	}
}
