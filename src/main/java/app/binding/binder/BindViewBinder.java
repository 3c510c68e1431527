/*
 * Shows a BindView field as text in its view and copies the text back, unchanged, into String
 * fields only.
 */
package app.binding.binder;

import app.binding.BindView;
import app.binding.ValidationContext;

import java.lang.reflect.Field;

/** @BindView: the value as plain text, read back without conversion or validation. */
public class BindViewBinder implements FieldBinder {

	@Override
	public void applyToBean(Field field, ValidationContext host) throws Exception {
		BindView a = field.getAnnotation(BindView.class);
		if (a != null) {
			Object value = FieldBinder.read(field, host);
			// Null shows as an empty string; any other value goes through String.valueOf, so 42
			// shows as "42".
			host.setTextValue(a.viewid(), value == null ? "" : String.valueOf(value));
		}
	}

	@Override
	public void applyToView(Field field, ValidationContext host) throws Exception {
		BindView a = field.getAnnotation(BindView.class);
		// Fields of other types are only displayed and never read back.
		if (a != null && field.getType() == String.class) {
			field.setAccessible(true);
			field.set(host, host.getTextValue(a.viewid()));
		}
	}
}
