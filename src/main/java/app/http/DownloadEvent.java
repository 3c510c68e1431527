package app.http;

/**
 * The steps a Cancellable reports: started, each chunk read, done, cancelled, failed, or a body
 * whose CRC32 differs from the answer's download-crc header.
 */
public enum DownloadEvent {
	STARTED, PROGRESS, COMPLETED, CANCELLED, ERROR, CRC_ERROR
}
