/*
 * Shows a PersianBind field as unpatterned text and reads the view's text back with
 * FieldBinder.writeText's conversion to the field type.
 */
package app.binding.binder;

import app.binding.PersianBind;
import app.binding.ValidationContext;

import java.lang.reflect.Field;

/** @PersianBind: the value as text, in Persian digits unless persian is false. */
public class PersianBindBinder implements FieldBinder {

	@Override
	public void applyToBean(Field field, ValidationContext host) throws Exception {
		PersianBind a = field.getAnnotation(PersianBind.class);
		if (a != null)
			host.setTextValue(a.viewid(), PatternedTextBinder.format(FieldBinder.read(field, host), "", a.persian()));
	}

	@Override
	public void applyToView(Field field, ValidationContext host) throws Exception {
		PersianBind a = field.getAnnotation(PersianBind.class);
		if (a != null)
			FieldBinder.writeText(field, host, host.getTextValue(a.viewid()), "");
	}
}
