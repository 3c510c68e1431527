package app.http;

/**
 * The steps a Cancellable reports: started, each chunk read, done, cancelled, or failed.
 */
public enum DownloadEvent {
	STARTED, PROGRESS, COMPLETED, CANCELLED, ERROR
}
