package jhubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Stand-in for the store server (stubs/server). A small HTTP server on 127.0.0.1 that speaks the
 * app's wire format (POST ws/... with a JSON body or a multipart body holding a JSON part; headers
 * ticket, stan and sign, checked with the device key's public half) and answers from its own
 * catalogue file (catalog.json): lists, search, details, categories, comments and follows kept in
 * memory, profile headers, producers, accounts' profile, own uploads, wallets and permissions, payment methods,
 * versions and coupons, download tickets and the files behind them (a full APK as an Android
 * package, a game's expansion file (OBB), anything else as a byte stream), plain one-colour
 * images for covers and icons, the live
 * channels' DASH manifests and streams (live/NAME.mpd, also on 127.0.0.1:6081). Every
 * answer is signed (SHA256withRSA over stan + body) with a key made at start, whose public half
 * DnsResponder publishes. Payment answers unpaid; only markPaid (a test's own call)
 * makes an item paid.
 *
 * Run: java ... jhubserver.StoreServer PORT [DNS_ADDRESS] (see README).
 */
public class StoreServer {

	/** The app's "not paid" (BaseDownloadService): no key or ticket for an item the account has not bought. */
	private static final int NOT_PAID = 125;
	private static final int PAYMENT_REFUSED = 402;

	private final HttpServer http;
	private final KeyPair keys;
	private final PublicKey deviceKey;
	private final JsonObject data;
	private final Map<Long, JsonObject> items = new LinkedHashMap<>();
	private final List<JsonObject> comments = new CopyOnWriteArrayList<>();
	private final List<JsonObject> follows = new CopyOnWriteArrayList<>();
	private final Map<String, Long> tickets = new ConcurrentHashMap<>();
	private final Set<String> apkTickets = ConcurrentHashMap.newKeySet();
	private final Set<String> obbTickets = ConcurrentHashMap.newKeySet();
	private final Set<Long> paid = ConcurrentHashMap.newKeySet();
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<Long, Long> factors = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong(1000);
	private final BookMaker books;

	public StoreServer(int port, File catalogue) throws Exception {
		data = JsonParser.parseString(new String(Files.readAllBytes(catalogue.toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : data.getAsJsonArray("items"))
			items.put(e.getAsJsonObject().get("uuid").getAsLong(), e.getAsJsonObject());
		items.values().stream().filter(i -> i.has("packageName")).forEach(StoreServer::file); // the apps' packages, made once
		for (JsonElement e : data.has("comments") ? data.getAsJsonArray("comments") : new JsonArray()) {
			JsonObject c = e.getAsJsonObject().deepCopy();
			for (String votes : new String[] { "ups", "downs" })
				if (!c.has(votes))
					c.addProperty(votes, 0);
			comments.add(c);
		}
		deviceKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
				Base64.getDecoder().decode(data.get("deviceKey").getAsString())));
		books = new BookMaker(catalogue.getAbsoluteFile().getParentFile());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** The base URL the app is to use as host and resource host. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** The public half of the response-signing key, X.509 in Base64. */
	public String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	/** Answers the DNS TXT questions for the host, resource host and key on address:53. */
	public DnsResponder startDns(String address) throws Exception {
		Map<String, String> txt = new LinkedHashMap<>();
		txt.put("api.appstore.example", url());
		txt.put("res.appstore.example", url());
		txt.put("key.appstore.example", publicKey());
		return new DnsResponder(address, 53, txt);
	}

	/** For a test's own use only: the item counts as bought from now on. */
	public void markPaid(long uuid) {
		paid.add(uuid);
		if (items.containsKey(uuid) && items.get(uuid).has("contents")) // a basket: the items it holds too
			for (JsonElement e : items.get(uuid).getAsJsonArray("contents"))
				paid.add(e.getAsLong());
	}

	/** For a test's own use only: a new version of the app is published (its package is made anew). */
	public void publish(long uuid, long versionCode, String versionName) {
		items.get(uuid).addProperty("versionCode", versionCode);
		items.get(uuid).addProperty("versionName", versionName);
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		StoreServer server = new StoreServer(Integer.parseInt(args[0]), new File("stubs/server/catalog.json"));
		server.startDns(args.length > 1 ? args[1] : "127.0.0.1");
		server.startLive();
		System.out.println("store server on " + server.url() + " and http://127.0.0.1:6081/, DNS TXT on port 53");
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			if ("GET".equals(ex.getRequestMethod())) {
				if (path.startsWith("ws/dl/content/"))
					download(ex, ticketIn(path));
				// -- browse GET paths --
				else if (path.startsWith("s/"))
					shortLink(ex, path.substring(2));
				else if (path.startsWith("post/"))
					send(ex, 200, postPage(path.substring(5)), "text/html;charset=UTF-8");
				//
				// -- account GET paths --
				//
				// -- social GET paths --
				else if (path.startsWith("ws/resource/avatar/") && avatars.containsKey(path.substring(19)))
					send(ex, 200, avatars.get(path.substring(19)), "image/jpeg");
				else if (path.startsWith("ws/movie/covers/show/"))
					image(ex, path);
				//
				// -- device GET paths --
				//
				// -- books GET paths --
				//
				// -- media GET paths --
				else if (path.startsWith("live/"))
					live(ex, path.substring(5));
				else if (path.startsWith("ws/resource/trailer/"))
					trailer(ex, path);
				else if (path.startsWith("ws/resource/"))
					image(ex, path);
				else
					send(ex, 404, new byte[0], null);
				return;
			}
			if ("ws/ipg/pay".equals(path)) { // the bank gateway's form post (BuyBankWebActivity)
				bankPage(ex);
				return;
			}
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String json = type != null && type.startsWith("multipart/") ? jsonPart(body, type)
					: new String(body, StandardCharsets.UTF_8);
			upload.set(type != null && type.startsWith("multipart/") ? filePart(body, type) : null);
			String ticket = ex.getRequestHeaders().getFirst("ticket");
			String stan = ex.getRequestHeaders().getFirst("stan");
			if (!verify(json, ticket, stan, ex.getRequestHeaders().getFirst("sign"))) {
				send(ex, 403, new byte[0], null);
				return;
			}
			JsonObject request = json == null || json.isEmpty() ? new JsonObject()
					: JsonParser.parseString(json).getAsJsonObject();
			byte[] out;
			if ("ws/account/msisdn".equals(path)) {
				// The mobile number is known only on an operator's network: here the answer is empty.
				out = new byte[0];
			} else {
				JsonObject answer = answer(path, request, account(ticket));
				if (answer == null) {
					send(ex, 404, new byte[0], null);
					return;
				}
				if (!answer.has("errorCode"))
					answer.addProperty("errorCode", 0);
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(stan.getBytes(StandardCharsets.UTF_8));
			signature.update(out);
			ex.getResponseHeaders().add("sign", Base64.getEncoder().encodeToString(signature.sign()));
			send(ex, 200, out, "application/json;charset=UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0], null);
		}
	}

	private JsonObject answer(String path, JsonObject req, JsonObject account) {
		if (path.startsWith("ws/category/"))
			return categories(path.substring("ws/category/".length()));
		if (path.startsWith("ws/download/") && !path.endsWith("/drm"))
			return downloadTicket(req, path);
		if (path.startsWith("ws/factor/payBy"))
			return error(PAYMENT_REFUSED, "Unpaid: no payment was made.");
		switch (path) {
		case "ws/start":
			return startPage(req);
		case "ws/list":
			return list(req);
		case "ws/search/text":
		case "ws/search/title":
			return search(req);
		case "ws/search/package":
			return byPackage(str(req, "searchStr"));
		case "ws/content/query":
			return byIds(req);
		case "ws/content/fetch":
		case "ws/content/compatible":
		case "ws/content/buyInfo":
			return details(req);
		case "ws/comment/list":
			return commentList(req);
		case "ws/comment/submit":
			return submitComment(req, account);
		case "ws/comment/thumb":
			return thumb(req);
		case "ws/comment/complaint":
			return complaint(req);
		case "ws/social/follow":
			return follow(req, account);
		case "ws/social/unFollow":
		case "ws/social/breakFollow":
			return unfollow(req, account);
		case "ws/social/followings":
			return followList(req, account, "flwrProfileId");
		case "ws/social/followers":
			return followList(req, account, "flngProfileId");
		case "ws/factor/make":
			return factor(req);
		case "ws/factor/paymentMethods":
			return paymentMethods(req, account);
		case "ws/redeem/fetch":
			return redeem(req);
		case "ws/account/query":
			return signInfo(account);
		case "ws/account/device":
		case "ws/account/signOut": // the stand-in keeps no session to end: an account's ticket stays its own
			return account == null ? error(403) : new JsonObject();
		case "ws/account/permissions":
			return permissions(req, account);
		case "ws/content/versions":
			return versions(req);
		case "ws/social/header":
			return header(req, account);
		case "ws/producer/collections":
			return producer(req);
		case "ws/producer/list":
			return producers(req);
		case "ws/movie/list":
			return ownList(req, account);
		case "ws/inApp2/purchases":
			return purchases(req, account);
		case "ws/campaign/query":
			return campaign(req);
		case "ws/gcm/register":
			return register(req);
		case "ws/content/update":
			return updates(req);
		// -- browse paths --
		case "ws/content/queryType":
			return queryType(req);
		case "ws/producer/products":
			return collection(req);
		//
		// -- account paths --
		case "ws/account/reqOTP":
			return requestCode(req);
		case "ws/account/sign":
			return sign(req);
		case "ws/redeem/list":
			return redeemList(req);
		case "ws/coupon/query":
			return couponCode(req, account);
		case "ws/coupon/consume":
			return consumeCoupon(req, account);
		case "ws/factor/ipgParams":
			return ipgParams(req, account);
		case "ws/inApp2/skuDetails":
			return skuDetails(req);
		case "ws/inApp2/query":
			return inAppQuery(req);
		case "ws/inApp2/consumePurchase":
			return consumePurchase(req, account);
		case "ws/mtn/register":
			return registerMtn(req, account);
		case "ws/mtn/verify":
			return verifyMtn(req, account);
		case "ws/bought/query":
			return itemList(select(i -> i.get("uuid").equals(req.get("uuid")) && paid.contains(i.get("uuid").getAsLong()), null), req);
		//
		// -- social paths --
		case "ws/account/update":
			return updateAccount(req, account);
		case "ws/account/changeUserName":
			return changeUserName(req, account);
		case "ws/account/notify/config/get":
			return notifyConfigs(req, account);
		case "ws/account/notify/config/set":
			return saveNotifyConfigs(req, account);
		case "ws/account/updatePrivacy":
			return updatePrivacy(req, account);
		case "ws/account/upgrade":
			return upgrade(req, account);
		case "ws/account/uploadAvatar":
			return uploadAvatar(account);
		case "ws/bought":
			return bought(req, account);
		case "ws/bought/payments":
			return payments(req, account);
		case "ws/request/requestsOf":
			return requestsOf(req, account);
		case "ws/wiki/wikiOf":
			return wikiOf(req, account);
		case "ws/comment/commentsOf":
			return commentsOf(req, account);
		case "ws/social/main":
			return wall(req, account);
		case "ws/account/search":
			return accounts(req, account, a -> str(a, "userName").contains(str(req, "useName") == null ? "" : str(req, "useName")));
		case "ws/account/fetch": // the profile that a shared link names by its user name
			for (JsonElement e : data.getAsJsonArray("accounts"))
				if (str(e.getAsJsonObject(), "userName").equals(str(req, "useName"))) {
					JsonObject ask = new JsonObject();
					ask.add("flwgProfileId", e.getAsJsonObject().get("profileId"));
					return header(ask, account);
				}
			return error(404);
		case "ws/account/searchByNumber":
			return accounts(req, account, a -> req.has("numbers") && req.getAsJsonArray("numbers").contains(a.get("cellPhoneNo")));
		case "ws/account/list":
			return accounts(req, account, a -> true);
		case "ws/review/list":
			return reviewList(req);
		case "ws/review/last":
			return lastReview(req, account);
		case "ws/review/submit":
			return submitReview(req, account);
		case "ws/pcomment/list":
			return publisherMessages(req, account);
		case "ws/pcomment/store":
			return storePublisherMessage(req, account);
		case "ws/collection/list":
			return collections(req, account);
		case "ws/collection/save":
			return saveCollection(req, account);
		case "ws/tmp/upload":
			return tmpUpload(account);
		case "ws/movie/check/video":
			return checkVideo(req, account);
		case "ws/movie/saveMeta":
			return saveClip(req, account);
		case "ws/movie/save":
			return saveClipVideo(req, account);
		case "ws/movie/delete":
			return deleteClip(req, account);
		//
		// -- device paths --
		case "ws/gcm/fetch":
			return cloud == null ? error(190) : cloud.fetch(req);
		case "ws/gcm/ack":
			return cloud == null ? error(190) : cloud.ack(req);
		case "ws/gcm/update":
			return cloud == null ? error(190) : cloud.update(req);
		case "ws/gcm/enterChat":
			return cloud == null ? error(190) : cloud.enterChat(req, account);
		case "ws/gcm/leaveChat":
			return cloud == null ? error(190) : cloud.leaveChat(req);
		case "ws/gcm/sendToChat":
			return cloud == null ? error(190) : cloud.sendToChat(req, account);
		case "ws/gcm/listChatMembers":
			return cloud == null ? error(190) : cloud.members();
		case "ws/content/change":
			return packageChange(req);
		//
		// -- books paths --
		case "ws/download/book/drm":
			return drmKey(req, account);
		//
		// -- media paths --
		default:
			return null;
		}
	}

	// ---- browse answers ----

	/** The items of a producer's collection (the producers' items in that category), a page of them. */
	private JsonObject collection(JsonObject req) {
		JsonElement id = req.get("collectionId");
		JsonObject answer = new JsonObject();
		answer.add("sonList", itemList(select(i -> i.has("producerId") && i.get("catId").equals(id), "new"), req));
		return answer;
	}

	/** The item of the asked uuid, as a list row (its type tells which detail page opens). */
	private JsonObject queryType(JsonObject req) {
		JsonObject item = items.get(req.has("uuid") && !req.get("uuid").isJsonNull() ? req.get("uuid").getAsLong() : -1);
		return item == null ? error(404) : sonItem(item);
	}

	/** A short link s/CODE (the uuid in base 36) redirects to the item's link in the app's scheme. */
	private void shortLink(HttpExchange ex, String code) {
		Long uuid = code.matches("[0-9a-z]+") ? Long.valueOf(code, 36) : null;
		if (uuid == null || !items.containsKey(uuid)) {
			send(ex, 404, new byte[0], null);
			return;
		}
		ex.getResponseHeaders().add("Location", "jhub://jhub?uuid=" + uuid);
		send(ex, 302, new byte[0], null);
	}

	/** A post's web page: its title and text. */
	private byte[] postPage(String uuid) {
		JsonObject item = uuid.matches("\\d+") ? items.get(Long.valueOf(uuid)) : null;
		String html = item == null ? "<html><body>Not found</body></html>"
				: "<html><body><h1>" + item.get("title").getAsString() + "</h1><p>" + item.get("description").getAsString() + "</p></body></html>";
		return html.getBytes(StandardCharsets.UTF_8);
	}

	/** The average of the ranked comments of an item (ranks 1..10) and their count per rank. */
	private JsonObject reviewSummary(long uuid) {
		JsonArray groups = new JsonArray();
		int[] counts = new int[11];
		int count = 0, sum = 0;
		for (JsonObject c : comments)
			if (c.get("uuid").getAsLong() == uuid && c.get("rank").getAsInt() > 0) {
				counts[Math.min(10, c.get("rank").getAsInt())]++;
				count++;
				sum += Math.min(10, c.get("rank").getAsInt());
			}
		if (count == 0)
			return null;
		for (int n : counts)
			groups.add(n);
		JsonObject summary = new JsonObject();
		summary.add("groups", groups);
		summary.addProperty("rateCount", count);
		summary.addProperty("frate", (float) sum / count);
		return summary;
	}

	// ---- account answers ----

	/** The code texted to a number by ws/account/reqOTP (what the phone would receive), or null. */
	public String textedCode(String phone) {
		return codes.get(phone);
	}

	/** Keeps a new one-time code for the number; no SMS reaches this machine, so it is printed. */
	private JsonObject requestCode(JsonObject req) {
		String phone = str(req, "cellPhoneNo");
		if (phone == null || !phone.matches("0\\d{10}"))
			return error(400);
		String code = String.valueOf(10000 + new java.util.Random().nextInt(90000));
		codes.put(phone, code);
		System.out.println("store server: SMS to " + phone + ": " + code);
		return new JsonObject();
	}

	/**
	 * Signs in with the number's code: the number's one account, or the named one; a number with
	 * several accounts gets their names; a name for a number with none signs up (169 asks for one).
	 */
	private JsonObject sign(JsonObject req) {
		String phone = str(req, "cellPhoneNo"), name = str(req, "userName");
		if (phone == null || codes.get(phone) == null || !codes.get(phone).equals(str(req, "password")))
			return error(401, "The code is wrong.");
		List<JsonObject> own = new ArrayList<>();
		JsonObject named = null;
		for (JsonElement e : data.getAsJsonArray("accounts")) {
			JsonObject a = e.getAsJsonObject();
			if (phone.equals(str(a, "cellPhoneNo")))
				own.add(a);
			if (a.get("userName").getAsString().equalsIgnoreCase(name)) // the app takes names that differ in case for one
				named = a;
		}
		if (name == null && own.isEmpty())
			return error(169);
		if (name == null && own.size() > 1) {
			JsonArray names = new JsonArray();
			own.forEach(a -> names.add(a.get("userName")));
			JsonObject answer = new JsonObject();
			answer.add("userNames", names);
			return answer;
		}
		JsonObject account = name == null ? own.get(0) : named;
		if (account != null && !own.contains(account))
			return error(409, "The user name is taken.");
		if (account == null) {
			if (!own.isEmpty())
				return error(404);
			account = JsonParser.parseString("{\"type\": \"Real\", \"changeable\": true, \"levelComment\": 0, \"levelWiki\": 0, \"levelBought\": 0,"
					+ " \"levelRequests\": 0, \"levelFollowing\": 0, \"dericCredit\": 0, \"wallets\": [{\"typeId\": 1, \"name\": \"Hub\", \"credit\": 0}], \"permissions\": []}").getAsJsonObject();
			account.addProperty("profileId", ids.incrementAndGet());
			account.addProperty("userName", name);
			account.addProperty("ticket", "ticket-" + name);
			account.addProperty("cellPhoneNo", phone);
			if (str(req, "email") != null)
				account.addProperty("email", str(req, "email"));
			data.getAsJsonArray("accounts").add(account);
		}
		codes.remove(phone);
		return signInfo(account);
	}

	/** Texts a code to the operator number (as reqOTP does) that the account's MTN payments are to go to; it is not verified yet. */
	private JsonObject registerMtn(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		req.add("cellPhoneNo", req.get("mtnNum"));
		account.add("mtnNum", req.get("mtnNum"));
		account.addProperty("mtnVerify", false);
		return requestCode(req);
	}

	/** The code texted to the account's operator number verifies that number (mtnVerify); a wrong one is refused. */
	private JsonObject verifyMtn(JsonObject req, JsonObject account) {
		String number = account == null ? null : str(account, "mtnNum");
		if (number == null || codes.get(number) == null || !codes.get(number).equals(str(req, "mtnCode")))
			return error(401, "The code is wrong.");
		codes.remove(number);
		account.addProperty("mtnVerify", true);
		return signInfo(account);
	}

	/** The coupons on sale (credit to buy), for one wallet type or all. */
	private JsonObject redeemList(JsonObject req) {
		JsonArray list = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("coupons"))
			if (str(req, "walletTypeId") == null || e.getAsJsonObject().getAsJsonObject("wallet").get("typeId")
					.getAsLong() == req.get("walletTypeId").getAsLong())
				list.add(redeem(e.getAsJsonObject()));
		JsonObject answer = new JsonObject();
		answer.add("sonRedeems", list);
		return answer;
	}

	/** A gift code's value and wallet: 150 for an unknown code, 151 for one already used. */
	private JsonObject couponCode(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		JsonObject code = giftCode(str(req, "number"));
		if (code == null)
			return error(150);
		JsonObject answer = code.deepCopy();
		answer.remove("number");
		answer.remove("used");
		answer.addProperty("errorCode", code.has("used") ? 151 : 0);
		return answer;
	}

	/** Adds a gift code's value to the account's wallet of its type, once. */
	private JsonObject consumeCoupon(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		JsonObject code = giftCode(str(req, "number"));
		if (code == null || code.has("used"))
			return error(code == null ? 150 : 151);
		code.addProperty("used", account.get("userName").getAsString());
		JsonObject wallet = null;
		for (JsonElement w : account.getAsJsonArray("wallets"))
			if (w.getAsJsonObject().get("typeId").equals(code.getAsJsonObject("wallet").get("typeId")))
				wallet = w.getAsJsonObject();
		if (wallet == null) {
			wallet = code.getAsJsonObject("wallet").deepCopy();
			wallet.addProperty("credit", 0);
			account.getAsJsonArray("wallets").add(wallet);
		}
		wallet.addProperty("credit", wallet.get("credit").getAsLong() + code.get("value").getAsLong());
		return new JsonObject();
	}

	/** The bank gateway's form fields for a factor; the gateway is this server, which takes no payment. */
	private JsonObject ipgParams(JsonObject req, JsonObject account) {
		Long article = req.has("paymentId") ? factors.get(req.get("paymentId").getAsLong()) : null;
		if (account == null || article == null)
			return error(account == null ? 403 : 404);
		JsonObject item = items.containsKey(article) ? items.get(article) : coupon(article) != null ? coupon(article) : sku(article);
		JsonObject answer = new JsonObject();
		answer.addProperty("gatewayUrl", url() + "ws/ipg/pay");
		answer.addProperty("merchantId", "standin");
		answer.add("amount", item.get("cost"));
		answer.addProperty("returnUrl", "parshub://return");
		return answer;
	}

	/** The asked in-app products of the calling package, as the JSON lines the billing API gives. */
	private JsonObject skuDetails(JsonObject req) {
		List<String> wanted = new ArrayList<>();
		try {
			for (JsonElement e : JsonParser.parseString(str(req, "skuList")).getAsJsonArray())
				wanted.add(e.getAsString());
		} catch (Exception e) {
			return error(255);
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("skus")) {
			JsonObject s = e.getAsJsonObject();
			if (s.get("packageName").getAsString().equals(str(req, "packageName")) && wanted.contains(str(s, "productId"))) {
				JsonObject d = new JsonObject();
				for (String k : new String[] { "productId", "type", "title", "description" })
					d.add(k, s.get(k));
				d.addProperty("price", s.get("cost").getAsLong() + " Rial");
				list.add(d.toString());
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("skus", list);
		return answer;
	}

	/** The in-app product as content to buy; once paid (markPaid) its purchase data and signature. */
	private JsonObject inAppQuery(JsonObject req) {
		JsonObject s = null;
		for (JsonElement e : data.getAsJsonArray("skus"))
			if (e.getAsJsonObject().get("productId").getAsString().equals(str(req, "sku"))
					&& e.getAsJsonObject().get("packageName").getAsString().equals(str(req, "packageName")))
				s = e.getAsJsonObject();
		return s == null ? error(254) : skuContent(s);
	}

	private JsonObject skuContent(JsonObject s) {
		long uuid = s.get("uuid").getAsLong();
		JsonObject content = new JsonObject();
		content.addProperty("uuid", uuid);
		content.addProperty("articleId", uuid);
		for (String k : new String[] { "title", "description", "cost", "type" })
			content.add(k, s.get(k));
		content.addProperty("paid", paid.contains(uuid));
		if (paid.contains(uuid)) {
			content.addProperty("shortDesc", purchase(s));
			content.addProperty("author", signed(purchase(s)));
		}
		return content;
	}

	/** Consumes a paid in-app product of the caller's: it counts as unpaid again (258: not owned). */
	private JsonObject consumePurchase(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		for (JsonElement e : data.getAsJsonArray("skus")) {
			long uuid = e.getAsJsonObject().get("uuid").getAsLong();
			if (("token-" + uuid).equals(str(req, "purchaseToken")) && paid.contains(uuid)
					&& e.getAsJsonObject().get("packageName").getAsString().equals(str(req, "packageName"))) {
				paid.remove(uuid);
				return new JsonObject();
			}
		}
		return error(258);
	}

	private String purchase(JsonObject s) {
		JsonObject p = new JsonObject();
		p.addProperty("orderId", "order-" + s.get("uuid").getAsLong());
		p.add("packageName", s.get("packageName"));
		p.add("productId", s.get("productId"));
		p.addProperty("purchaseState", 0);
		p.addProperty("purchaseToken", "token-" + s.get("uuid").getAsLong());
		return p.toString();
	}

	private String signed(String text) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The bank's page: no bank is here, so nothing is paid; its link returns to the app. */
	private void bankPage(HttpExchange ex) throws Exception {
		String form = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		send(ex, 200, ("<html><body><p>Stand-in bank: no payment is made here (" + form.replaceAll("[<>&]", "")
				+ "). The order stays unpaid.</p><a href=\"parshub://return\">Back to the store</a></body></html>")
				.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
	}

	private JsonObject giftCode(String number) {
		for (JsonElement e : data.getAsJsonArray("couponCodes"))
			if (e.getAsJsonObject().get("number").getAsString().equalsIgnoreCase(number == null ? "" : number.trim()))
				return e.getAsJsonObject();
		return null;
	}

	private JsonObject sku(long uuid) {
		for (JsonElement e : data.getAsJsonArray("skus"))
			if (e.getAsJsonObject().get("uuid").getAsLong() == uuid)
				return e.getAsJsonObject();
		return null;
	}

	private static JsonObject error(int code, String detail) {
		JsonObject o = error(code);
		o.addProperty("errorDetail", detail);
		return o;
	}

	// ---- social answers ----

	private final ThreadLocal<byte[]> upload = new ThreadLocal<>();
	private final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	private final List<JsonObject> reviews = new CopyOnWriteArrayList<>();
	private final List<JsonObject> publisherMessages = new CopyOnWriteArrayList<>();

	/** The profile the request names (flwgProfileId), or else the asker's own. */
	private static Long profileOf(JsonObject req, JsonObject account) {
		return req.has("flwgProfileId") && !req.get("flwgProfileId").isJsonNull() ? Long.valueOf(req.get("flwgProfileId").getAsLong())
				: account != null ? Long.valueOf(account.get("profileId").getAsLong()) : null;
	}

	private JsonObject updateAccount(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		if (str(req, "userName") == null || str(req, "userName").trim().isEmpty())
			return error(400);
		for (String k : new String[] { "userName", "firstName", "lastName", "email", "cellPhoneNo", "sex", "education", "introduction" })
			if (req.has(k))
				account.add(k, req.get(k));
		if (str(req, "birthDate") != null) // sent as "yyyy/MM/dd HH:mm:ss", answered in milliseconds
			account.addProperty("birthDate", java.time.LocalDate.parse(str(req, "birthDate").substring(0, 10),
					java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd")).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli());
		return new JsonObject();
	}

	/**
	 * A new user name, once (the account is then no longer changeable), in the account and in its
	 * follows, comments, reviews and messages to publishers; a taken one (in any case) is refused as at sign-up.
	 */
	private JsonObject changeUserName(JsonObject req, JsonObject account) {
		if (account == null || !account.get("changeable").getAsBoolean())
			return error(403);
		if (str(req, "userName") == null)
			return error(400);
		for (JsonElement e : data.getAsJsonArray("accounts"))
			if (str(e.getAsJsonObject(), "userName").equalsIgnoreCase(str(req, "userName")))
				return error(409, "The user name is taken.");
		account.add("userName", req.get("userName"));
		account.addProperty("changeable", false);
		long me = account.get("profileId").getAsLong();
		for (JsonObject f : follows) { // the follows and comments that name him carry the new name
			if (f.get("flwrProfileId").getAsLong() == me)
				f.add("flwrUserName", req.get("userName"));
			if (f.get("flngProfileId").getAsLong() == me)
				f.add("flngUserName", req.get("userName"));
		}
		for (List<JsonObject> list : java.util.Arrays.asList(comments, reviews, publisherMessages))
			for (JsonObject c : list)
				if (c.get("userPid").getAsLong() == me)
					c.add("userName", req.get("userName"));
		return new JsonObject();
	}

	/**
	 * One group of the asker's notification settings ("cloud", "telegram" or "email", the catalogue's
	 * notifyConfigs): each setting's caption with the asker's saved value over its default, and the group's comment.
	 */
	private JsonObject notifyConfigs(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		JsonObject groups = data.getAsJsonObject("notifyConfigs");
		if (str(req, "name") == null || !groups.has(str(req, "name")))
			return error(404);
		JsonObject answer = groups.getAsJsonObject(str(req, "name")).deepCopy();
		JsonObject saved = account.has("notifyConfigs") ? account.getAsJsonObject("notifyConfigs") : new JsonObject();
		for (JsonElement e : answer.getAsJsonArray("configs"))
			if (saved.has(str(e.getAsJsonObject(), "name")))
				e.getAsJsonObject().add("value", saved.get(str(e.getAsJsonObject(), "name")));
		return answer;
	}

	/** Keeps the values of the asker's notification settings sent, by their names. */
	private JsonObject saveNotifyConfigs(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		if (!req.has("configs"))
			return error(400);
		if (!account.has("notifyConfigs"))
			account.add("notifyConfigs", new JsonObject());
		for (JsonElement e : req.getAsJsonArray("configs"))
			account.getAsJsonObject("notifyConfigs").add(str(e.getAsJsonObject(), "name"), e.getAsJsonObject().get("value"));
		return new JsonObject();
	}

	/** Who may see the profile's comments, wikis, purchases, requests and follows. */
	private JsonObject updatePrivacy(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		for (String k : new String[] { "levelComment", "levelWiki", "levelBought", "levelRequests", "levelFollowing" })
			if (req.has(k))
				account.add(k, req.get(k));
		return new JsonObject();
	}

	/** Completes the profile for uploads: names and e-mail, and the seller's permission. */
	private JsonObject upgrade(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		if (str(req, "firstName") == null || str(req, "firstName").trim().isEmpty())
			return error(400);
		for (String k : new String[] { "firstName", "lastName", "email" })
			if (req.has(k))
				account.add(k, req.get(k));
		if (!account.getAsJsonArray("permissions").contains(new com.google.gson.JsonPrimitive("net.melsafen.seller.login")))
			account.getAsJsonArray("permissions").add("net.melsafen.seller.login");
		return new JsonObject();
	}

	/** Keeps the sent picture as the profile's avatar (served at ws/resource/avatar/ID). */
	private JsonObject uploadAvatar(JsonObject account) {
		if (account == null)
			return error(403);
		if (upload.get() == null || upload.get().length == 0)
			return error(400);
		avatars.put(account.get("profileId").getAsString(), upload.get());
		JsonObject answer = new JsonObject();
		answer.addProperty("errorDetail", "Avatar saved (" + upload.get().length + " bytes)");
		return answer;
	}

	/** The account's purchases from the catalogue (subs: only its subscriptions). */
	private List<JsonObject> boughtOf(Long profile, boolean subs) {
		List<JsonObject> found = new ArrayList<>();
		JsonObject owner = profile == null ? null : profile(profile);
		if (owner != null && owner.has("bought"))
			for (JsonElement e : owner.getAsJsonArray("bought"))
				if (subs == e.getAsJsonObject().has("subs") && items.containsKey(e.getAsJsonObject().get("uuid").getAsLong()))
					found.add(e.getAsJsonObject());
		return found;
	}

	private JsonObject bought(JsonObject req, JsonObject account) {
		Long profile = profileOf(req, account);
		if (profile == null)
			return error(403);
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject b : boughtOf(profile, req.has("subs") && req.get("subs").getAsBoolean()))
			found.add(items.get(b.get("uuid").getAsLong()));
		return itemList(found, req);
	}

	private JsonObject payments(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		JsonArray list = new JsonArray();
		for (JsonObject b : boughtOf(account.get("profileId").getAsLong(), false)) {
			JsonObject item = items.get(b.get("uuid").getAsLong());
			JsonObject p = new JsonObject();
			p.add("uuid", item.get("uuid"));
			p.add("article", item.get("title"));
			p.add("contentType", item.get("type"));
			p.add("artCost", item.get("cost"));
			p.add("payAmount", b.get("payAmount"));
			p.add("method", b.get("method"));
			p.addProperty("payDate", millis(b));
			if (item.has("author"))
				p.add("author", item.get("author"));
			list.add(p);
		}
		JsonObject answer = new JsonObject();
		answer.add("payments", page(list, req));
		return answer;
	}

	/** The items that the profile asked the store for (catalogue "requests", by uuid). */
	private JsonObject requestsOf(JsonObject req, JsonObject account) {
		Long profile = profileOf(req, account);
		if (profile == null || profile(profile) == null)
			return error(profile == null ? 403 : 404);
		JsonArray asked = profile(profile).has("requests") ? profile(profile).getAsJsonArray("requests") : new JsonArray();
		return itemList(select(i -> asked.contains(i.get("uuid")), null), req);
	}

	private JsonObject wikiOf(JsonObject req, JsonObject account) {
		Long profile = profileOf(req, account);
		if (profile == null || profile(profile) == null)
			return error(profile == null ? 403 : 404);
		JsonObject owner = profile(profile);
		JsonArray list = new JsonArray();
		if (owner.has("wikis"))
			for (JsonElement e : owner.getAsJsonArray("wikis"))
				list.add(wiki(owner, e.getAsJsonObject()));
		JsonObject answer = new JsonObject();
		answer.add("wikiList", page(list, req));
		return answer;
	}

	private JsonObject wiki(JsonObject owner, JsonObject w) {
		JsonObject o = new JsonObject();
		o.add("item", sonItem(items.get(w.get("uuid").getAsLong())));
		o.add("wiki", w.get("wiki"));
		o.add("userName", owner.get("userName"));
		o.add("userPid", owner.get("profileId"));
		o.addProperty("subdate", millis(w));
		return o;
	}

	/** The comments the profile wrote, each with its item. */
	private JsonObject commentsOf(JsonObject req, JsonObject account) {
		Long profile = profileOf(req, account);
		if (profile == null)
			return error(403);
		JsonArray list = new JsonArray();
		for (JsonObject c : comments)
			if (c.get("userPid").getAsLong() == profile)
				list.add(withItem(c));
		JsonObject answer = new JsonObject();
		answer.add("comments", page(list, req));
		return answer;
	}

	private JsonObject withItem(JsonObject c) {
		JsonObject o = c.deepCopy();
		if (items.containsKey(c.get("uuid").getAsLong()))
			o.add("item", sonItem(items.get(c.get("uuid").getAsLong())));
		return o;
	}

	/**
	 * The wall: what the asker and the profiles it follows wrote and bought, newest first, before
	 * pageStartDate; on the first page a row of accounts first: the asker's contacts (numbers), or
	 * else those it does not follow.
	 */
	private JsonObject wall(JsonObject req, JsonObject account) {
		if (account == null) { // signed out: no events (the app adds its own rows)
			JsonObject answer = new JsonObject();
			answer.add("eventAudits", new JsonArray());
			return answer;
		}
		long me = account.get("profileId").getAsLong();
		List<Long> seen = new ArrayList<>();
		seen.add(me);
		for (JsonObject f : follows)
			if (f.get("flwrProfileId").getAsLong() == me)
				seen.add(f.get("flngProfileId").getAsLong());
		long before = req.has("pageStartDate") && !req.get("pageStartDate").isJsonNull() ? req.get("pageStartDate").getAsLong() : Long.MAX_VALUE;
		List<JsonObject> events = new ArrayList<>();
		for (JsonObject c : comments)
			if (seen.contains(c.get("userPid").getAsLong()))
				events.add(event("comment", withItem(c), c.get("subdate").getAsLong()));
		for (long id : seen) {
			JsonObject owner = profile(id);
			for (JsonObject b : boughtOf(id, false)) {
				JsonObject o = new JsonObject();
				o.add("item", sonItem(items.get(b.get("uuid").getAsLong())));
				o.addProperty("date", millis(b));
				o.add("userName", owner.get("userName"));
				o.add("userPid", owner.get("profileId"));
				events.add(event("bought", o, millis(b)));
			}
			if (owner.has("wikis"))
				for (JsonElement w : owner.getAsJsonArray("wikis"))
					events.add(event("wiki", wiki(owner, w.getAsJsonObject()), millis(w.getAsJsonObject())));
		}
		events.removeIf(e -> e.get("date").getAsLong() >= before);
		events.sort(Comparator.comparingLong((JsonObject e) -> e.get("date").getAsLong()).reversed());
		JsonArray list = new JsonArray();
		if (before == Long.MAX_VALUE) { // first page: people to follow, the asker's contacts when it sent their numbers
			boolean contacts = req.has("numbers") && req.getAsJsonArray("numbers").size() > 0;
			JsonObject row = new JsonObject();
			row.add("accounts", accounts(req, account, a -> contacts ? req.getAsJsonArray("numbers").contains(a.get("cellPhoneNo"))
					: !seen.contains(a.get("profileId").getAsLong())).get("accounts"));
			row.addProperty("title", contacts ? "Contacts" : "People");
			row.addProperty("sort", "new");
			if (row.getAsJsonArray("accounts").size() > 0)
				list.add(event("accountRow", row, Long.MAX_VALUE));
		}
		for (int i = 0; i < Math.min(events.size(), pageSize(req)); i++)
			list.add(events.get(i));
		JsonObject answer = new JsonObject();
		answer.add("eventAudits", list);
		return answer;
	}

	private static JsonObject event(String kind, JsonObject what, long date) {
		JsonObject e = new JsonObject();
		e.add(kind, what);
		e.addProperty("date", date);
		return e;
	}

	/** Other accounts that pass the filter, with their follow counts and the asker's follow of them. */
	private JsonObject accounts(JsonObject req, JsonObject account, Predicate<JsonObject> filter) {
		if (account == null)
			return error(403);
		JsonArray list = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("accounts")) {
			JsonObject a = e.getAsJsonObject();
			if (a == account || !filter.test(a))
				continue;
			JsonObject ask = new JsonObject();
			ask.add("flwgProfileId", a.get("profileId"));
			JsonObject row = header(ask, account);
			row.add("type", a.get("type"));
			list.add(row);
		}
		JsonObject answer = new JsonObject();
		answer.add("accounts", page(list, req));
		return answer;
	}

	/** An item's reviews, with their summary: count, mean rank and mean marks, and the questions' template. */
	private JsonObject reviewList(JsonObject req) {
		long uuid = req.get("uuid").getAsLong();
		JsonArray list = new JsonArray();
		JsonObject summary = new JsonObject();
		double[] sums = new double[7];
		for (JsonObject r : reviews)
			if (r.get("uuid").getAsLong() == uuid) {
				list.add(r);
				for (int m = 1; m <= 6; m++)
					sums[m] += r.has("mark" + m) && !r.get("mark" + m).isJsonNull() ? r.get("mark" + m).getAsInt() : 0;
			}
		summary.addProperty("rateCount", list.size());
		for (int m = 1; m <= 6 && list.size() > 0; m++)
			summary.addProperty("mark" + m, sums[m] / list.size());
		summary.add("template", reviewTemplate());
		JsonObject answer = new JsonObject();
		answer.add("comments", page(list, req));
		answer.add("summary", summary);
		answer.addProperty("commentable", true);
		return answer;
	}

	/** The questions every review answers with a mark. */
	private static JsonObject reviewTemplate() {
		JsonObject template = new JsonObject();
		template.addProperty("id", 1);
		template.addProperty("question1", "Easy to use?");
		template.addProperty("question2", "Worth its price?");
		return template;
	}

	/** The asker's own latest review of the item, to edit; none yet answers an empty review. */
	private JsonObject lastReview(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		for (JsonObject r : reviews)
			if (r.get("uuid").getAsLong() == req.get("uuid").getAsLong() && r.get("userPid").getAsLong() == account.get("profileId").getAsLong())
				return r.deepCopy();
		return new JsonObject();
	}

	/** A new review replaces the asker's earlier one of the same item. */
	private JsonObject submitReview(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		if (str(req, "comment") == null || str(req, "comment").trim().isEmpty() || !items.containsKey(req.get("uuid").getAsLong()))
			return error(400);
		JsonObject r = new JsonObject();
		r.addProperty("id", ids.incrementAndGet());
		for (String k : new String[] { "uuid", "comment", "mark1", "mark2", "mark3", "mark4", "mark5", "mark6", "pros", "cons" })
			if (req.has(k))
				r.add(k, req.get(k));
		r.add("template", reviewTemplate());
		r.addProperty("ups", 0);
		r.addProperty("downs", 0);
		r.add("userName", account.get("userName"));
		r.add("userPid", account.get("profileId"));
		r.addProperty("subdate", System.currentTimeMillis());
		reviews.removeIf(o -> o.get("uuid").getAsLong() == r.get("uuid").getAsLong() && o.get("userPid").equals(r.get("userPid")));
		reviews.add(0, r);
		JsonObject answer = new JsonObject();
		answer.addProperty("errorDetail", "Review saved");
		return answer;
	}

	/** The asker's messages to an item's publisher, kept in memory. */
	private JsonObject publisherMessages(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		JsonArray list = new JsonArray();
		for (JsonObject m : publisherMessages)
			if (m.get("uuid").getAsLong() == req.get("uuid").getAsLong() && m.get("userPid").equals(account.get("profileId")))
				list.add(m);
		JsonObject answer = new JsonObject();
		answer.add("comments", page(list, req));
		answer.addProperty("commentable", true);
		return answer;
	}

	private JsonObject storePublisherMessage(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		if (str(req, "comment") == null || str(req, "comment").trim().isEmpty())
			return error(400);
		JsonObject m = new JsonObject();
		m.addProperty("id", ids.incrementAndGet());
		m.add("uuid", req.get("uuid"));
		m.add("comment", req.get("comment"));
		m.add("userName", account.get("userName"));
		m.add("userPid", account.get("profileId"));
		m.addProperty("byProducer", false);
		m.addProperty("subdate", System.currentTimeMillis());
		publisherMessages.add(0, m);
		return new JsonObject();
	}

	/** The account's own collections (for its uploads) of the asked type. */
	private JsonObject collections(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		JsonArray list = new JsonArray();
		if (account.has("collections"))
			for (JsonElement e : account.getAsJsonArray("collections"))
				if (str(req, "type") == null || str(req, "type").equalsIgnoreCase(str(e.getAsJsonObject(), "type")))
					list.add(e);
		JsonObject answer = new JsonObject();
		answer.add("collections", list);
		answer.addProperty("totalNumber", list.size());
		return answer;
	}

	private JsonObject saveCollection(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		if (str(req, "title") == null || str(req, "title").trim().isEmpty())
			return error(400);
		JsonObject c = new JsonObject();
		c.addProperty("id", ids.incrementAndGet());
		c.add("type", req.get("type"));
		c.add("title", req.get("title"));
		if (!account.has("collections"))
			account.add("collections", new JsonArray());
		account.getAsJsonArray("collections").add(c);
		return c.deepCopy();
	}

	/** Keeps an uploaded file; its name comes back in errorDetail. */
	private JsonObject tmpUpload(JsonObject account) {
		if (account == null)
			return error(403);
		if (upload.get() == null || upload.get().length == 0)
			return error(400);
		String name = "tmp-" + ids.incrementAndGet();
		uploads.put(name, upload.get());
		JsonObject answer = new JsonObject();
		answer.addProperty("errorDetail", name);
		return answer;
	}

	/**
	 * What the server learns of an uploaded video: its size and the frames to choose a cover from
	 * (names of images it serves). It decodes no video, so it offers one quality, 480.
	 */
	private JsonObject checkVideo(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		byte[] file = str(req, "videoFile") == null ? null : uploads.get(str(req, "videoFile"));
		if (file == null)
			return error(404);
		JsonObject answer = new JsonObject();
		answer.addProperty("fileSize", file.length);
		JsonArray frames = new JsonArray();
		for (int i = 0; i < 3; i++)
			frames.add(str(req, "videoFile") + "-" + i); // served as covers at ws/movie/covers/show/NAME
		answer.add("frames", frames);
		JsonArray formats = new JsonArray();
		formats.add(480);
		answer.add("validVFormats", formats);
		return answer;
	}

	/** A new clip of the asker's, in the category and collection asked; its video comes with movie/save. */
	private JsonObject saveClip(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		if (str(req, "title") == null || str(req, "title").trim().isEmpty())
			return error(400);
		long uuid = ids.incrementAndGet();
		JsonObject clip = new JsonObject();
		clip.addProperty("uuid", uuid);
		clip.add("profileId", account.get("profileId"));
		clip.addProperty("type", "CLIP");
		clip.addProperty("catId", category(req.has("categoryId") ? req.get("categoryId").getAsLong() : 0) != null ? req.get("categoryId").getAsLong() : 0);
		clip.add("collectionId", req.get("collectionId"));
		clip.add("title", req.get("title"));
		clip.addProperty("description", str(req, "shortDesc") == null ? "" : str(req, "shortDesc"));
		clip.addProperty("cost", req.has("cost") ? req.get("cost").getAsLong() : 0);
		clip.addProperty("downloads", 0);
		clip.addProperty("date", java.time.LocalDate.now(java.time.ZoneOffset.UTC).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE));
		clip.addProperty("color", "2299AA");
		clip.addProperty("file", "");
		synchronized (items) {
			items.put(uuid, clip);
		}
		JsonObject answer = sonItem(clip);
		answer.addProperty("id", uuid);
		return answer;
	}

	private JsonObject saveClipVideo(JsonObject req, JsonObject account) {
		JsonObject clip = req.has("movieId") && !req.get("movieId").isJsonNull() ? items.get(req.get("movieId").getAsLong()) : null;
		if (account == null || clip == null || !account.get("profileId").equals(clip.get("profileId")))
			return error(account == null ? 403 : 404);
		byte[] file = str(req, "videoFile") == null ? null : uploads.remove(str(req, "videoFile"));
		if (file == null)
			return error(404);
		clip.addProperty("file", new String(file, StandardCharsets.ISO_8859_1));
		return new JsonObject();
	}

	private JsonObject deleteClip(JsonObject req, JsonObject account) {
		JsonObject clip = req.has("movieUUID") && !req.get("movieUUID").isJsonNull() ? items.get(req.get("movieUUID").getAsLong()) : null;
		if (account == null || clip == null || !account.get("profileId").equals(clip.get("profileId")))
			return error(account == null ? 403 : 404);
		synchronized (items) {
			items.remove(clip.get("uuid").getAsLong());
		}
		return sonItem(clip);
	}

	/** The file part of a multipart body: the part whose headers give a filename. */
	private static byte[] filePart(byte[] body, String type) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end > 0 && part.substring(0, end).contains("filename=")) {
				String content = part.substring(end + 4);
				content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
				return content.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}

	// ---- device answers ----

	private CloudServer cloud;

	/** Starts (once) the push and chat websocket on 127.0.0.1:6080, whose paths this server answers. */
	public CloudServer startCloud() throws Exception {
		// One port for the JVM: a copy started since under another class loader (a test sandbox) stops.
		Object previous = System.getProperties().get(CloudServer.class.getName());
		if (cloud == null || previous != cloud) {
			if (previous != null)
				previous.getClass().getMethod("stop").invoke(previous);
			// Another test run on this machine may hold the port for a while: wait for it (up to 2 min).
			for (int i = 0; !(cloud = new CloudServer()).startListening() && i < 60; i++)
				Thread.sleep(2000);
			System.getProperties().put(CloudServer.class.getName(), cloud);
		}
		return cloud;
	}

	/** A package added, replaced or removed on a device: counted as a download of the app on ADD. */
	private JsonObject packageChange(JsonObject req) {
		List<JsonObject> found = select(i -> i.has("packageName") && i.get("packageName").getAsString().equals(str(req, "packageName")), null);
		if (found.isEmpty())
			return error(404);
		if ("ADD".equals(str(req, "action")))
			found.get(0).addProperty("downloads", found.get(0).get("downloads").getAsLong() + 1);
		return new JsonObject();
	}

	// ---- books answers ----

	/**
	 * The key of a book the account may have (free, or bought), as the app reads it: [long limit
	 * date][int play limit][int forward limit][short length][key], in Base64. A bought or free book's
	 * key holds for a year; the key of an unbought book that offers a sample has a limit date that
	 * has passed (the reader shows its preview only). Anything else answers unpaid.
	 */
	private JsonObject drmKey(JsonObject req, JsonObject account) {
		JsonObject item = items.get(req.has("uuid") ? req.get("uuid").getAsLong() : -1);
		if (item == null || !BookMaker.TYPES.contains(item.get("type").getAsString()))
			return error(404);
		if (account == null)
			return error(403);
		boolean owned = item.get("cost").getAsLong() == 0 || paid.contains(item.get("uuid").getAsLong());
		if (!owned && !sample(item))
			return error(NOT_PAID);
		byte[] key = books.key(item.get("uuid").getAsLong());
		java.nio.ByteBuffer blob = java.nio.ByteBuffer.allocate(18 + key.length);
		blob.putLong(owned ? System.currentTimeMillis() + 365L * 24 * 3600 * 1000 : 1L).putInt(0).putInt(0)
				.putShort((short) key.length).put(key);
		JsonObject answer = new JsonObject();
		answer.addProperty("keyBase64", Base64.getEncoder().encodeToString(blob.array()));
		return answer;
	}

	/** The file the store delivers: a book made by BookMaker for the book types, else the catalogue's text. */
	private byte[] delivered(JsonObject item) {
		try {
			return BookMaker.TYPES.contains(item.get("type").getAsString()) ? books.file(item) : file(item);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean sample(JsonObject item) {
		return item.has("sample") && item.get("sample").getAsBoolean();
	}

	// ---- media answers ----

	private HttpServer live;

	/** Starts (once) this server's paths on 127.0.0.1:6081 too, the app's live host (by the hosts file). */
	public void startLive() throws Exception {
		// One port for the JVM: a copy started since under another class loader (a test sandbox) stops.
		Object previous = System.getProperties().get("jhubserver.live");
		if (live != null && previous == live)
			return;
		if (previous != null)
			((HttpServer) previous).stop(0);
		// Another test run on this machine may hold the port for a while: wait for it (up to 2 min).
		live = null;
		for (int i = 0; live == null; i++) {
			try {
				live = HttpServer.create(new InetSocketAddress("127.0.0.1", 6081), 0);
			} catch (java.net.BindException e) {
				if (i == 60)
					throw e;
				Thread.sleep(2000);
			}
		}
		live.createContext("/", this::handle);
		live.start();
		System.getProperties().put("jhubserver.live", live);
	}

	/** A live channel of the catalogue: live/NAME.mpd, its DASH manifest, names live/NAME.mp4, its stream. */
	private void live(HttpExchange ex, String file) {
		for (JsonElement e : data.getAsJsonArray("lives")) {
			String name = e.getAsJsonObject().get("name").getAsString();
			int seconds = e.getAsJsonObject().get("seconds").getAsInt();
			if (file.equals(name + ".mp4")) {
				send(ex, 200, MediaFiles.mp4(seconds), "video/mp4");
				return;
			} else if (file.equals(name + ".mpd")) {
				send(ex, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\""
						+ " profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\" type=\"static\" minBufferTime=\"PT2S\""
						+ " mediaPresentationDuration=\"PT" + seconds + "S\">\n <Period>\n  <AdaptationSet mimeType=\"video/mp4\">\n"
						+ "   <Representation id=\"1\" bandwidth=\"8000\"><BaseURL>" + name + ".mp4</BaseURL></Representation>\n"
						+ "  </AdaptationSet>\n </Period>\n</MPD>\n").getBytes(StandardCharsets.UTF_8), "application/dash+xml");
				return;
			}
		}
		send(ex, 404, new byte[0], null);
	}

	/** A download path's ticket: ws/dl/content/TICKET[/TOKEN], or ws/dl/content/MARKET/TICKET for a stream. */
	private String ticketIn(String path) {
		String[] parts = path.split("/");
		return parts.length > 4 && !tickets.containsKey(parts[3]) ? parts[4] : parts[3];
	}

	/** The item's producer, with the fields the app keeps of it. */
	private JsonObject producerOf(JsonObject item) {
		for (JsonElement e : data.getAsJsonArray("producers"))
			if (e.getAsJsonObject().get("id").getAsLong() == item.get("producerId").getAsLong())
				return e.getAsJsonObject().deepCopy();
		return null;
	}

	/**
	 * The tracks of an album or audiobook (MP3s), or the versions of a movie or clip (MP4s), as the
	 * app stores them: uuid, title, length in seconds, size and format.
	 */
	private void addTracks(JsonObject item, JsonObject content) {
		JsonArray list = new JsonArray();
		for (JsonElement e : item.getAsJsonArray("tracks")) {
			JsonObject t = e.getAsJsonObject();
			JsonObject track = new JsonObject();
			track.add("uuid", t.get("uuid"));
			track.add("title", t.get("title"));
			track.add("duration", t.get("seconds"));
			track.addProperty("size", mediaFile(t.get("uuid").getAsLong()).length);
			track.addProperty("versionName", isVideo(item) ? "mp4" : "mp3");
			track.addProperty("paid", item.get("cost").getAsLong() > 0 && !paid.contains(item.get("uuid").getAsLong()));
			list.add(track);
		}
		content.add("tracks", list);
	}

	/** The album, audiobook, movie or clip that holds the track, or null. */
	private JsonObject trackHolder(long uuid) {
		for (JsonObject i : items.values())
			if (i.has("tracks"))
				for (JsonElement t : i.getAsJsonArray("tracks"))
					if (t.getAsJsonObject().get("uuid").getAsLong() == uuid)
						return i;
		return null;
	}

	/** The file of a track, or of a movie or clip (its first version, as streamed); null for other items. */
	private byte[] mediaFile(long uuid) {
		JsonObject holder = items.containsKey(uuid) ? items.get(uuid) : trackHolder(uuid);
		if (holder == null || !holder.has("tracks"))
			return null;
		for (JsonElement e : holder.getAsJsonArray("tracks")) {
			JsonObject t = e.getAsJsonObject();
			if (t.get("uuid").getAsLong() == uuid || holder.get("uuid").getAsLong() == uuid)
				return isVideo(holder) ? MediaFiles.mp4(t.get("seconds").getAsInt()) : MediaFiles.mp3(t.get("seconds").getAsInt());
		}
		return null;
	}

	private static boolean isVideo(JsonObject item) {
		return "MOVIE".equals(item.get("type").getAsString()) || "CLIP".equals(item.get("type").getAsString());
	}

	/** A movie's or clip's trailer: ws/resource/trailer/MARKET/UUID[/...], an MP4 of half a minute. */
	private void trailer(HttpExchange ex, String path) {
		String[] parts = path.split("/");
		JsonObject item = parts.length > 4 && parts[4].matches("\\d+") ? items.get(Long.parseLong(parts[4])) : null;
		if (item == null || !isVideo(item))
			send(ex, 404, new byte[0], null);
		else
			send(ex, 200, MediaFiles.mp4(30), "video/mp4");
	}

	// ---- catalogue answers ----

	private JsonObject startPage(JsonObject req) {
		String page = str(req, "pageName");
		String type = page != null && page.startsWith("tabs") ? page.substring(4) : page;
		JsonArray rows = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("categories")) {
			JsonObject cat = e.getAsJsonObject();
			if (type != null && !type.equalsIgnoreCase(cat.get("type").getAsString()) && hasType(type))
				continue;
			JsonObject row = new JsonObject();
			row.addProperty("type", cat.get("type").getAsString());
			row.addProperty("catId", cat.get("id").getAsLong());
			row.addProperty("title", cat.get("title").getAsString());
			row.addProperty("sort", "new");
			row.addProperty("maxRowCount", 1);
			row.addProperty("filterMask", cat.has("filterMask") ? cat.get("filterMask").getAsInt() : 1);
			row.add("sonItems", sonItems(select(i -> i.get("catId").getAsLong() == cat.get("id").getAsLong(), "new")));
			JsonObject complexRow = new JsonObject();
			complexRow.addProperty("contentType", "CATEGORY");
			complexRow.add("categoryRow", row);
			rows.add(complexRow);
		}
		JsonObject screen = new JsonObject();
		if (page == null || !page.startsWith("cat")) // a category's page has no type: the app shows its own list
			screen.addProperty("type", type != page ? "TABS" : page); // a "tabs<type>" page is a screen of tabs
		JsonArray pageRows = page(rows, req);
		screen.add("rows", pageRows);
		screen.addProperty("lastPage", isLastPage(rows.size(), req));
		return screen;
	}

	private JsonObject list(JsonObject req) {
		String type = str(req, "type");
		Long catId = req.has("catId") && !req.get("catId").isJsonNull() ? req.get("catId").getAsLong() : null;
		String payment = str(req, "payment"); // f: free only, p: paid only, else both
		List<JsonObject> found = select(i -> (type == null || type.equalsIgnoreCase(i.get("type").getAsString()))
				&& (catId == null || catId == 0 || catId == i.get("catId").getAsLong())
				&& (!"f".equals(payment) || i.get("cost").getAsLong() == 0)
				&& (!"p".equals(payment) || i.get("cost").getAsLong() > 0), str(req, "sort"));
		return itemList(found, req);
	}

	private JsonObject search(JsonObject req) {
		String text = str(req, "searchStr") == null ? "" : str(req, "searchStr").toLowerCase();
		String type = str(req, "contentType");
		return itemList(select(i -> i.get("title").getAsString().toLowerCase().contains(text)
				&& (type == null || type.equalsIgnoreCase(i.get("type").getAsString())), "new"), req);
	}

	private JsonObject byPackage(String packageName) {
		List<JsonObject> found = select(i -> i.has("packageName") && i.get("packageName").getAsString().equals(packageName), null);
		return found.isEmpty() ? error(404) : sonItem(found.get(0));
	}

	private JsonObject byIds(JsonObject req) {
		List<String> ids = new ArrayList<>();
		if (req.has("uuids"))
			for (JsonElement e : req.getAsJsonArray("uuids"))
				ids.add(e.getAsString());
		return itemList(select(i -> ids.contains(i.get("uuid").getAsString()), null), new JsonObject());
	}

	private JsonObject details(JsonObject req) {
		JsonObject item = items.get(req.has("uuid") ? req.get("uuid").getAsLong() : -1);
		if (item == null)
			return req.has("uuid") && sku(req.get("uuid").getAsLong()) != null ? skuContent(sku(req.get("uuid").getAsLong())) : error(404);
		JsonObject content = sonItem(item);
		content.addProperty("id", item.get("uuid").getAsLong());
		content.addProperty("articleId", item.get("uuid").getAsLong());
		content.addProperty("description", item.get("description").getAsString());
		if (category(item.get("catId").getAsLong()) != null) { // catId 0: in no category (posts, authors, baskets)
			content.addProperty("catagoryId", item.get("catId").getAsLong());
			content.addProperty("catagoryName", category(item.get("catId").getAsLong()).get("title").getAsString());
		}
		content.addProperty("downloads", item.get("downloads").getAsLong());
		content.addProperty("size", delivered(item).length);
		if (item.has("dataObb")) { // a game's main expansion file, which the app fetches beside its package
			content.add("dataObb", item.get("dataObb"));
			content.addProperty("dataObbSize", obb(item).length);
		}
		content.addProperty("sample", sample(item));
		content.addProperty("publishDate", item.get("date").getAsLong());
		if (paid.contains(item.get("uuid").getAsLong()))
			content.addProperty("paidCost", item.get("cost").getAsLong());
		content.addProperty("paid", paid.contains(item.get("uuid").getAsLong()));
		content.addProperty("compatibilityLevel", 2);
		if (item.has("producerId"))
			content.add("producer", producerOf(item));
		if (item.has("tracks"))
			addTracks(item, content);
		if (item.has("contents")) // a basket: the items it holds
			content.add("related", sonItems(select(i -> item.getAsJsonArray("contents").contains(i.get("uuid")), null)));
		else if (category(item.get("catId").getAsLong()) != null) // the other items of its category
			content.add("related", sonItems(select(i -> i != item && i.get("catId").equals(item.get("catId")), "pop")));
		if (item.has("duration"))
			content.add("duration", item.get("duration"));
		if (item.has("screens"))
			content.add("scCount", item.get("screens"));
		for (JsonElement p : data.getAsJsonArray("producers"))
			if (item.has("producerId") && p.getAsJsonObject().get("id").equals(item.get("producerId")))
				content.add("producer", p.deepCopy());
		if (reviewSummary(item.get("uuid").getAsLong()) != null)
			content.add("sonReviewSummary", reviewSummary(item.get("uuid").getAsLong()));
		return content;
	}

	private JsonObject categories(String type) {
		JsonArray list = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("categories")) {
			JsonObject cat = e.getAsJsonObject();
			if (!type.equalsIgnoreCase(cat.get("type").getAsString()))
				continue;
			JsonObject c = new JsonObject();
			c.addProperty("id", cat.get("id").getAsLong());
			c.addProperty("title", cat.get("title").getAsString());
			c.addProperty("itemcount", select(i -> i.get("catId").getAsLong() == cat.get("id").getAsLong(), null).size());
			list.add(c);
		}
		JsonObject answer = new JsonObject();
		answer.add("categories", list);
		return answer;
	}

	// ---- comments and follows, kept in memory ----

	private JsonObject commentList(JsonObject req) {
		long uuid = req.get("uuid").getAsLong();
		JsonArray list = new JsonArray();
		for (JsonObject c : comments)
			if (c.get("uuid").getAsLong() == uuid)
				list.add(c);
		JsonObject answer = new JsonObject();
		answer.add("comments", page(list, req));
		answer.addProperty("commentable", true);
		return answer;
	}

	private JsonObject submitComment(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		if (str(req, "comment") == null || !items.containsKey(req.get("uuid").getAsLong()))
			return error(400);
		JsonObject c = new JsonObject();
		c.addProperty("id", ids.incrementAndGet());
		c.addProperty("uuid", req.get("uuid").getAsLong());
		c.addProperty("comment", str(req, "comment"));
		c.addProperty("rank", req.has("rank") ? req.get("rank").getAsInt() : 0);
		c.addProperty("userName", account.get("userName").getAsString());
		c.addProperty("userPid", account.get("profileId").getAsLong());
		c.addProperty("subdate", System.currentTimeMillis());
		c.addProperty("ups", 0);
		c.addProperty("downs", 0);
		comments.add(0, c);
		JsonObject answer = new JsonObject();
		answer.addProperty("errorDetail", "Comment saved");
		return answer;
	}

	/** A vote on a comment: rank 1 counts up, any other rank down (404: no such comment). */
	private JsonObject thumb(JsonObject req) {
		for (JsonObject c : comments)
			if (req.has("commentId") && c.get("id").getAsLong() == req.get("commentId").getAsLong()) {
				String votes = req.has("rank") && req.get("rank").getAsInt() == 1 ? "ups" : "downs";
				c.addProperty(votes, c.get(votes).getAsInt() + 1);
				return new JsonObject();
			}
		return error(404);
	}

	/** A comment reported: the reason's code is kept on the comment. */
	private JsonObject complaint(JsonObject req) {
		for (JsonObject c : comments)
			if (req.has("id") && c.get("id").getAsLong() == req.get("id").getAsLong()) {
				if (!c.has("complaints"))
					c.add("complaints", new JsonArray());
				c.getAsJsonArray("complaints").add(str(req, "type"));
				return new JsonObject();
			}
		return error(404);
	}

	private JsonObject follow(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		long me = account.get("profileId").getAsLong();
		long other = req.get("flwgProfileId").getAsLong();
		JsonObject target = profile(other);
		if (target == null || other == me)
			return error(400);
		for (JsonObject f : follows)
			if (f.get("flwrProfileId").getAsLong() == me && f.get("flngProfileId").getAsLong() == other)
				return new JsonObject();
		JsonObject f = new JsonObject();
		f.addProperty("id", ids.incrementAndGet());
		f.addProperty("state", "ACCEPTED");
		f.addProperty("requestDate", System.currentTimeMillis());
		f.addProperty("flwrProfileId", me);
		f.addProperty("flwrUserName", account.get("userName").getAsString());
		f.addProperty("flngProfileId", other);
		f.addProperty("flngUserName", target.get("userName").getAsString());
		follows.add(f);
		return new JsonObject();
	}

	private JsonObject unfollow(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		long me = account.get("profileId").getAsLong();
		long id = req.get("flwId").getAsLong();
		for (JsonObject f : follows)
			if (f.get("id").getAsLong() == id && (f.get("flwrProfileId").getAsLong() == me
					|| f.get("flngProfileId").getAsLong() == me)) {
				follows.remove(f);
				return new JsonObject();
			}
		return error(404);
	}

	/**
	 * Followings have the profile as follower; followers have it as the one followed, each that the asker
	 * follows marked isFollowed.
	 */
	private JsonObject followList(JsonObject req, JsonObject account, String side) {
		Long profile = req.has("flwgProfileId") && !req.get("flwgProfileId").isJsonNull()
				? Long.valueOf(req.get("flwgProfileId").getAsLong())
				: account != null ? Long.valueOf(account.get("profileId").getAsLong()) : null;
		if (profile == null)
			return error(403);
		long asker = account != null ? account.get("profileId").getAsLong() : 0;
		JsonArray list = new JsonArray();
		for (JsonObject f : follows)
			if (f.get(side).getAsLong() == profile)
				list.add(side.equals("flngProfileId") && follows.stream().anyMatch(g -> g.get("flwrProfileId").getAsLong() == asker
						&& g.get("flngProfileId").getAsLong() == f.get("flwrProfileId").getAsLong()) ? followed(f) : f);
		JsonObject answer = new JsonObject();
		answer.add("follows", page(list, req));
		return answer;
	}

	/** A copy of a follower's follow that says the asker follows the follower. */
	private static JsonObject followed(JsonObject f) {
		JsonObject o = f.deepCopy();
		o.addProperty("isFollowed", "true");
		return o;
	}

	/** A profile's names, follow counts, xp (its comments) and the asker's follow of it. */
	private JsonObject header(JsonObject req, JsonObject account) {
		Long id = req.has("flwgProfileId") && !req.get("flwgProfileId").isJsonNull()
				? Long.valueOf(req.get("flwgProfileId").getAsLong())
				: account != null ? Long.valueOf(account.get("profileId").getAsLong()) : null;
		if (id == null)
			return error(403);
		JsonObject profile = profile(id);
		if (profile == null)
			return error(404);
		JsonObject answer = new JsonObject();
		for (String k : new String[] { "profileId", "userName", "firstName", "lastName" })
			if (profile.has(k))
				answer.add(k, profile.get(k));
		int following = 0, followers = 0;
		for (JsonObject f : follows) {
			if (f.get("flwrProfileId").getAsLong() == id)
				following++;
			if (f.get("flngProfileId").getAsLong() == id) {
				followers++;
				if (account != null && f.get("flwrProfileId").getAsLong() == account.get("profileId").getAsLong())
					answer.add("followship", f);
			}
		}
		long xp = 0;
		for (JsonObject c : comments)
			if (c.get("userPid").getAsLong() == id)
				xp++;
		answer.addProperty("flngCount", following);
		answer.addProperty("flwrCount", followers);
		answer.addProperty("xp", xp);
		return answer;
	}

	/** A producer, the categories of its items as its collections, and its items in the asked one. */
	private JsonObject producer(JsonObject req) {
		long id = req.has("producerId") ? req.get("producerId").getAsLong() : -1;
		Long collection = req.has("collectionId") && !req.get("collectionId").isJsonNull()
				? Long.valueOf(req.get("collectionId").getAsLong()) : null;
		JsonObject answer = new JsonObject();
		for (JsonElement e : data.getAsJsonArray("producers"))
			if (e.getAsJsonObject().get("id").getAsLong() == id)
				answer.add("producer", e.getAsJsonObject().deepCopy());
		if (!answer.has("producer"))
			return error(404);
		JsonArray collections = new JsonArray();
		List<Long> seen = new ArrayList<>();
		List<JsonObject> shown = new ArrayList<>();
		for (JsonObject i : select(i -> i.has("producerId") && i.get("producerId").getAsLong() == id, "new")) {
			long cat = i.get("catId").getAsLong();
			if (!seen.contains(cat)) {
				seen.add(cat);
				JsonObject c = new JsonObject();
				c.addProperty("id", cat);
				c.addProperty("type", i.get("type").getAsString());
				c.addProperty("title", category(cat).get("title").getAsString());
				collections.add(c);
			}
			if (collection == null || collection == cat)
				shown.add(i);
		}
		answer.add("contentCollections", collections);
		answer.add("sonList", itemList(shown, req));
		return answer;
	}

	/** The producers whose title holds the search text, by title ("a") or by their latest item. */
	private JsonObject producers(JsonObject req) {
		String text = str(req, "searchStr") == null ? "" : str(req, "searchStr").toLowerCase();
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("producers")) {
			JsonObject p = e.getAsJsonObject().deepCopy();
			if (!p.get("title").getAsString().toLowerCase().contains(text))
				continue;
			List<JsonObject> own = select(i -> i.has("producerId") && i.get("producerId").getAsLong() == p.get("id").getAsLong(), "new");
			p.addProperty("lastPublish", own.isEmpty() ? 0 : millis(own.get(0)));
			found.add(p);
		}
		found.sort("a".equals(str(req, "sort")) ? Comparator.comparing((JsonObject p) -> p.get("title").getAsString())
				: Comparator.comparingLong((JsonObject p) -> p.get("lastPublish").getAsLong()).reversed());
		JsonArray list = new JsonArray();
		found.forEach(list::add);
		JsonObject answer = new JsonObject();
		answer.add("producers", page(list, req));
		return answer;
	}

	/** The signed-in account's own uploads of the asked type. */
	private JsonObject ownList(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		String type = str(req, "type");
		long me = account.get("profileId").getAsLong();
		return itemList(select(i -> i.has("profileId") && i.get("profileId").getAsLong() == me
				&& (type == null || type.equalsIgnoreCase(i.get("type").getAsString())), "new"), req);
	}

	// ---- accounts: profile and wallets, permissions ----

	private JsonObject signInfo(JsonObject account) {
		if (account == null)
			return error(403);
		JsonObject answer = account.deepCopy();
		answer.remove("permissions");
		return answer;
	}

	/** The account's permissions under the asked resource (a whole name, or a prefix ending in "."). */
	private JsonObject permissions(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		String resource = str(req, "resource") == null ? "" : str(req, "resource");
		JsonArray list = new JsonArray();
		for (JsonElement p : account.getAsJsonArray("permissions"))
			if (p.getAsString().startsWith(resource))
				list.add(p);
		JsonObject answer = new JsonObject();
		answer.add("permissions", list);
		return answer;
	}

	// ---- start: campaign, push registration, updates ----

	private JsonObject campaign(JsonObject req) {
		for (JsonElement e : data.getAsJsonArray("campaigns"))
			if (req.has("campId") && e.getAsJsonObject().get("id").getAsLong() == req.get("campId").getAsLong())
				return e.getAsJsonObject().deepCopy();
		return error(404);
	}

	/** A device keeps the registration id it sends; a new one gets an id of its own. */
	private JsonObject register(JsonObject req) {
		JsonObject answer = new JsonObject();
		answer.addProperty("regId", str(req, "regId") != null ? str(req, "regId") : "reg-" + ids.incrementAndGet());
		return answer;
	}

	/** The catalogue's newer versions of the packages that the device reports. */
	private JsonObject updates(JsonObject req) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : req.has("packages") ? req.getAsJsonArray("packages") : new JsonArray()) {
			JsonObject p = e.getAsJsonObject();
			found.addAll(select(i -> i.has("packageName") && i.get("packageName").getAsString().equals(str(p, "packageName"))
					&& i.get("versionCode").getAsLong() > p.get("versionCode").getAsLong(), null));
		}
		return itemList(found, req);
	}

	// ---- payment (always unpaid) and downloads ----

	private JsonObject factor(JsonObject req) {
		long id = req.has("articleId") ? req.get("articleId").getAsLong() : -1;
		if (!items.containsKey(id) && coupon(id) == null && sku(id) == null)
			return error(404);
		JsonObject answer = new JsonObject();
		answer.addProperty("factorId", ids.incrementAndGet());
		factors.put(answer.get("factorId").getAsLong(), id);
		return answer;
	}

	/** The catalogue's methods for a known item or coupon; wallets only for a signed-in account. */
	private JsonObject paymentMethods(JsonObject req, JsonObject account) {
		long id = req.has("articleId") && !req.get("articleId").isJsonNull() ? req.get("articleId").getAsLong() : -1;
		if (!items.containsKey(id) && coupon(id) == null && sku(id) == null)
			return error(404);
		JsonArray methods = new JsonArray();
		for (JsonElement m : data.getAsJsonArray("paymentMethods"))
			if (account != null || !"WALLET".equals(m.getAsString()))
				methods.add(m);
		JsonObject answer = new JsonObject();
		answer.add("methods", methods);
		if (account != null)
			answer.add("wallets", account.get("wallets").deepCopy());
		return answer;
	}

	/** A coupon is bought like an item: its id is the article id. */
	private JsonObject redeem(JsonObject req) {
		JsonObject coupon = coupon(req.has("id") && !req.get("id").isJsonNull() ? req.get("id").getAsLong() : -1);
		if (coupon == null)
			return error(404);
		JsonObject answer = new JsonObject();
		answer.addProperty("articleId", coupon.get("id").getAsLong());
		answer.add("title", coupon.get("title"));
		answer.add("cost", coupon.get("cost"));
		answer.add("wallet", coupon.get("wallet").deepCopy());
		return answer;
	}

	/** The version the catalogue lists for an item, the store app itself (uuid 1) too. */
	private JsonObject versions(JsonObject req) {
		long uuid = req.has("uuid") && !req.get("uuid").isJsonNull() ? req.get("uuid").getAsLong() : -1;
		JsonObject item = items.get(uuid);
		if (item == null || !item.has("versionCode"))
			return error(404);
		JsonObject version = new JsonObject();
		version.add("versionCode", item.get("versionCode"));
		version.add("versionName", item.get("versionName"));
		version.addProperty("compatibilityLevel", 2);
		JsonArray list = new JsonArray();
		list.add(version);
		JsonObject answer = new JsonObject();
		answer.add("versions", list);
		return answer;
	}

	/** The calling package's in-app products that count as bought (markPaid), with their signatures. */
	private JsonObject purchases(JsonObject req, JsonObject account) {
		if (account == null)
			return error(403);
		JsonObject answer = new JsonObject();
		answer.add("purchases", new JsonArray());
		answer.add("skus", new JsonArray());
		answer.add("signatures", new JsonArray());
		for (JsonElement e : data.getAsJsonArray("skus")) {
			JsonObject s = e.getAsJsonObject();
			if (paid.contains(s.get("uuid").getAsLong()) && s.get("packageName").getAsString().equals(str(req, "packageName"))
					&& s.get("type").getAsString().equals(str(req, "type"))) {
				answer.getAsJsonArray("purchases").add(purchase(s));
				answer.getAsJsonArray("skus").add(s.get("productId"));
				answer.getAsJsonArray("signatures").add(signed(purchase(s)));
			}
		}
		return answer;
	}

	private JsonObject downloadTicket(JsonObject req, String path) {
		long asked = req.has("uuid") ? req.get("uuid").getAsLong() : -1;
		JsonObject item = items.containsKey(asked) ? items.get(asked) : trackHolder(asked); // a track: its album's
		if (item == null || path.endsWith("/obb") && !item.has("dataObb"))
			return error(404);
		if (item.get("cost").getAsLong() > 0 && !paid.contains(item.get("uuid").getAsLong()) && !sample(item)
				&& !(path.endsWith("/part") && subscribed(item)))
			return error(NOT_PAID);
		String ticket = Long.toHexString(ids.incrementAndGet()) + Long.toHexString(System.nanoTime());
		tickets.put(ticket, asked);
		if (path.endsWith("/apk"))
			apkTickets.add(ticket);
		if (path.endsWith("/obb"))
			obbTickets.add(ticket);
		JsonObject answer = new JsonObject();
		answer.addProperty("downloadTicket", ticket);
		return answer;
	}

	/** Whether a paid subscription (a "subs" product whose "covers" names the item's type) lets it be played online. */
	private boolean subscribed(JsonObject item) {
		for (JsonElement e : data.getAsJsonArray("skus"))
			if (e.getAsJsonObject().has("covers") && paid.contains(e.getAsJsonObject().get("uuid").getAsLong())
					&& e.getAsJsonObject().getAsJsonArray("covers").contains(item.get("type")))
				return true;
		return false;
	}

	private void download(HttpExchange ex, String ticket) throws Exception {
		Long uuid = tickets.get(ticket);
		if (uuid == null) {
			send(ex, 404, new byte[0], null);
			return;
		}
		byte[] file = obbTickets.contains(ticket) ? obb(items.get(uuid)) : mediaFile(uuid) != null ? mediaFile(uuid) : delivered(items.get(uuid));
		// The server makes no diffs: an APK is always whole, which the app tells by this type.
		String type = apkTickets.contains(ticket) ? "application/vnd.android.package-archive" : "application/octet-stream";
		CRC32 crc = new CRC32();
		crc.update(file);
		ex.getResponseHeaders().add("download-crc", String.valueOf(crc.getValue()));
		if (apkTickets.contains(ticket)) // the app service checks a package (whole or patched) by this one
			ex.getResponseHeaders().add("apk-crc", String.valueOf(crc.getValue()));
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
		if (from > 0 && from < file.length) {
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
			byte[] rest = new byte[file.length - from];
			System.arraycopy(file, from, rest, 0, rest.length);
			send(ex, 206, rest, type);
		} else {
			send(ex, 200, file, type);
		}
	}

	/** A small image in the item's (or category's) colour; the id is the path's last number. */
	private void image(HttpExchange ex, String path) throws Exception {
		String[] parts = path.split("/");
		Color color = Color.LIGHT_GRAY;
		for (int i = parts.length - 1; i >= 0; i--) {
			if (parts[i].matches("\\d+")) {
				JsonObject item = items.get(Long.parseLong(parts[i]));
				if (item != null) {
					color = new Color(Integer.parseInt(item.get("color").getAsString(), 16));
					break;
				}
			}
		}
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				img.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, out.toByteArray(), "image/png");
	}

	// ---- helpers ----

	private boolean hasType(String type) {
		for (JsonElement e : data.getAsJsonArray("categories"))
			if (type.equalsIgnoreCase(e.getAsJsonObject().get("type").getAsString()))
				return true;
		return false;
	}

	private List<JsonObject> select(Predicate<JsonObject> filter, String sort) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject i : items.values())
			if (filter.test(i))
				found.add(i);
		// the list's orders: a by title, f most downloaded, r top rated, n (and any other) newest
		if ("a".equals(sort)) {
			found.sort(Comparator.comparing((JsonObject i) -> i.get("title").getAsString()));
			return found;
		}
		if ("r".equals(sort)) {
			found.sort(Comparator.comparingDouble((JsonObject i) -> {
				JsonObject rate = reviewSummary(i.get("uuid").getAsLong());
				return rate == null ? 0 : rate.get("frate").getAsDouble();
			}).reversed());
			return found;
		}
		String key = sort != null && (sort.equals("f") || sort.toLowerCase().contains("pop")) ? "downloads" : "date";
		found.sort(Comparator.comparingLong((JsonObject i) -> i.get(key).getAsLong()).reversed());
		return found;
	}

	private JsonObject itemList(List<JsonObject> found, JsonObject req) {
		JsonObject answer = new JsonObject();
		answer.add("items", page(sonItems(found), req));
		return answer;
	}

	private JsonArray sonItems(List<JsonObject> found) {
		JsonArray list = new JsonArray();
		for (JsonObject i : found)
			list.add(sonItem(i));
		return list;
	}

	private JsonObject sonItem(JsonObject i) {
		JsonObject s = new JsonObject();
		s.addProperty("uuid", i.get("uuid").getAsLong());
		s.addProperty("title", i.get("title").getAsString());
		s.addProperty("type", i.get("type").getAsString());
		s.addProperty("contentType", i.get("type").getAsString());
		s.addProperty("cost", i.get("cost").getAsLong());
		s.addProperty("shortDesc", i.get("description").getAsString());
		s.addProperty("assetId", i.get("uuid").getAsLong());
		s.addProperty("time", millis(i));
		for (String k : new String[] { "packageName", "versionName", "author" })
			if (i.has(k))
				s.addProperty(k, i.get(k).getAsString());
		if (i.has("versionCode"))
			s.addProperty("versionCode", i.get("versionCode").getAsLong());
		if (i.has("tracks") && isVideo(i)) // a movie or clip with its file can also be watched online
			s.addProperty("streamSupport", true);
		if ("POST".equals(i.get("type").getAsString())) { // a post opens in the app (embed) or as its web page
			s.addProperty("embed", !i.has("page"));
			s.addProperty("url", url() + "post/" + i.get("uuid").getAsLong());
		}
		return s;
	}

	/** The page (pageNumber from 0, pageSize, default 10) of the list. */
	private static JsonArray page(JsonArray all, JsonObject req) {
		int size = pageSize(req);
		int from = pageNumber(req) * size;
		JsonArray page = new JsonArray();
		for (int i = from; i < Math.min(all.size(), from + size); i++)
			page.add(all.get(i));
		return page;
	}

	private static boolean isLastPage(int count, JsonObject req) {
		return (pageNumber(req) + 1) * pageSize(req) >= count;
	}

	private static int pageSize(JsonObject req) {
		return req.has("pageSize") && !req.get("pageSize").isJsonNull() ? req.get("pageSize").getAsInt() : 10;
	}

	private static int pageNumber(JsonObject req) {
		return req.has("pageNumber") && !req.get("pageNumber").isJsonNull() ? req.get("pageNumber").getAsInt() : 0;
	}

	private JsonObject category(long id) {
		for (JsonElement e : data.getAsJsonArray("categories"))
			if (e.getAsJsonObject().get("id").getAsLong() == id)
				return e.getAsJsonObject();
		return null;
	}

	private JsonObject coupon(long id) {
		for (JsonElement e : data.getAsJsonArray("coupons"))
			if (e.getAsJsonObject().get("id").getAsLong() == id)
				return e.getAsJsonObject();
		return null;
	}

	private JsonObject profile(long id) {
		for (JsonElement e : data.getAsJsonArray("accounts"))
			if (e.getAsJsonObject().get("profileId").getAsLong() == id)
				return e.getAsJsonObject();
		return null;
	}

	private JsonObject account(String ticket) {
		if (ticket != null)
			for (JsonElement e : data.getAsJsonArray("accounts"))
				if (ticket.equals(e.getAsJsonObject().get("ticket").getAsString()))
					return e.getAsJsonObject();
		return null;
	}

	/** The item's date (yyyymmdd in the catalogue) in milliseconds. */
	private static long millis(JsonObject item) {
		return java.time.LocalDate.parse(item.get("date").getAsString(), java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
				.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	private static final Map<String, byte[]> apks = new ConcurrentHashMap<>();

	private static byte[] file(JsonObject item) {
		if (item.has("packageName")) // an app: a real package with its name and version (ApkMaker)
			return apks.computeIfAbsent(item.get("packageName").getAsString() + "-" + item.get("versionCode"), key -> ApkMaker.make(item));
		return item.get("file").getAsString().getBytes(StandardCharsets.UTF_8);
	}

	/** A game's main expansion file: 64 KiB of data made from its name (the format of an OBB is the game's own). */
	private static byte[] obb(JsonObject item) {
		byte[] data = new byte[64 * 1024];
		new Random(item.get("dataObb").getAsString().hashCode()).nextBytes(data);
		return data;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static JsonObject error(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", code);
		return o;
	}

	private boolean verify(String json, String ticket, String stan, String sign) {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(deviceKey);
			signature.update(json.getBytes(StandardCharsets.UTF_8));
			if (ticket != null)
				signature.update(ticket.getBytes(StandardCharsets.UTF_8));
			signature.update(stan.getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getDecoder().decode(sign));
		} catch (Exception e) {
			return false;
		}
	}

	/** The JSON part of a multipart body: the part whose headers name application/json. */
	private static String jsonPart(byte[] body, String type) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end > 0 && part.substring(0, end).contains("application/json")) {
				String content = part.substring(end + 4);
				content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
				return new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) {
		try {
			if (type != null)
				ex.getResponseHeaders().add("Content-Type", type);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception ignore) {
		}
		ex.close();
	}
}
