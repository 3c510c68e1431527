package app.binding.binder;

import app.binding.ValidationContext;
import app.calendar.SafeDateFormat;
import app.validation.FieldValidators;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Binds the fields of a form that carry one annotation kind to the views they name.
 * applyToBean shows a field's value in its view; applyToView reads the view back into the field.
 */
public interface FieldBinder {

	void applyToBean(Field field, ValidationContext host) throws Exception;

	void applyToView(Field field, ValidationContext host) throws Exception;

	static Object read(Field field, Object bean) throws IllegalAccessException {
		field.setAccessible(true);
		return field.get(bean);
	}

	/**
	 * Validates the text against the field's rules, then stores it converted to the field's type (a
	 * date read through the pattern); Persian and Arabic digits count as digits. Text that fails
	 * validation leaves the field as it is.
	 */
	static void writeText(Field field, ValidationContext host, String text, String pattern) throws Exception {
		StringBuilder sb = new StringBuilder(text == null ? "" : text.trim());
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (c >= '\u06F0' && c <= '\u06F9')
				sb.setCharAt(i, (char) ('0' + c - '\u06F0'));
			else if (c >= '\u0660' && c <= '\u0669')
				sb.setCharAt(i, (char) ('0' + c - '\u0660'));
		}
		String value = sb.toString();
		if (!FieldValidators.validate(field, value, host))
			return;
		Class<?> type = field.getType();
		Object converted = value;
		if (type != String.class)
			converted = value.isEmpty() ? null
					: type == Long.class || type == long.class ? Long.valueOf(value)
					: type == Integer.class || type == int.class ? Integer.valueOf(value)
					: type == Float.class || type == float.class ? Float.valueOf(value)
					: type == Double.class || type == double.class ? Double.valueOf(value)
					: type == Date.class ? new SafeDateFormat(pattern).parse(value) : value;
		field.setAccessible(true);
		field.set(host, converted);
	}
}
