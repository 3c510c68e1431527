package net.melsafen.jhub.exception;

/**
 * JHubException subtype for a failed step of the app's own work, with its cause.
 */
public class AppException extends JHubException {
	public AppException() {
	}

	public AppException(String message, Throwable e) {
		super(message, e);
	}
}
