/*
 * Field annotation, kept at runtime, with two optional int elements that both default to -1 when
 * omitted.
 */
package app.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EmptyVisibility {
	public int hideWhenEmpty() default -1;
	public int goneWhenEmpty() default -1;
}
