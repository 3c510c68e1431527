/*
 * A DownloadException whose message gets a prefix, so "x" becomes "CancelledThreadException: x".
 */
package net.melsafen.jhub.exception;

import app.http.DownloadException;

public class CancelledThreadException extends DownloadException {
	public CancelledThreadException(String message) {
		super("CancelledThreadException: " + message);
	}
}
