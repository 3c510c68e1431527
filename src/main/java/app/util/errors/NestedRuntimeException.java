package app.util.errors;

public class NestedRuntimeException extends RuntimeException {
	/** Holds the nested cause
	 */
	protected Throwable cause = null;

	/** Constructor taking the message only
	 *
	 * @param message The exception's string message
	 */
	public NestedRuntimeException(String message) {
		super(message);
	}

	/** Constructor with a message and the nested exception
	 *
	 * @param message The exception's string message
	 * @param cause The nested cause
	 */
	public NestedRuntimeException(String message, Throwable cause) {
		super(message);
		// getCause returns this field rather than Throwable's own cause; the one-argument
		// constructor leaves it null.
		this.cause = cause;
	}

	/** Retrieve the nested cause
	 */
	@Override
	public Throwable getCause() { return (this.cause); }
}
