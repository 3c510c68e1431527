/*
 * The app's base checked exception, offering the four standard constructor forms: none, message,
 * message with cause, and cause alone.
 */
package net.melsafen.jhub.exception;

public class JHubException extends Exception {
	public JHubException() {
		super();
	}

	public JHubException(String message) {
		super(message);
	}

	public JHubException(String message, Throwable e) {
		super(message, e);
	}

	public JHubException(Throwable e) {
		super(e);
	}
}
