package jhubdevice;

import android.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's part (stubs/device): the media decoder behind android.media.MediaPlayer.
 * Robolectric's player plays only sources whose length was registered beforehand; a device reads it
 * from the source itself. This shadow reads each new source (a local file, or an http URL fetched
 * as a device streams it) and takes its length from the stream: the frames of an MP3, or the movie
 * header (mvhd) of an MP4. Anything else, or a source that cannot be read, is refused as a device's
 * decoder refuses it (the player reports an IOException).
 */
@Implements(MediaPlayer.class)
public class ShadowMediaPlayer extends org.robolectric.shadows.ShadowMediaPlayer {

	@Override
	public void setDataSource(DataSource dataSource) throws IOException {
		if (getMediaInfo(dataSource) == null) {
			String source = ReflectionHelpers.getField(dataSource, "dataSource");
			try {
				addMediaInfo(dataSource, new MediaInfo(duration(read(source)), 0));
			} catch (IOException e) {
				addException(dataSource, e);
			}
		}
		super.setDataSource(dataSource);
	}

	private static byte[] read(String source) throws IOException {
		InputStream in;
		if (source.startsWith("http://") || source.startsWith("https://")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
			if (connection.getResponseCode() != 200)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + source);
			in = connection.getInputStream();
		} else {
			in = new FileInputStream(source.startsWith("file://") ? source.substring(7) : source);
		}
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = stream.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}

	/** The length in milliseconds of an MP3 (its frames) or an MP4 (its movie header). */
	static int duration(byte[] data) throws IOException {
		if (data.length > 8 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p')
			return mp4Duration(ByteBuffer.wrap(data), 0, data.length);
		int at = 0;
		if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') // ID3v2 tag
			at = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
		double millis = 0;
		int frames = 0;
		while (at + 4 <= data.length && (data[at] & 0xff) == 0xff && (data[at + 1] & 0xe0) == 0xe0) {
			int version = (data[at + 1] >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
			int layer = (data[at + 1] >> 1) & 3; // 1: layer III
			int bitrateIndex = (data[at + 2] >> 4) & 15;
			int rateIndex = (data[at + 2] >> 2) & 3;
			if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
				break;
			int[] bitrates = version == 3 ? new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }
					: new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
			int rate = new int[] { 44100, 48000, 32000 }[rateIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
			int samples = version == 3 ? 1152 : 576;
			int length = samples / 8 * bitrates[bitrateIndex] * 1000 / rate + ((data[at + 2] >> 1) & 1);
			millis += samples * 1000.0 / rate;
			frames++;
			at += length;
		}
		if (frames == 0)
			throw new IOException("not a stream this decoder plays");
		return (int) millis;
	}

	private static int mp4Duration(ByteBuffer data, int from, int to) throws IOException {
		for (int at = from; at + 8 <= to;) {
			int size = data.getInt(at);
			String type = new String(new byte[] { data.get(at + 4), data.get(at + 5), data.get(at + 6), data.get(at + 7) },
					"ISO-8859-1");
			if (size < 8 || at + size > to)
				break;
			if (type.equals("moov"))
				return mp4Duration(data, at + 8, at + size);
			if (type.equals("mvhd")) {
				boolean wide = data.get(at + 8) == 1;
				int scale = data.getInt(at + (wide ? 28 : 20));
				long length = wide ? data.getLong(at + 32) : data.getInt(at + 24) & 0xffffffffL;
				return (int) (length * 1000 / scale);
			}
			at += size;
		}
		throw new IOException("an MP4 without a movie header");
	}
}
