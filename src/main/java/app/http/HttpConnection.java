/*
 * Opens an HTTP GET or POST for an HttpRequest and returns the response body stream, writing
 * status, content length, headers and error text back onto that same request object. open picks
 * openGet or openPost by method. Each of those configures the connection, sends the request, runs
 * readResponseHeaders, then switches on the status code. The cookie manager and keep-alive flag
 * are static, so every instance and subclass in the process shares them. The connection field
 * keeps the last opened connection so disconnect can close it.
 */
package app.http;

import app.http.HttpRequest.HttpMethod;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnection extends Cancellable
{
	protected HttpURLConnection connection;

	/**
	 * initCookies installs this as the JVM-wide default CookieHandler. It stays null until then,
	 * so clearCookies needs initCookies to have run first.
	 */
	private static CookieManager cookies;
	/**
	 * Read each time a request is built; when true, a Keep-Alive Connection header is added.
	 */
	protected static boolean keepAlive;

	public HttpConnection(HttpRequest request, DownloadListener listener) {
		super(request, listener);
	}

	public static void setKeepAlive(boolean keepAlive) {
		HttpConnection.keepAlive = keepAlive;
		// The http.keepAlive system property controls whether the platform's URL connection layer
		// reuses sockets, so this changes pooling for every connection, not only those made by
		// this class.
		System.setProperty("http.keepAlive", String.valueOf(keepAlive));
	}

	public static void clearCookies() {
		cookies.getCookieStore().removeAll();
	}

	public static void initCookies() {
		HttpConnection.cookies = new CookieManager();
		CookieHandler.setDefault(HttpConnection.cookies);
	}

	@Override
	protected void onStart() {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void readResponseHeaders(HttpURLConnection connection) {
		// A non-numeric download-crc value makes Long.parseLong throw, which openGet and openPost
		// catch and rethrow as a RuntimeException.
		String value = connection.getHeaderField("download-crc");
		if (value != null && value.length() > 0) {
			request.downloadCrc = Long.parseLong(value);
		}

		// Keep the first value of each header, keyed by lower-case name.
		Map headers = new HashMap<String, String>();
		Map<String, List<String>> map = connection.getHeaderFields();
		for (String k : map.keySet()) {
			// getHeaderFields reports the status line under a null key, which is why null keys are
			// skipped.
			if (k != null)
				headers.put(k.toLowerCase(), map.get(k).get(0));
		}
		request.responseHeaders = headers;
	}

	@Override
	protected InputStream open(HttpRequest httpRequest) {
		if (HttpMethod.GET.equals(httpRequest.method))
			return openGet(httpRequest);

		return openPost(httpRequest);
	}

	protected InputStream openGet(HttpRequest httpRequest) {
		try {
			URL url = new URL(buildUrl(httpRequest));
			connection = (HttpURLConnection) url.openConnection();
			// A custom socket factory only applies to https URLs, and the cast would fail for
			// plain http, hence the protocol check.
			if ("https".equals(url.getProtocol()) && httpRequest.sslSocketFactory != null)
				((HttpsURLConnection) connection).setSSLSocketFactory(httpRequest.sslSocketFactory);

			connection.setConnectTimeout(httpRequest.timeout);
			connection.setReadTimeout(httpRequest.timeout);
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept-Encoding", "deflate");
			connection.setRequestProperty("Cache-Control", "no-cache");
			if (keepAlive)
				connection.setRequestProperty("Connection", "Keep-Alive");

			// -1 means no resume. Otherwise, for example, rangeStart 500 yields "Range:
			// bytes=500-", which asks for byte 500 to the end.
			if (httpRequest.rangeStart != -1) {
				connection.setRequestProperty("Range",
						String.format(Locale.US, "bytes=%d-",
								Long.valueOf(httpRequest.rangeStart)));
			}
			connection.connect();

			int statusCode = connection.getResponseCode();
			readResponseHeaders(connection);
			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				httpRequest.contentLength = connection.getContentLength();
				return connection.getInputStream();

			case HttpURLConnection.HTTP_PARTIAL:
				String range = connection.getHeaderField("Content-Range");
				// Takes the total after the slash, so "bytes 500-999/1000" gives 1000:
				// contentLength is the full resource size, not the remaining bytes.
				httpRequest.contentLength = Long.parseLong(range.substring(range
						.lastIndexOf("/") + 1));
				return connection.getInputStream();

			case HttpURLConnection.HTTP_SEE_OTHER:
				httpRequest.url = connection.getHeaderField("Location");
				// A 303 is followed by issuing a new GET to the Location header, reusing the same
				// request object.
				return openGet(httpRequest);

			default:
				// Other statuses leave the switch and fall through to the error-stream read below,
				// which ends with a null return.
				httpRequest.responseCode = statusCode;
				httpRequest.responseMessage = connection.getResponseMessage();
			}
		} catch (Exception e) {
			// Any failure, including one inside the recursive redirect call, is logged, recorded
			// on the request and rethrown carrying only the message.
			Log.e("URLDownloader", e.getMessage(), e);
			httpRequest.error = String.valueOf(e);
			httpRequest.exception = e;
			throw new RuntimeException(e.getMessage());
		}
		try
		{
			// Failures while reading the error body are ignored, so error keeps whatever it held
			// before.
			httpRequest.error = readStream(connection.getErrorStream());
		}
		catch (Exception e)
		{
		}
		return null;
	}

	@Override
	protected void disconnect() {
		try {
			if (connection != null)
				connection.disconnect();
		} catch (Exception ignore) {
		}
	}

	protected InputStream openPost(HttpRequest httpRequest) {
		try {
			URL url = new URL(httpRequest.url);
			connection = (HttpURLConnection) url.openConnection();
			if ("https".equals(url.getProtocol()) && httpRequest.sslSocketFactory != null)
				((HttpsURLConnection) connection).setSSLSocketFactory(httpRequest.sslSocketFactory);

			connection.setConnectTimeout(httpRequest.timeout);
			connection.setReadTimeout(httpRequest.timeout);
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "deflate");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setDoOutput(true);
			if (keepAlive)
				connection.setRequestProperty("Connection", "Keep-Alive");

			if (httpRequest.rangeStart != -1) {
				connection.setRequestProperty("Range",
						String.format(Locale.US, "bytes=%d-",
								Long.valueOf(httpRequest.rangeStart)));
			}
			// Uses the platform default charset. Writing the body implicitly connects, so every
			// request property must be set before this point.
			OutputStreamWriter osr = new OutputStreamWriter(connection.getOutputStream());
			osr.write(buildPostBody(httpRequest));
			osr.close();

			int statusCode = connection.getResponseCode();
			readResponseHeaders(connection);
			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				httpRequest.contentLength = connection.getContentLength();
				return connection.getInputStream();

			case HttpURLConnection.HTTP_PARTIAL:
				String range = connection.getHeaderField("Content-Range");
				httpRequest.contentLength = Long.parseLong(range.substring(range
						.lastIndexOf("/") + 1));
				return connection.getInputStream();

			case HttpURLConnection.HTTP_SEE_OTHER:
				httpRequest.url = connection.getHeaderField("Location");
				// A 303 after a POST is retried as a GET, and the body is not sent again.
				return openGet(httpRequest);

			default:
				httpRequest.responseCode = statusCode;
				try {
					httpRequest.error = readStream(connection.getErrorStream());
				} catch (Exception e) {
				}
				// Falls back to the status message when the server sent no error body.
				if((httpRequest.error == null) || (httpRequest.error.length() == 0))
				{
					httpRequest.error = connection.getResponseMessage();
				}
				return null;
			}
		} catch (Exception e) {
			Log.e("URLDownloader", e.getMessage(), e);
			httpRequest.error = String.valueOf(e);
			httpRequest.exception = e;
			throw new RuntimeException(e.getMessage());
		}
	}
}
