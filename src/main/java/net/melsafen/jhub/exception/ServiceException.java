/*
 * A JHubException built from a message, optionally together with the cause behind it.
 */
package net.melsafen.jhub.exception;

public class ServiceException extends JHubException {
	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
