/*
 * Serves DNS over UDP on a daemon thread: each query's first name gets its held TXT value, else a
 * no-such-name reply.
 */
package jhubserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the DNS server that names the store's hosts (stubs/server): answers TXT
 * questions (class IN) for the names it holds over UDP, and "no such name" for the rest.
 */
public class DnsResponder implements Closeable {

	private final DatagramSocket socket;
	private final Map<String, String> txt;

	public DnsResponder(String address, int port, Map<String, String> txt) throws Exception {
		this.txt = txt;
		socket = new DatagramSocket(new InetSocketAddress(address, port));
		Thread thread = new Thread(this::serve, "dns-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		byte[] buffer = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				byte[] reply = answer(buffer);
				socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (Exception e) {
				// a closed socket ends the loop; a bad packet is dropped
			}
		}
	}

	private byte[] answer(byte[] q) {
		StringBuilder name = new StringBuilder();
		int pos = 12;
		while (q[pos] != 0) {
			if (name.length() > 0)
				name.append('.');
			name.append(new String(q, pos + 1, q[pos], StandardCharsets.US_ASCII));
			pos += q[pos] + 1;
		}
		int type = (q[pos + 1] & 0xff) << 8 | (q[pos + 2] & 0xff);
		int questionEnd = pos + 5;
		// Unlike a standard DNS server, a held name asked for a type other than TXT also gets
		// no-such-name.
		String value = type == 16 ? txt.get(name.toString().toLowerCase()) : null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(q[0]);
		out.write(q[1]);
		out.write(0x81);
		out.write(value == null ? 0x83 : 0x80);
		int[] counts = { 1, value == null ? 0 : 1, 0, 0 };
		for (int c : counts) {
			out.write(c >> 8);
			out.write(c);
		}
		out.write(q, 12, questionEnd - 12);
		if (value != null) {
			byte[] text = value.getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream rdata = new ByteArrayOutputStream();
			for (int i = 0; i < text.length; i += 255) {
				int n = Math.min(255, text.length - i);
				rdata.write(n);
				rdata.write(text, i, n);
			}
			byte[] record = { (byte) 0xc0, 12, 0, 16, 0, 1, 0, 0, 0, 60,
					(byte) (rdata.size() >> 8), (byte) rdata.size() };
			out.write(record, 0, record.length);
			out.write(rdata.toByteArray(), 0, rdata.size());
		}
		return out.toByteArray();
	}

	@Override
	public void close() {
		socket.close();
	}
}
