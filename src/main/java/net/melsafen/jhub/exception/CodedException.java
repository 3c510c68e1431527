/*
 * A JHubException that pairs a message with a public, mutable integer code.
 */
package net.melsafen.jhub.exception;

public class CodedException extends JHubException {
	public int code;

	public CodedException(int code, String message) {
		super(message);
		this.code = code;
	}

}
