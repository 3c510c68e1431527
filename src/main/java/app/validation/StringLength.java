package app.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * With this anot on String fields, you can validate it length.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StringLength {
	/**
	 * A value of -1, the default for both, turns that length check off.
	 */
	public int minlen() default -1;

	public int maxlen() default -1;

	public boolean required() default false;

	public int labelId();
}
