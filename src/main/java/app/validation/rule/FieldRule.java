package app.validation.rule;

import app.binding.ValidationContext;

import java.lang.reflect.Field;

/**
 * Validator for a single annotated field.
 */
public interface FieldRule {
	/**
	 * True when the field is unannotated or valid; false only after an error is added to context.
	 */
	public boolean validate(Field field, Object value,
			ValidationContext context);
}
