package app.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Runs one HttpRequest: open() sends it, the answer's body is copied into the request's output
 * stream, and each step goes to the listener. A failure records the exception and status on the
 * request, reports ERROR and is rethrown.
 */
public abstract class Cancellable {

	protected final HttpRequest request;
	protected final DownloadListener listener;
	private volatile boolean cancelled;

	public Cancellable(HttpRequest request, DownloadListener listener) {
		this.request = request;
		this.listener = listener;
	}

	protected abstract void onStart();

	protected abstract InputStream open(HttpRequest httpRequest);

	protected abstract void disconnect();

	public void cancel() {
		cancelled = true;
	}

	public void execute() {
		InputStream in = null;
		try {
			onStart();
			fire(DownloadEvent.STARTED);
			in = open(request);
			if (request.responseHeaders != null && request.headers != null)
				request.headers.putAll(request.responseHeaders);
			if (in == null)
				throw new DownloadException(request.responseCode);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (cancelled) {
					fire(DownloadEvent.CANCELLED);
					return;
				}
				if (request.outputStream != null)
					request.outputStream.write(buffer, 0, n);
				fire(DownloadEvent.PROGRESS);
			}
			fire(DownloadEvent.COMPLETED);
		} catch (Exception e) {
			if (request.exception == null)
				request.exception = e;
			if (request.statusCode == 0)
				request.statusCode = request.responseCode;
			fire(DownloadEvent.ERROR);
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ignore) {
			}
			disconnect();
		}
	}

	private void fire(DownloadEvent event) {
		if (listener != null)
			listener.onEvent(request, event);
	}

	protected String readStream(InputStream in) throws Exception {
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	/** The url with the params as a query string. */
	protected String buildUrl(HttpRequest httpRequest) throws Exception {
		String query = buildPostBody(httpRequest);
		if (query.length() == 0)
			return httpRequest.url;
		return httpRequest.url + (httpRequest.url.contains("?") ? "&" : "?") + query;
	}

	/** The params form-encoded (name=value&...). */
	protected String buildPostBody(HttpRequest httpRequest) throws Exception {
		StringBuilder body = new StringBuilder();
		if (httpRequest.params != null) {
			for (Map.Entry<String, Object> e : httpRequest.params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		}
		return body.toString();
	}
}
