/*
 * Contract for converting a value into an object of a type.
 */
package app.util.errors;

public interface Converter {
	public Object convert(Class type, Object value);
}
