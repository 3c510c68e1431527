package app.http;

import java.io.InputStream;

/**
 * A file sent as one part of a multipart request.
 */
public class AvatarUpload {
	public String fieldName;
	public String fileName;
	public String mimeType;
	public long length;
	public InputStream stream;
}
