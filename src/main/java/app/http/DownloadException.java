package app.http;

/**
 * A request that did not deliver its body; errorCode is the HTTP status when there was one.
 */
public class DownloadException extends RuntimeException {

	public int errorCode;

	public DownloadException() {
	}

	public DownloadException(String message) {
		super(message);
	}

	public DownloadException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
}
