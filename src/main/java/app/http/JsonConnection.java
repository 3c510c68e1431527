/*
 * POSTs a JSON body and returns the response stream, decompressed when the server answers with
 * gzip. open rejects ranged and GET requests. openPost then sets the headers, writes the optional
 * prefix and the JSON from the "param" entry, and maps the status like the parent, except that
 * only 200 yields a stream.
 */
package app.http;

import app.http.HttpRequest.HttpMethod;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class JsonConnection extends HttpConnection {

	public JsonConnection(HttpRequest request, DownloadListener listener) {
		super(request, listener);
	}

	@Override
	protected void onStart() {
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
		// This is a local variable, so openPost does not assign the inherited connection field
		// that disconnect uses.
		HttpURLConnection connection = null;
		try {
			URL url = new URL(httpRequest.url);
			connection = (HttpURLConnection) url.openConnection();
			if ("https".equals(url.getProtocol()) && httpRequest.sslSocketFactory != null)
				((HttpsURLConnection) connection).setSSLSocketFactory(httpRequest.sslSocketFactory);

			connection.setConnectTimeout(httpRequest.timeout);
			connection.setReadTimeout(httpRequest.timeout);
			connection.setInstanceFollowRedirects(true);

			connection.setRequestMethod("POST");
			// Caller headers set in the loop below replace any of these defaults that share a
			// name, because setRequestProperty overwrites.
			connection.setRequestProperty("Accept-Encoding", httpRequest.gzip ? "gzip, deflate" : "deflate");
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

			connection.setDoInput(true);
			connection.setUseCaches(false);

			connection.setRequestProperty("Connection", keepAlive ? "Keep-Alive" : "close");
			connection.setRequestProperty("User-Agent", "ExampleClient/Mobile FW");
			if (httpRequest.headers != null) {
				for (String key : httpRequest.headers.keySet()) {
					connection.setRequestProperty(key, httpRequest.headers.get(key));
				}
			}

			if (httpRequest.params != null) {
				// Only the "param" entry is sent; if it is absent or params is null, no body is
				// written. A value that is not a JsonPart throws ClassCastException, which the
				// catch below handles.
				JsonPart param = (JsonPart) httpRequest.params.get("param");
				if (param != null) {
					connection.setDoOutput(true);
					OutputStreamWriter osr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
					if (param.getPrefix() != null) {
						osr.write(param.getPrefix());
					}
					osr.write(param.getJson());
					osr.close();
				}
			}

			int statusCode = connection.getResponseCode();
			readResponseHeaders(connection);
			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				httpRequest.contentLength = connection.getContentLength();
				connection.getHeaderFields();

				String encoding = connection.getContentEncoding();
				// Compares the header value exactly. When the response is not gzip, the request's
				// gzip flag is cleared so callers read the stream as plain.
				if ("gzip".equals(encoding)) {
					return new GZIPInputStream(connection.getInputStream());
				} else {
					httpRequest.gzip = false;
					return connection.getInputStream();
				}
			default:
				// Every non-200 code, redirects included, leaves the switch and ends with the
				// error body read below and a null return.
				httpRequest.responseCode = statusCode;
			}
		} catch (Exception e) {
			httpRequest.error = String.valueOf(e);
			// Wraps the whole exception, whereas the parent keeps only its message.
			throw new RuntimeException(e);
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
}
