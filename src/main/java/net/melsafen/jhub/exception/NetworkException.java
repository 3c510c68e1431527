/*
 * A JHubException that requires both a message and an underlying cause to construct.
 */
package net.melsafen.jhub.exception;

public class NetworkException extends JHubException {
	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
