package app.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * With this anot on float fields, you can validate it in a range.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FloatRange {
	public float minvalue() default -Float.MAX_VALUE;

	public float maxvalue() default Float.MAX_VALUE;

	public boolean required() default false;

	/**
	 * This has no default, so every use must name the label placed in the field's error messages.
	 */
	public int labelId();
}
