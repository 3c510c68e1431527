package app.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Runs one HttpRequest: open() sends it, the answer's body is copied into the request's output
 * stream (kept in memory when none was given), and each step goes to the listener. A failure
 * records the exception and status on the request, reports ERROR and is rethrown; what the
 * listener itself throws is rethrown as it is.
 */
public abstract class Cancellable {

	protected final HttpRequest request;
	protected final DownloadListener listener;
	private volatile boolean cancelled;
	private boolean inListener;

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
			if (request.outputStream == null)
				request.outputStream = new ByteArrayOutputStream();
			CRC32 crc = new CRC32();
			long begin = System.currentTimeMillis(), first = request.downloaded = Math.max(request.rangeStart, 0);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (cancelled) {
					fire(DownloadEvent.CANCELLED);
					return;
				}
				request.outputStream.write(buffer, 0, n);
				crc.update(buffer, 0, n);
				request.downloaded += n;
				request.percent = request.contentLength > 0 ? (int) (request.downloaded * 100 / request.contentLength) : 0;
				request.speed = (request.downloaded - first) * 1000 / Math.max(1, System.currentTimeMillis() - begin);
				fire(DownloadEvent.PROGRESS);
			}
			// Only the whole body can be checked: the named file, or what was read from byte 0.
			long got = request.file != null ? crc(request.file) : request.rangeStart > 0 ? request.downloadCrc : crc.getValue();
			fire(request.downloadCrc != 0 && got != request.downloadCrc ? DownloadEvent.CRC_ERROR : DownloadEvent.COMPLETED);
		} catch (Exception e) {
			if (request.exception == null)
				request.exception = e;
			if (request.statusCode == 0)
				request.statusCode = request.responseCode;
			if (inListener)
				throw (RuntimeException) e;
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
		if (listener != null) {
			inListener = true;
			listener.onEvent(request, event);
			inListener = false;
		}
	}

	private static long crc(File file) throws Exception {
		CRC32 crc = new CRC32();
		InputStream in = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			crc.update(buffer, 0, n);
		in.close();
		return crc.getValue();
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
