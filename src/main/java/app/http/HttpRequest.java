package app.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP exchange: what to send (url, params, headers, method) and what came back (status,
 * error, response headers). The body of a good answer is copied into the stream given to writeTo.
 * The response headers are also merged into headers, so a caller finds the answer's "sign" there.
 */
public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}

	public String url;
	public Map<String, Object> params;
	public Map<String, String> headers;
	public HttpMethod method;
	public long rangeStart = -1;
	public int timeout = 30000;
	public SSLSocketFactory sslSocketFactory;
	public boolean gzip;
	public boolean keepAlive;

	public long contentLength;
	public int responseCode;
	public int statusCode;
	public String error;
	public Exception exception;
	public Map<String, String> responseHeaders;
	public long downloadCrc;
	public String responseMessage;
	/** Progress of the body: bytes so far (a resumed one counts from rangeStart), percent of contentLength, bytes per second. */
	public long downloaded;
	public int percent;
	public long speed;
	public OutputStream outputStream;
	/** The whole file the body goes to; when set, the download-crc check covers all of it. */
	File file;

	@SuppressWarnings("unchecked")
	public HttpRequest(String url, Map params, HttpMethod method) {
		this.url = url;
		this.params = params;
		this.method = method;
	}

	public HttpRequest(String url, HttpMethod method) {
		this(url, null, method);
	}

	/** Where the body of a good answer goes. */
	public void writeTo(OutputStream out) {
		this.outputStream = out;
	}

	public void setOutputStream(OutputStream out) {
		writeTo(out);
	}

	public void setFile(File file) {
		this.file = file;
	}

	/** The body, when no output stream was given (it is then kept in memory). */
	public byte[] getData() {
		return outputStream instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) outputStream).toByteArray() : null;
	}
}
