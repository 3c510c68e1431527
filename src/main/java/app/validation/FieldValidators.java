/*
 * Runs a field value through a fixed list of rules built once at class load, stopping at the first
 * rule that returns false; a rule whose annotation is absent from the field returns true.
 */
package app.validation;

import app.binding.ValidationContext;
import app.validation.rule.FieldRule;
import app.validation.rule.FloatRangeValidator;
import app.validation.rule.IntRangeValidator;
import app.validation.rule.LongRangeValidator;
import app.validation.rule.StringLengthValidator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Validate all the validators of the fields.
 */
public class FieldValidators {
	protected static Collection<FieldRule> validators;

	static {
		validators = new ArrayList<FieldRule>();
		// List order decides which rule reports when a field carries several annotations.
		validators.add(new LongRangeValidator());
		validators.add(new StringLengthValidator());
		validators.add(new IntRangeValidator());
		validators.add(new FloatRangeValidator());
	}

	public static boolean validate(Field field, Object value,
			ValidationContext context) {
		for (FieldRule validator : validators) {
			if (!validator.validate(field, value, context))
				return false;
		}
		return true;
	}
}
