package jhubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Part of the store server's stand-in (stubs/server): makes the media files it serves, so that no
 * recording is kept. A track is an MP3 of silence (MPEG-2 layer III, 16 kHz mono, 8 kbit/s, each
 * frame 36 ms); a movie, clip or trailer is an MP4 whose movie header gives its length, with no
 * picture or sound.
 */
final class MediaFiles {

	private MediaFiles() {
	}

	/** An MP3 of silence of about the given length. */
	static byte[] mp3(int seconds) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int frame = 0; frame < seconds * 1000 / 36; frame++) {
			byte[] bytes = new byte[36]; // header, then side information and main data all zero: silence
			bytes[0] = (byte) 0xff;
			bytes[1] = (byte) 0xf3; // MPEG-2, layer III, no CRC
			bytes[2] = (byte) 0x18; // 8 kbit/s, 16000 Hz, no padding
			bytes[3] = (byte) 0xc0; // mono
			out.write(bytes, 0, bytes.length);
		}
		return out.toByteArray();
	}

	/** An MP4 (file type, movie header with the length, empty media data) of the given length. */
	static byte[] mp4(int seconds) {
		ByteBuffer mvhd = ByteBuffer.allocate(108);
		mvhd.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0);
		mvhd.putInt(1000).putInt(seconds * 1000); // time scale: milliseconds, and the duration
		mvhd.putInt(0x00010000).putShort((short) 0x0100); // rate 1.0, volume 1.0
		mvhd.position(mvhd.position() + 10);
		for (int m : new int[] { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 }) // unity matrix
			mvhd.putInt(m);
		mvhd.position(104);
		mvhd.putInt(2); // next track id
		ByteBuffer file = ByteBuffer.allocate(20 + 8 + 108 + 8);
		file.putInt(20).put("ftyp".getBytes()).put("isom".getBytes()).putInt(512).put("isom".getBytes());
		file.putInt(8 + 108).put("moov".getBytes()).put(mvhd.array());
		file.putInt(8).put("mdat".getBytes());
		return file.array();
	}
}
