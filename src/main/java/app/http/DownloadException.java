package app.http;

/**
 * A download or request that did not deliver its body: code is the HTTP status or the server's
 * error code, message the server's text for it.
 */
public class DownloadException extends RuntimeException {

	public int code;
	public String message;

	public DownloadException() {
	}

	public DownloadException(String message) {
		super(message);
	}

	public DownloadException(int code) {
		super("error " + code);
		this.code = code;
	}

	public DownloadException(int code, String message, String detail) {
		super(detail);
		this.code = code;
		this.message = message;
	}

	public DownloadException(String message, Throwable cause) {
		super(message, cause);
	}
}
