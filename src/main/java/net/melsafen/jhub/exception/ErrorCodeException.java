/*
 * A checked exception that carries only a nullable Integer code and no message.
 */
package net.melsafen.jhub.exception;

public class ErrorCodeException extends Exception {
	private Integer code;

	public ErrorCodeException(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}
}
