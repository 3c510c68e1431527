package jhubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the push and chat server (stubs/server): the websocket that the app's
 * MessagingService keeps open to ServerUrls.getWebSocketUrl(), ws://cm.appstore.example:6080/...
 * (the JVM's hosts file stubs/server/hosts points that host at 127.0.0.1). It speaks the app's
 * SonMessage JSON: on open it asks AUTH, keeps the registration id the device answers with, and
 * gives the ack period (RACK). A pushed message waits in the device's queue and the device is told
 * CHECK; it then fetches (ws/gcm/fetch) and acknowledges (ws/gcm/ack) it. A chat room
 * (ws/gcm/enterChat, sendToChat, leaveChat, listChatMembers) sends each message, join and leave
 * as CHAT to every member's socket. StoreServer answers those HTTP paths from here.
 */
public class CloudServer extends WebSocketServer {

	public static final int PORT = 6080;
	private static final int NO_SERVICE = 190, NOT_MEMBER = 192;

	private final Map<String, WebSocket> devices = new ConcurrentHashMap<>();
	private final Map<String, List<JsonObject>> queues = new ConcurrentHashMap<>();
	private final Map<String, JsonObject> room = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong(5000);
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile boolean bound;

	public CloudServer() {
		super(new InetSocketAddress("127.0.0.1", PORT));
		setReuseAddr(true);
	}

	/** Queues a push message (the JSON the app reads as SonGcmData) for a device and tells it to fetch. */
	public void push(String regId, JsonObject data) {
		JsonObject message = new JsonObject();
		message.addProperty("id", ids.incrementAndGet());
		message.addProperty("type", "push");
		message.addProperty("message", data.toString());
		queues.computeIfAbsent(regId, k -> new CopyOnWriteArrayList<>()).add(message);
		check(regId);
	}

	/** Whether the device with this registration id has its socket open and has answered AUTH. */
	public boolean isConnected(String regId) {
		return regId != null && devices.containsKey(regId);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.send(message("AUTH").toString());
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		JsonObject message = JsonParser.parseString(text).getAsJsonObject();
		String type = str(message, "type");
		if ("AUTH".equals(type) && str(message, "RegId") != null) {
			String regId = str(message, "RegId");
			conn.setAttachment(regId);
			devices.put(regId, conn);
			JsonObject rack = message("RACK");
			rack.addProperty("ackPeriod", 60000);
			conn.send(rack.toString());
			for (JsonObject m : queues.getOrDefault(regId, new ArrayList<>()))
				m.remove("fetched");
			check(regId);
		} else if ("ACK".equals(type)) {
			conn.send(message("ACKB").toString());
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		String regId = conn.getAttachment();
		if (regId != null && devices.remove(regId, conn) && room.containsKey(regId))
			leave(regId);
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		System.err.println("cloud server: " + e);
		started.countDown(); // with no connection: the port could not be had
	}

	@Override
	public void onStart() {
		bound = true;
		started.countDown();
	}

	/** Starts the server and waits until it listens; false when the port is taken. */
	boolean startListening() throws InterruptedException {
		start();
		started.await(10, TimeUnit.SECONDS);
		return bound;
	}

	// ---- push: fetch, ack, registration update (HTTP, through StoreServer) ----

	synchronized JsonObject fetch(JsonObject req) {
		JsonArray list = new JsonArray();
		if (str(req, "regId") == null)
			return error(400);
		for (JsonObject m : queues.getOrDefault(str(req, "regId"), new ArrayList<>()))
			if (!m.has("fetched")) { // handed out once until acknowledged, or again after a reconnect
				m.addProperty("fetched", true);
				list.add(m);
			}
		JsonObject answer = new JsonObject();
		answer.add("messages", list);
		return answer;
	}

	JsonObject ack(JsonObject req) {
		List<JsonObject> queue = queues.get(str(req, "regId"));
		if (queue == null || !req.has("cmIds"))
			return error(404);
		for (JsonElement id : req.getAsJsonArray("cmIds"))
			queue.removeIf(m -> m.get("id").getAsLong() == id.getAsLong());
		return new JsonObject();
	}

	/** A device that has an id keeps it; one without must register again (185). */
	JsonObject update(JsonObject req) {
		if (str(req, "regId") == null)
			return error(185);
		JsonObject answer = new JsonObject();
		answer.addProperty("regId", str(req, "regId"));
		return answer;
	}

	// ---- chat ----

	JsonObject enterChat(JsonObject req, JsonObject account) {
		String regId = str(req, "regId");
		if (account == null)
			return error(403);
		if (!isConnected(regId))
			return error(NO_SERVICE);
		room.put(regId, account);
		JsonObject joined = message("CHAT");
		joined.addProperty("msgId", -1);
		joined.add("userName", account.get("userName"));
		broadcast(joined);
		return new JsonObject();
	}

	JsonObject leaveChat(JsonObject req) {
		String regId = str(req, "regId");
		if (regId == null || !room.containsKey(regId))
			return error(NOT_MEMBER);
		leave(regId);
		return new JsonObject();
	}

	JsonObject sendToChat(JsonObject req, JsonObject account) {
		JsonObject member = room.get(str(req, "regId") == null ? "" : str(req, "regId"));
		if (account == null)
			return error(403);
		if (member == null || !member.get("ticket").equals(account.get("ticket")))
			return error(NOT_MEMBER);
		if (str(req, "message") == null)
			return error(400);
		JsonObject chat = message("CHAT");
		chat.addProperty("msgId", ids.incrementAndGet());
		chat.add("userName", account.get("userName"));
		chat.add("uspId", account.get("profileId"));
		chat.addProperty("message", str(req, "message"));
		chat.addProperty("time", System.currentTimeMillis());
		broadcast(chat);
		JsonObject answer = new JsonObject();
		answer.add("id", chat.get("msgId"));
		return answer;
	}

	JsonObject members() {
		JsonArray list = new JsonArray();
		for (JsonObject account : room.values()) {
			JsonObject member = new JsonObject();
			for (String k : new String[] { "profileId", "userName", "firstName", "lastName" })
				if (account.has(k))
					member.add(k, account.get(k));
			list.add(member);
		}
		JsonObject answer = new JsonObject();
		answer.add("accounts", list);
		return answer;
	}

	private void leave(String regId) {
		JsonObject account = room.remove(regId);
		JsonObject left = message("CHAT");
		left.addProperty("msgId", -2);
		left.add("userName", account.get("userName"));
		broadcast(left);
	}

	private void broadcast(JsonObject chat) {
		for (String regId : room.keySet())
			send(regId, chat);
	}

	private void check(String regId) {
		List<JsonObject> queue = queues.get(regId);
		if (queue != null && queue.stream().anyMatch(m -> !m.has("fetched")))
			send(regId, message("CHECK"));
	}

	private void send(String regId, JsonObject message) {
		WebSocket conn = devices.get(regId);
		if (conn != null && conn.isOpen())
			conn.send(message.toString());
	}

	private static JsonObject message(String type) {
		JsonObject message = new JsonObject();
		message.addProperty("type", type);
		return message;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static JsonObject error(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", code);
		return o;
	}
}
