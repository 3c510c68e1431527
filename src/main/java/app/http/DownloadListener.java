package app.http;

/**
 * Told of each step of a request run by a Cancellable.
 */
public interface DownloadListener {
	void onEvent(HttpRequest request, DownloadEvent event);
}
