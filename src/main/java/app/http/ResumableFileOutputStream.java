/*
 * An OutputStream that writes straight into a RandomAccessFile opened in "rws" mode, so each write
 * is stored synchronously along with its metadata.
 */
package app.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class ResumableFileOutputStream extends OutputStream {

	private RandomAccessFile file;

	/**
	 * A 25000-byte file holds 2 full blocks, so writing resumes at 20480 and overwrites the last
	 * 4520 bytes; the file is not truncated.
	 */
	public ResumableFileOutputStream(File file) throws IOException {
		this.file = new RandomAccessFile(file, "rws");
		// Continue writing after the last complete 10240-byte block.
		this.file.seek((file.length() / 10240) * 10240);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}

	@Override
	public void write(int b) throws IOException {
		file.write(b);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		file.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		file.write(buffer, offset, count);
	}

}
