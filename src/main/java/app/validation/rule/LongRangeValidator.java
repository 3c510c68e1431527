package app.validation.rule;

import app.binding.ValidationContext;
import app.validation.LongRange;
import app.validation.ValidationMessages;
import org.apache.commons.validator.routines.LongValidator;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Validate a long field with its annotations and the value and put the error
 * messages in the validation context.
 */
public class LongRangeValidator implements FieldRule {

	@Override
	public boolean validate(Field field, Object value,
			ValidationContext context) {
		// Fields without LongRange pass, so this rule can run on every field.
		if (field.isAnnotationPresent(LongRange.class)) {
			String messageToAdd = null;
			// Null or whitespace-only input fails here only when required; optional blanks go on
			// to parsing.
			if (field.getAnnotation(LongRange.class).required()
					&& (null == value || (value instanceof String && ((String) value)
							.trim().length() == 0)))
				messageToAdd = ValidationMessages.getInstance()
						.requiredMessage(context,
								field.getAnnotation(LongRange.class).labelId());
			else {
				LongValidator acc = LongValidator.getInstance();
				Long parsedLong = null;
				// value must be a Long, a String or null; any other type makes the String cast
				// throw ClassCastException.
				if (value instanceof Long)
					parsedLong = (Long) value;
				else
					parsedLong = acc.validate((String) value, Locale.US);
				// A null from validate passes an optional field and gives a required one the invalid
				// message. A minvalue at Long.MIN_VALUE or a maxvalue at Long.MAX_VALUE leads to a
				// one-sided message; any other pair of bounds gets the message naming both bounds.
				if (null == parsedLong
						&& !field.getAnnotation(LongRange.class).required())
					return true;
				else if (null == parsedLong)
					messageToAdd = ValidationMessages.getInstance()
							.invalidMessage(context,
									field.getAnnotation(LongRange.class)
											.labelId());
				else if (field.getAnnotation(LongRange.class).minvalue() == Long.MIN_VALUE
						|| field.getAnnotation(LongRange.class).maxvalue() == Long.MAX_VALUE) {
					// Only a maxvalue of Long.MAX_VALUE gets here, and a false isInRange result reports
					// minvalue through the small message.
					if (field.getAnnotation(LongRange.class).minvalue() != Long.MIN_VALUE) {
						if (acc.isInRange(parsedLong, field.getAnnotation(
								LongRange.class).minvalue(), field
								.getAnnotation(LongRange.class).maxvalue()))
							return true;
						else
							messageToAdd = ValidationMessages
									.getInstance()
									.smallMessage(
											context,
											field.getAnnotation(LongRange.class)
													.labelId(),
											field.getAnnotation(
													LongRange.class)
													.minvalue());
					} else {
						// With no lower limit, maxvalue at Long.MAX_VALUE means no limit at all
						// and the value passes without calling isInRange; otherwise a false result reports
						// maxvalue as too large.
						if (field.getAnnotation(LongRange.class).maxvalue() == Long.MAX_VALUE
								|| acc.isInRange(
										parsedLong,
										field.getAnnotation(LongRange.class)
												.minvalue(),
										field.getAnnotation(LongRange.class)
												.maxvalue()))
							return true;
						else
							messageToAdd = ValidationMessages
									.getInstance()
									.largeMessage(
											context,
											field.getAnnotation(LongRange.class)
													.labelId(),
											field.getAnnotation(
													LongRange.class)
													.maxvalue());
					}
				} else if (!acc.isInRange(parsedLong,
						field.getAnnotation(LongRange.class).minvalue(),
						field.getAnnotation(LongRange.class).maxvalue()))
					messageToAdd = ValidationMessages.getInstance()
							.invalidRangeMessage(
									context,
									field.getAnnotation(LongRange.class)
											.labelId(),
									field.getAnnotation(LongRange.class)
											.minvalue(),
									field.getAnnotation(LongRange.class)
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
