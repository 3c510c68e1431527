/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package net.melsafen.jhub.exception;

public class RuntimeAppException extends RuntimeException {
	
	public RuntimeAppException(String message) {
		super(message);
	}

}
