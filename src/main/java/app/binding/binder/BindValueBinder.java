/*
 * Copies a BindValue field into the "selectedId" property of the named view, and copies that
 * property back into the field.
 */
package app.binding.binder;

import app.binding.BindValue;
import app.binding.ValidationContext;

import java.lang.reflect.Field;

/** @BindValue: the field is the id selected in a spinner, the view's "selectedId" property. */
public class BindValueBinder implements FieldBinder {

	@Override
	public void applyToBean(Field field, ValidationContext host) throws Exception {
		BindValue a = field.getAnnotation(BindValue.class);
		// Only a non-null value is pushed, so clearing the field does not clear the view's
		// selection.
		if (a != null && FieldBinder.read(field, host) != null)
			host.setPropertyValue(a.viewid(), "selectedId", FieldBinder.read(field, host));
	}

	@Override
	public void applyToView(Field field, ValidationContext host) throws Exception {
		BindValue a = field.getAnnotation(BindValue.class);
		if (a != null) {
			// Access is granted first because the host's bound fields may be private.
			field.setAccessible(true);
			field.set(host, host.getPropertyValue(a.viewid(), "selectedId"));
		}
	}
}
