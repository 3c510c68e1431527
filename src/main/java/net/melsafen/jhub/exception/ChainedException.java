/*
 * A JHubException that always carries both a message and a wrapped cause.
 */
package net.melsafen.jhub.exception;

public class ChainedException extends JHubException {
	public ChainedException(String message, Throwable cause) {
		super(message, cause);
	}
}
