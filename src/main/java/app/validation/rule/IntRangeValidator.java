package app.validation.rule;

import app.binding.ValidationContext;
import app.validation.IntRange;
import app.validation.ValidationMessages;
import org.apache.commons.validator.routines.IntegerValidator;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Validate a Integer field with its annotations and the value and put the error
 * messages in the validation context.
 */
public class IntRangeValidator implements FieldRule {

	@Override
	public boolean validate(Field field, Object value,
			ValidationContext context) {
		// Fields without IntRange pass, so this rule can run on every field.
		if (field.isAnnotationPresent(IntRange.class)) {
			String messageToAdd = null;
			// Null or whitespace-only input fails here only when required; optional blanks go on
			// to parsing.
			if (field.getAnnotation(IntRange.class).required()
					&& (null == value || (value instanceof String && ((String) value)
							.trim().length() == 0)))
				messageToAdd = ValidationMessages.getInstance()
						.requiredMessage(context,
								field.getAnnotation(IntRange.class).labelId());
			else {
				IntegerValidator acc = IntegerValidator.getInstance();
				Integer parsedInteger = null;
				// value must be an Integer, a String or null; any other type makes the String cast
				// throw ClassCastException.
				if (value instanceof Integer)
					parsedInteger = (Integer) value;
				else
					parsedInteger = acc.validate((String) value, Locale.US);
				// A null from validate passes an optional field and gives a required one the invalid
				// message. A minvalue at Integer.MIN_VALUE or a maxvalue at Integer.MAX_VALUE leads
				// to a one-sided message; any other pair of bounds gets the message naming both bounds.
				if (null == parsedInteger
						&& !field.getAnnotation(IntRange.class).required())
					return true;
				else if (null == parsedInteger)
					messageToAdd = ValidationMessages.getInstance()
							.invalidMessage(context,
									field.getAnnotation(IntRange.class)
											.labelId());
				else if (field.getAnnotation(IntRange.class).minvalue() == Integer.MIN_VALUE
						|| field.getAnnotation(IntRange.class).maxvalue() == Integer.MAX_VALUE) {
					// Only a maxvalue of Integer.MAX_VALUE gets here, and a false isInRange result
					// reports minvalue through the small message.
					if (field.getAnnotation(IntRange.class).minvalue() != Integer.MIN_VALUE) {
						if (acc.isInRange(parsedInteger, field.getAnnotation(
								IntRange.class).minvalue(), field
								.getAnnotation(IntRange.class).maxvalue()))
							return true;
						else
							messageToAdd = ValidationMessages
									.getInstance()
									.smallMessage(
											context,
											field.getAnnotation(IntRange.class)
													.labelId(),
											field.getAnnotation(IntRange.class)
													.minvalue());
					} else {
						// With no lower limit, maxvalue at Integer.MAX_VALUE means no limit at all
						// and the value passes without calling isInRange; otherwise a false result reports
						// maxvalue as too large.
						if (field.getAnnotation(IntRange.class).maxvalue() == Integer.MAX_VALUE
								|| acc.isInRange(
										parsedInteger,
										field.getAnnotation(IntRange.class)
												.minvalue(),
										field.getAnnotation(IntRange.class)
												.maxvalue()))
							return true;
						else
							messageToAdd = ValidationMessages
									.getInstance()
									.largeMessage(
											context,
											field.getAnnotation(IntRange.class)
													.labelId(),
											field.getAnnotation(IntRange.class)
													.maxvalue());
					}
				} else if (!acc.isInRange(parsedInteger,
						field.getAnnotation(IntRange.class).minvalue(),
						field.getAnnotation(IntRange.class).maxvalue()))
					messageToAdd = ValidationMessages.getInstance()
							.invalidRangeMessage(
									context,
									field.getAnnotation(IntRange.class)
											.labelId(),
									field.getAnnotation(IntRange.class)
											.minvalue(),
									field.getAnnotation(IntRange.class)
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
