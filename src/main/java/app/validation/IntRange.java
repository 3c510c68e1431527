package app.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * With this anot on Integer fields, you can validate it in a range.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IntRange {
	/**
	 * Defaults at the int extremes tell IntRangeValidator there is no lower or upper limit.
	 */
	public int minvalue() default Integer.MIN_VALUE;

	public int maxvalue() default Integer.MAX_VALUE;

	public boolean required() default false;

	public int labelId();
}
