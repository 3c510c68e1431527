/*
 * Sends one DNS question per resolve call over a single UDP socket. That socket is opened in the
 * constructor and shared until close. Servers are tried in turn until a reply with the question's
 * id arrives or the tries run out. The reply's answer section is then added to the Query: type 16
 * records as joined text, all others as raw bytes.
 */
package app.dns;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Random;

/**
 * A small DNS client over UDP (RFC 1035): asks the given servers in turn, port 53, and reads
 * the answer records of the reply (TXT records as text).
 */
public class Resolver implements Closeable {

	private final String[] servers;
	private final int tries;
	private final DatagramSocket socket;
	private final Random random = new Random();

	public Resolver(String[] servers, int timeout, int tries) throws IOException {
		this.servers = servers;
		// Even a tries value of zero or below gives one attempt.
		this.tries = Math.max(1, tries);
		this.socket = new DatagramSocket();
		// The timeout is in milliseconds and bounds each receive. A miss throws
		// SocketTimeoutException, which only ends that attempt.
		this.socket.setSoTimeout(timeout);
	}

	/** Asks for the records of the given class and type; recursion sets the RD flag. */
	public Query resolve(Query query, int qclass, int qtype, boolean recursion, boolean unused)
			throws IOException {
		int id = random.nextInt(0x10000);
		byte[] packet = buildQuestion(id, query.name, qclass, qtype, recursion);
		// This exception is thrown when every attempt got a reply with the wrong id and none
		// threw.
		IOException last = new SocketTimeoutException("no DNS server answered");
		for (int i = 0; i < tries; i++) {
			// With two servers and three tries, the order is server 0, 1, 0.
			String server = servers[i % servers.length];
			try {
				socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(server), 53));
				byte[] buffer = new byte[4096];
				DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
				socket.receive(reply);
				// A reply with another id uses up this try, and the next try sends the question
				// again.
				if (((buffer[0] & 0xff) << 8 | (buffer[1] & 0xff)) != id)
					continue;
				readAnswers(buffer, query);
				return query;
			} catch (IOException e) {
				last = e;
			}
		}
		throw last;
	}

	private static byte[] buildQuestion(int id, String name, int qclass, int qtype, boolean recursion) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is six 16-bit words: the id, the flags (0x0100 sets RD), one question, and
		// zero answer, authority and additional records.
		int[] header = { id, recursion ? 0x0100 : 0, 1, 0, 0, 0 };
		for (int h : header) {
			out.write(h >> 8);
			out.write(h);
		}
		// Each label is written as a length byte followed by its ASCII bytes, so "a.bc" gives 1
		// 'a' 2 'b' 'c', ended by the zero byte below.
		for (String label : name.split("\\.")) {
			byte[] b = label.getBytes(Charset.forName("US-ASCII"));
			out.write(b.length);
			out.write(b, 0, b.length);
		}
		out.write(0);
		out.write(qtype >> 8);
		out.write(qtype);
		out.write(qclass >> 8);
		out.write(qclass);
		return out.toByteArray();
	}

	private static void readAnswers(byte[] m, Query query) {
		int qd = u16(m, 4), an = u16(m, 6);
		int pos = 12;
		for (int i = 0; i < qd; i++)
			pos = skipName(m, pos) + 4;
		for (int i = 0; i < an; i++) {
			pos = skipName(m, pos);
			int type = u16(m, pos);
			// After the name come type(2), class(2), TTL(4) and data length(2); the length sits at
			// offset 8 and the data starts at offset 10.
			int length = u16(m, pos + 8);
			pos += 10;
			Object data;
			if (type == 16) {
				StringBuilder text = new StringBuilder();
				// TXT data is a run of length-prefixed strings, appended with nothing between
				// them.
				for (int p = pos; p < pos + length; p += 1 + (m[p] & 0xff))
					text.append(new String(m, p + 1, m[p] & 0xff, Charset.forName("UTF-8")));
				data = text.toString();
			} else {
				byte[] raw = new byte[length];
				System.arraycopy(m, pos, raw, 0, length);
				data = raw;
			}
			query.answers.add(new Query.Answer(type, data));
			pos += length;
		}
	}

	private static int skipName(byte[] m, int pos) {
		while (true) {
			int len = m[pos] & 0xff;
			if (len == 0)
				return pos + 1;
			// A byte whose top two bits are set starts a two-byte compression pointer, which ends
			// the name in place.
			if ((len & 0xc0) == 0xc0)
				return pos + 2;
			pos += len + 1;
		}
	}

	private static int u16(byte[] m, int pos) {
		return (m[pos] & 0xff) << 8 | (m[pos + 1] & 0xff);
	}

	@Override
	public void close() {
		socket.close();
	}
}
