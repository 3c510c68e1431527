/*
 * Runtime class annotation whose string ViewTracker reports in place of a class's simple name.
 */
package app.track;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface TrackedName {
	String value();
}
