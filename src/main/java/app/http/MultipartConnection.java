/*
 * Sends a multipart/form-data POST built from the request's params. openPost makes a boundary,
 * opens the connection, and stores a buffered output stream and a UTF-8 PrintWriter over it in
 * fields. The write methods and finish all append through those fields, so they only work while
 * openPost is running. Each param becomes one part chosen by its value type, finish ends the body,
 * and only a 200 yields a response stream.
 */
package app.http;

import app.http.HttpRequest.HttpMethod;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class MultipartConnection extends HttpConnection {

	/**
	 * Carries the raw bytes of file parts. writer wraps this same stream, so the two must be
	 * flushed in turn to keep the bytes in order.
	 */
	private OutputStream output;
	private PrintWriter writer;

	private String boundary;

	public MultipartConnection(HttpRequest request, DownloadListener listener) {
		super(request, listener);
	}

	public void writeFilePart(AvatarUpload part) throws IOException {
		// Each part starts with "--" plus the boundary on its own line.
		writer.append("--").append(boundary).append("\r\n");
		writer.append(
			"Content-Disposition: form-data; name=\"").append(part.fieldName).append("\"")
			.append("; filename=\"").append(part.fileName).append("\"")
			.append("; size=").append(String.valueOf(part.length))
			.append("\r\n");
		// The content type comes from mimeType, otherwise from the file name's extension,
		// otherwise application/octet-stream.
		String contentType = part.mimeType != null ? part.mimeType : URLConnection.guessContentTypeFromName(part.fileName);
		writer.append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream").append("\r\n");

		writer.append("Content-Transfer-Encoding: binary").append("\r\n");

		writer.append("\r\n");
		// Flushing pushes the header text through to output before the raw bytes follow; without
		// it the headers would land after the file data.
		writer.flush();

		// Copies in 40960-byte chunks and flushes each one, so data leaves the buffer as it is
		// read.
		byte[] buffer = new byte[40 * 1024];
		int size;
		while((size = part.stream.read(buffer)) != -1) {
			output.write(buffer, 0, size);
			output.flush();
			Thread.yield();
		}
		output.flush();
		part.stream.close();

		// This CRLF ends the part's data before the next boundary.
		writer.append("\r\n");
		writer.flush();
	}

	public void writeJsonPart(String text) {
		writer.append("--").append(boundary).append("\r\n");
		// The JSON part carries no name attribute.
		writer.append("Content-Disposition: form-data").append("\r\n");
		writer.append("Content-Type: ").append("application/json").append("\r\n");
		writer.append("\r\n");

		writer.flush();

		writer.append(text);
		writer.append("\r\n");
		writer.flush();
	}

	public void writeFormField(String name, String value) {
		writer.append("--").append(boundary).append("\r\n");
		writer.append("Content-Disposition: form-data");
		// A null name leaves out the name attribute, and a null value is appended as the text
		// "null".
		if (name != null) {
			writer.append("; name=\"").append(name).append("\"");
		}
		writer.append("\r\n");
		writer.append("\r\n");
		writer.append(value).append("\r\n");
		writer.flush();
	}

	@Override
	protected InputStream open(HttpRequest httpRequest) {
		if (httpRequest.rangeStart != -1)
			throw new RuntimeException("Not Implemented");

		if (HttpMethod.GET.equals(httpRequest.method))
			throw new RuntimeException("Not Implemented");

		return openPost(httpRequest);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected InputStream openPost(HttpRequest httpRequest) {
		// The boundary is time-based; a request at millisecond 12345 uses 27 dashes followed by
		// 12345. The boundary must not appear inside any part's content.
		boundary = "---------------------------" + System.currentTimeMillis();

		HttpURLConnection connection = null;
		try
		{
			URL url = new URL(httpRequest.url);
			connection = (HttpURLConnection) url.openConnection();
			if ("https".equals(url.getProtocol()) && httpRequest.sslSocketFactory != null)
				((HttpsURLConnection) connection).setSSLSocketFactory(httpRequest.sslSocketFactory);

			connection.setConnectTimeout(httpRequest.timeout);
			connection.setReadTimeout(httpRequest.timeout);
			connection.setInstanceFollowRedirects(true);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "deflate");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			connection.setDoInput(true);
			connection.setUseCaches(false);

			connection.setRequestProperty("Connection", keepAlive ? "Keep-Alive" : "close");
			connection.setRequestProperty("User-Agent", "ExampleClient/Mobile FW");
			if (httpRequest.headers != null) {
				for (String key : httpRequest.headers.keySet()) {
					connection.setRequestProperty(key, httpRequest.headers.get(key));
				}
			}

			connection.setDoOutput(true);

			output = new BufferedOutputStream(connection.getOutputStream());;
			// Autoflush only acts on println, printf and format, not on append, which is why each
			// write method flushes explicitly.
			writer = new PrintWriter(new OutputStreamWriter(output, "utf-8"), true);

			// When params is null, no part is written and finish is never called.
			if (httpRequest.params != null) {
				for (String name: httpRequest.params.keySet()) {
					Object value = httpRequest.params.get(name);
					if (value instanceof String) {
						writeFormField(name, (String) value);
					} else if (value instanceof JsonPart) {
						writeJsonPart(((JsonPart) value).getJson());
					} else if (value instanceof AvatarUpload) {
						writeFilePart((AvatarUpload) value);
					} else {
						// An unsupported value type is caught below and rethrown with a null
						// message.
						throw new IllegalArgumentException();
					}
				}
				finish();
			}

			int statusCode = connection.getResponseCode();
			readResponseHeaders(connection);
			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				httpRequest.contentLength = connection.getContentLength();
				return connection.getInputStream();
			default:
				httpRequest.responseCode = statusCode;
			}
		}
		catch (Exception e)
		{
			// Closing the writer also closes the connection's output stream. Every upload stream
			// is then closed so no file handle stays open.
			if (writer != null)
				writer.close();
			if (httpRequest.params != null) {
				for (Object name : httpRequest.params.keySet()) {
					Object value = httpRequest.params.get(name);
					if (value instanceof AvatarUpload) {
						try {
							((AvatarUpload) value).stream.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
			httpRequest.error = String.valueOf(e);
			throw new RuntimeException(e.getMessage());
		}
		try
		{
			httpRequest.error = readStream(connection.getErrorStream());
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Writes "--" plus the boundary plus "--", which tells the server that no parts follow.
	 * Closing the writer also closes the request body stream, so no part can be written after
	 * this.
	 */
	public void finish() {
		// End of multipart/form-data.
		writer.append("--").append(boundary).append("--").append("\r\n");
		writer.flush();
		writer.close();
	}
}
