/*
 * A checked exception outside the JHubException hierarchy that carries only a message.
 */
package net.melsafen.jhub.exception;

public class DataException extends Exception {
	
	public DataException(String message) {
		super(message);
	}

}
