/*
 * A JHubException subtype that can only be built from a message string.
 */
package net.melsafen.jhub.exception;

public class MessageException extends JHubException {

	public MessageException(String message) {
		super(message);
	}

}
