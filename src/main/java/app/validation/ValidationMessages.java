/*
 * Loads a default message file and an optional ValidationMessages.properties at the classpath root
 * when getInstance first builds the object. Each message method turns the label id into text
 * through the context, formats any bounds, and hands them to formatMessage. formatMessage takes
 * the override text for a key when present, else the default, and fills its numbered placeholders
 * in order.
 */
package app.validation;

import android.util.Log;

import app.binding.ValidationContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the validation messages and fills in their parameters.
 */
public class ValidationMessages {
	private Properties properties;
	private Properties defaultProperties;
	/**
	 * Built by the first getInstance call that finds it null; later calls return the same object.
	 */
	private static ValidationMessages instance;

	private ValidationMessages() {
		// load default properties
		try {
			defaultProperties = new Properties();
			InputStream defaultStream = this.getClass().getResourceAsStream(
					"/net/melsafen/validation/ValidationMessages_default.properties");
			try {
				defaultProperties.load(defaultStream);
			} finally {
				if (defaultStream != null)
					defaultStream.close();
			}
		} catch (IOException e) {
			Log.e("ValidationMsg",
					"Unable to fetch default validation messages", e);
		}

		try {
			properties = new Properties();
			InputStream resourceAsStream = this.getClass()
					.getResourceAsStream(
							"/ValidationMessages.properties");
			// When no override file exists, properties stays empty and every lookup in
			// formatMessage falls back to defaultProperties.
			if (resourceAsStream != null) {
				try {
					properties.load(resourceAsStream);
				} finally {
					resourceAsStream.close();
				}
			}
		} catch (IOException e) {
			// A read error is only logged; keys missing from properties then come from the
			// defaults.
			Log.d("ValidationMsg",
					"Unable to fetch validation messages, now we use default");
		}
	}

	public static ValidationMessages getInstance() {
		if (instance == null)
			instance = new ValidationMessages();
		return instance;
	}

	public String invalidMessage(ValidationContext context, int labelId) {
		return formatMessage(context, "validation.error.invalid.long",
				new String[] { context.getMessageById(labelId) });
	}

	/**
	 * Float bounds use %f, so a maxValue of 2.5 appears as 2.500000, written in the default
	 * locale's format.
	 */
	public String largeMessage(ValidationContext context, int labelId,
			float maxValue) {
		return formatMessage(context, "validation.error.large.long",
				new String[] { context.getMessageById(labelId),
						String.format("%f", maxValue) });
	}

	public String invalidRangeMessage(ValidationContext context, int labelId,
			float minValue, float maxValue) {
		// The three strings go straight into the varargs parameter; the other methods wrap theirs
		// in an array, which Java passes the same way.
		return formatMessage(context, "validation.error.invalidrange.number",
				context.getMessageById(labelId),
				String.format("%f", minValue), String.format("%f", maxValue));
	}

	public String largeMessage(ValidationContext context, int labelId,
			int maxValue) {
		return formatMessage(context, "validation.error.large.long",
				new String[] { context.getMessageById(labelId),
						String.format("%d", maxValue) });
	}

	public String invalidRangeMessage(ValidationContext context, int labelId,
			int minValue, int maxValue) {
		return formatMessage(context, "validation.error.invalidrange.number",
				context.getMessageById(labelId),
				String.format("%d", minValue), String.format("%d", maxValue));
	}

	public String largeMessage(ValidationContext context, int labelId,
			long maxValue) {
		return formatMessage(context, "validation.error.large.long",
				new String[] { context.getMessageById(labelId),
						String.format("%d", maxValue) });
	}

	public String invalidRangeMessage(ValidationContext context, int labelId,
			long minValue, long maxValue) {
		return formatMessage(context, "validation.error.invalidrange.number",
				context.getMessageById(labelId),
				String.format("%d", minValue), String.format("%d", maxValue));
	}

	/**
	 * For a text such as "{0} must be at most {1}" with parameters Age and 10, the result is "Age
	 * must be at most 10".
	 */
	public String formatMessage(ValidationContext context, String key,
			String... parameters) {
		String property = properties.getProperty(key);
		if (property == null)
			property = defaultProperties.getProperty(key);
		// The brackets make each brace literal in the regular expression, so at i = 1 the pattern
		// [{]1[}] matches only the text {1}, and every occurrence of it is replaced.
		for (int i = 0; i < parameters.length; i++)
			property = property.replaceAll("[{]" + i + "[}]", parameters[i]);
		return property;
	}

	public String invalidTextMessage(ValidationContext context, int labelId) {
		return formatMessage(context, "validation.error.invalid.text",
				new String[] { context.getMessageById(labelId) });
	}

	/**
	 * The small, large and invalid messages use the same keys for float, int and long; only the
	 * number formatting differs.
	 */
	public String smallMessage(ValidationContext context, int labelId,
			float minValue) {
		return formatMessage(context, "validation.error.small.long",
				new String[] { context.getMessageById(labelId),
						String.format("%f", minValue) });
	}

	public String smallMessage(ValidationContext context, int labelId,
			int minValue) {
		return formatMessage(context, "validation.error.small.long",
				new String[] { context.getMessageById(labelId),
						String.format("%d", minValue) });
	}

	public String smallMessage(ValidationContext context, int labelId,
			long minValue) {
		return formatMessage(context, "validation.error.small.long",
				new String[] { context.getMessageById(labelId),
						String.format("%d", minValue) });
	}

	/**
	 * Takes only the label text, as {0}.
	 */
	public String requiredMessage(ValidationContext context, int labelId) {
		return formatMessage(context, "validation.error.required",
				new String[] { context.getMessageById(labelId) });
	}

	/**
	 * Lengths go through String.valueOf, so no locale formatting applies.
	 */
	public String longTextMessage(ValidationContext context, int labelId,
			int maxLength) {
		return formatMessage(context, "validation.error.long.text",
				new String[] { context.getMessageById(labelId),
						String.valueOf(maxLength) });
	}

	public String shortTextMessage(ValidationContext context, int labelId,
			int minLength) {
		return formatMessage(context, "validation.error.short.text",
				new String[] { context.getMessageById(labelId),
						String.valueOf(minLength) });
	}
}
