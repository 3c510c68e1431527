/*
 * Runs the PatternedText path for PatternedTextAlt. Display goes through
 * PatternedTextBinder.format with this annotation's pattern and digit choice, and edited text goes
 * back through FieldBinder.writeText.
 */
package app.binding.binder;

import app.binding.PatternedTextAlt;
import app.binding.ValidationContext;

import java.lang.reflect.Field;

/** @PatternedTextAlt: as PatternedTextBinder, for a second patterned view of a form. */
public class PatternedTextAltBinder implements FieldBinder {

	@Override
	public void applyToBean(Field field, ValidationContext host) throws Exception {
		PatternedTextAlt a = field.getAnnotation(PatternedTextAlt.class);
		if (a != null)
			host.setTextValue(a.viewid(),
					PatternedTextBinder.format(FieldBinder.read(field, host), a.pattern(), a.persian()));
	}

	@Override
	public void applyToView(Field field, ValidationContext host) throws Exception {
		PatternedTextAlt a = field.getAnnotation(PatternedTextAlt.class);
		if (a != null)
			FieldBinder.writeText(field, host, host.getTextValue(a.viewid()), a.pattern());
	}
}
