package app.validation.rule;

import app.binding.ValidationContext;
import app.validation.FloatRange;
import app.validation.ValidationMessages;
import org.apache.commons.validator.routines.FloatValidator;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Validate a float field with its annotations and the value and put the error
 * messages in the validation context.
 */
public class FloatRangeValidator implements FieldRule {

	@Override
	public boolean validate(Field field, Object value,
			ValidationContext context) {
		// Fields without FloatRange pass, so this rule can run on every field.
		if (field.isAnnotationPresent(FloatRange.class)) {
			String messageToAdd = null;
			// Null or whitespace-only input fails here only when required; optional blanks go on
			// to parsing.
			if (field.getAnnotation(FloatRange.class).required()
					&& (null == value || (value instanceof String && ((String) value)
							.trim().length() == 0)))
				messageToAdd = ValidationMessages.getInstance()
						.requiredMessage(context,
								field.getAnnotation(FloatRange.class).labelId());
			else {
				FloatValidator acc = FloatValidator.getInstance();
				Float parsedFloat = null;
				// value must be a Float, a String or null; any other type makes the String cast
				// throw ClassCastException.
				if (value instanceof Float)
					parsedFloat = (Float) value;
				else
					parsedFloat = acc.validate((String) value, Locale.US);
				// A null from validate passes an optional field and gives a required one the invalid
				// message. A minvalue of -2.1474836E9F or a maxvalue of 2.1474836E9F leads to a
				// one-sided message; any other pair of bounds gets the message naming both bounds.
				if (null == parsedFloat
						&& !field.getAnnotation(FloatRange.class).required())
					return true;
				else if (null == parsedFloat)
					messageToAdd = ValidationMessages.getInstance()
							.invalidMessage(context,
									field.getAnnotation(FloatRange.class)
											.labelId());
				else if (field.getAnnotation(FloatRange.class).minvalue() == -2.1474836E9F
						|| field.getAnnotation(FloatRange.class).maxvalue() == 2.1474836E9F) {
					// Only a maxvalue of 2.1474836E9F gets here, and a false isInRange result reports
					// minvalue through the small message.
					if (field.getAnnotation(FloatRange.class).minvalue() != -2.1474836E9F) {
						if (acc.isInRange(parsedFloat, field
								.getAnnotation(FloatRange.class).minvalue(),
								field.getAnnotation(FloatRange.class)
										.maxvalue()))
							return true;
						else
							messageToAdd = ValidationMessages
									.getInstance()
									.smallMessage(
											context,
											field.getAnnotation(
													FloatRange.class)
													.labelId(),
											field.getAnnotation(
													FloatRange.class)
													.minvalue());
					} else {
						// Here minvalue is -2.1474836E9F. If maxvalue is 2.1474836E9F as well, the
						// value passes without calling isInRange; otherwise a false result reports
						// maxvalue as too large.
						if (field.getAnnotation(FloatRange.class).maxvalue() == 2.1474836E9F
								|| acc.isInRange(
										parsedFloat,
										field.getAnnotation(FloatRange.class)
												.minvalue(),
										field.getAnnotation(FloatRange.class)
												.maxvalue()))
							return true;
						else
							messageToAdd = ValidationMessages
									.getInstance()
									.largeMessage(
											context,
											field.getAnnotation(
													FloatRange.class)
													.labelId(),
											field.getAnnotation(
													FloatRange.class)
													.maxvalue());
					}
				} else if (!acc.isInRange(parsedFloat,
						field.getAnnotation(FloatRange.class).minvalue(),
						field.getAnnotation(FloatRange.class).maxvalue()))
					messageToAdd = ValidationMessages.getInstance()
							.invalidRangeMessage(
									context,
									field.getAnnotation(FloatRange.class)
											.labelId(),
									field.getAnnotation(FloatRange.class)
											.minvalue(),
									field.getAnnotation(FloatRange.class)
											.maxvalue());
				else
					return true;
			}
			// Every failing branch reaches this point with exactly one message set.
			context.addValidationError(messageToAdd);
			return false;
		}
		return true;
	}
}
