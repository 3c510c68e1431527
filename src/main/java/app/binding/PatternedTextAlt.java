/*
 * Runtime field annotation with the same elements as PatternedText: a required viewid and pattern,
 * and persian defaulting to true.
 */
package app.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PatternedTextAlt {
	public int viewid();
	public String pattern();
	public boolean persian() default true;
}
