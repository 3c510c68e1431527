package app.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * With this anot on long fields, you can validate it in a range.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LongRange {
	/**
	 * Defaults at the long extremes tell LongRangeValidator there is no lower or upper limit.
	 */
	public long minvalue() default Long.MIN_VALUE;

	public long maxvalue() default Long.MAX_VALUE;

	public boolean required() default false;

	public int labelId();
}
