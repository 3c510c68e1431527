/*
 * Checks a value against its field's StringLength annotation; on the first failing check it adds
 * one message to the context and returns false. Fields without the annotation, and values that
 * pass every check, give true.
 */
package app.validation.rule;

import app.binding.ValidationContext;
import app.validation.StringLength;
import app.validation.ValidationMessages;

import java.lang.reflect.Field;

/**
 * Validate a String field with its annotations and the value and put the error
 * messages in the validation context.
 */
public class StringLengthValidator implements FieldRule {

	@Override
	public boolean validate(Field field, Object value,
			ValidationContext context) {
		if (field.isAnnotationPresent(StringLength.class)) {
			String messageToAdd = null;
			// Blank means null or a String that is empty after trim, and it counts only when
			// required is set. Otherwise an empty string still reaches the length checks, so an
			// optional field with minlen 3 and value "" gets the short message.
			if (field.getAnnotation(StringLength.class).required()
					&& (null == value || (value instanceof String && ((String) value)
							.trim().length() == 0)))
				messageToAdd = ValidationMessages
						.getInstance()
						.requiredMessage(context,
								field.getAnnotation(StringLength.class)
										.labelId());
			else if (null != value && !(value instanceof String))
				messageToAdd = ValidationMessages.getInstance()
						.invalidTextMessage(context,
								field.getAnnotation(StringLength.class)
										.labelId());
			else if (null == value)
				return true;
			else if (field.getAnnotation(StringLength.class).minlen() > -1
					&& ((String) value).length() < field.getAnnotation(
							StringLength.class).minlen())

				messageToAdd = ValidationMessages.getInstance()
						.shortTextMessage(
								context,
								field.getAnnotation(StringLength.class)
										.labelId(),
								field.getAnnotation(StringLength.class)
										.minlen());
			else if (field.getAnnotation(StringLength.class).maxlen() > -1
					&& ((String) value).length() > field.getAnnotation(
							StringLength.class).maxlen())
				messageToAdd = ValidationMessages.getInstance()
						.longTextMessage(
								context,
								field.getAnnotation(StringLength.class)
										.labelId(),
								field.getAnnotation(StringLength.class)
										.maxlen());
			else
				return true;

			// A minlen or maxlen of -1, the default, turns that check off; lengths are measured on
			// the untrimmed value.
			context.addValidationError(messageToAdd);
			return false;
		}
		return true;
	}
}
