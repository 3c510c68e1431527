package app.binding.binder;

import app.binding.BindVisibility;
import app.binding.ValidationContext;

import java.lang.reflect.Field;

/** @BindVisibility: the field is the items a spinner offers (shown only), the view's "dataList" property. */
public class BindVisibilityBinder implements FieldBinder {

	@Override
	public void applyToBean(Field field, ValidationContext host) throws Exception {
		BindVisibility a = field.getAnnotation(BindVisibility.class);
		if (a != null && FieldBinder.read(field, host) != null)
			host.setPropertyValue(a.viewid(), "dataList", FieldBinder.read(field, host));
	}

	@Override
	public void applyToView(Field field, ValidationContext host) {
	}
}
