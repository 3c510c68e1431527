/*
 * Moves a date between a BindLabel field and the "date" property of the view the annotation names,
 * one method for each direction.
 */
package app.binding.binder;

import app.binding.BindLabel;
import app.binding.ValidationContext;

import java.lang.reflect.Field;

/** @BindLabel: the field is a date input's date, the view's "date" property. */
public class BindLabelBinder implements FieldBinder {

	@Override
	public void applyToBean(Field field, ValidationContext host) throws Exception {
		BindLabel a = field.getAnnotation(BindLabel.class);
		// A null field value is skipped, so the view keeps the date it already shows.
		if (a != null && FieldBinder.read(field, host) != null)
			host.setPropertyValue(a.viewid(), "date", FieldBinder.read(field, host));
	}

	@Override
	public void applyToView(Field field, ValidationContext host) throws Exception {
		BindLabel a = field.getAnnotation(BindLabel.class);
		if (a != null) {
			field.setAccessible(true);
			// The property value is stored as it is; a null into a primitive field makes Field.set
			// throw.
			field.set(host, host.getPropertyValue(a.viewid(), "date"));
		}
	}
}
