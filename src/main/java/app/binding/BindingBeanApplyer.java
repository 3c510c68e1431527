/*
 * Runs each shared binder's applyToBean over every field declared directly on the host's runtime
 * class, one binder at a time. The first exception ends the whole pass and is only logged.
 */
package app.binding;

import android.util.Log;

import app.binding.binder.FieldBinder;

import java.lang.reflect.Field;

public class BindingBeanApplyer extends BindingBase {

	public BindingBeanApplyer(ValidationContext host) {
		super(host);
	}
	
	public void apply() {
		final Field[] declaredFields = host.getClass().getDeclaredFields();
		try {
			for (final FieldBinder _binder: binders) {
				for (final Field _field : declaredFields) {
					_binder.applyToBean(_field, host);
				}
			}
		} catch (Exception e) {
			Log.e("BindingBeanApplyer", "Unable to apply", e);
		}
	}
	
	

}
