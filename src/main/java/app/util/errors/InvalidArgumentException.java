/*
 * IllegalArgumentException subtype carrying only a message, unchecked like its parent.
 */
package app.util.errors;

public class InvalidArgumentException extends IllegalArgumentException {
	public InvalidArgumentException(String msg) { super(msg); }
}
