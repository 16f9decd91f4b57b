// Stand-in for the app's account server, which can't be had here. It listens on 127.0.0.1 and does
// the server's work from data.json beside it (servers, plans, offers, seed accounts) and from what it
// is sent. Accounts, sessions and orders made while it runs live in memory.
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AccountServer {
	private final JSONObject data;
	private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
	private int lastOrder;
	private HttpServer http;

	public AccountServer() throws IOException, JSONException {
		data = new JSONObject(read(AccountServer.class.getResourceAsStream("data.json")));
		JSONArray seed = data.getJSONArray("accounts");
		for (int i = 0; i < seed.length(); i++) {
			JSONObject account = seed.getJSONObject(i);
			account.put("expiresAt", System.currentTimeMillis() + 1000L * account.optLong("seconds"));
			accounts.put(account.getString("username"), account);
			JSONArray devices = account.optJSONArray("devices");
			for (int d = 0; devices != null && d < devices.length(); d++)
				sessions.put(UUID.randomUUID().toString(), new JSONObject().put("username", account.getString("username")).put("identifier", devices.getString(d)));
		}
	}

	/** Starts listening on 127.0.0.1 at the port given (0 takes a free one) and returns the port. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The push token the account's last login sent, or null. */
	public synchronized String notificationToken(String username) {
		return accounts.get(username).optString("notification_token", null);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			Map<String, String> form = parseForm(read(exchange.getRequestBody()));
			String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
			String method = exchange.getRequestMethod();
			synchronized (this) {
				reply = route(method, path, form, exchange.getRemoteAddress().getAddress().getHostAddress()).toString();
			}
		} catch (JSONException e) {
			reply = "{\"status\":\"failed\"}";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject route(String method, String[] path, Map<String, String> form, String clientIp) throws JSONException {
		String first = path[0];
		if (method.equals("POST") && first.equals("auth"))
			return login(form, clientIp);
		if (method.equals("POST") && first.equals("user") && path.length == 1)
			return register(form);
		if (method.equals("POST") && first.equals("user") && path.length == 2 && path[1].equals("forgot-password"))
			return resetPassword(form.get("email"));
		if (method.equals("PUT") && first.equals("user") && path.length == 3 && path[1].equals("login"))
			return applySettings(sessionAccount(path[2]), form);
		if (first.equals("order") && path.length == 3 && path[1].equals("login")) {
			JSONObject account = sessionAccount(path[2]);
			return method.equals("POST") ? preOrder(account, form) : postOrder(account, form);
		}
		if (method.equals("GET") && first.equals("order") && path.length == 7 && path[2].equals("vitreview"))
			return claimReviewGift(sessionAccount(path[6]), path[4]);
		return status(false);
	}

	private JSONObject login(Map<String, String> form, String clientIp) throws JSONException {
		JSONObject account = accounts.get(form.get("username"));
		if (account == null || !account.getString("password").equals(form.get("password")))
			return status(false);
		String username = account.getString("username");
		String identifier = form.get("identifier");
		account.put("notification_token", form.get("notification_token"));
		Set<String> otherDevices = new HashSet<String>();
		for (Map.Entry<String, JSONObject> session : sessions.entrySet().toArray(new Map.Entry[0])) {
			JSONObject s = session.getValue();
			if (!s.getString("username").equals(username))
				continue;
			if (s.getString("identifier").equals(identifier))
				sessions.remove(session.getKey());
			else
				otherDevices.add(s.getString("identifier"));
		}
		// A login the app refuses for too many devices takes no device slot.
		String sessionId = UUID.randomUUID().toString();
		if (otherDevices.size() < data.getInt("maxSimultaneousUse"))
			sessions.put(sessionId, new JSONObject().put("username", username).put("identifier", identifier));

		boolean premium = account.getBoolean("premium");
		boolean monthly = monthly(account);
		long seconds = Math.max(0, (account.getLong("expiresAt") - System.currentTimeMillis() + 999) / 1000);
		long bytes = Math.max(0, account.optLong("bytes"));
		JSONArray offers = new JSONArray();
		JSONArray offerIds = account.optJSONArray("offers");
		for (int i = 0; offerIds != null && i < offerIds.length(); i++)
			offers.put(data.getJSONObject("offers").getJSONObject(offerIds.getString(i)));

		JSONObject reply = status(true);
		reply.put("sessionId", sessionId);
		reply.put("expire", (monthly ? seconds : bytes) == 0 ? "1" : "0");
		reply.put("clientIp", clientIp);
		reply.put("account", new JSONObject().put("is_premium", premium ? "1" : "0"));
		reply.put("servers", data.getJSONArray("servers"));
		reply.put("premiumServers", data.getJSONArray("premiumServers"));
		if (account.optBoolean("discount"))
			reply.put("discount", data.getJSONObject("discount"));
		reply.put("maxSimultaneousUse", String.valueOf(data.getInt("maxSimultaneousUse")));
		reply.put("simultaneousUse", String.valueOf(otherDevices.size()));
		reply.put("offers", offers);
		reply.put("deviceConfig", new JSONObject().put("adblocker", account.optString("adblocker", "0")).put("compression", account.optString("compression", "0")));
		JSONObject detail = new JSONObject().put("seconds", seconds).put("bytes", bytes)
				.put("remained", seconds / 86400 + " days").put("traffic", bytes / 1000000 + " MB");
		reply.put("planInUse", new JSONObject().put("type", monthly ? "Monthly" : "Data").put("detail", detail));
		reply.put("plans", data.getJSONObject("plans"));
		return reply;
	}

	private JSONObject register(Map<String, String> form) throws JSONException {
		String username = form.get("username");
		JSONArray usernameErrors = new JSONArray();
		JSONArray confirmErrors = new JSONArray();
		if (accounts.containsKey(username))
			usernameErrors.put("recordFound");
		if (!String.valueOf(form.get("password")).equals(form.get("confirm_password")))
			confirmErrors.put("not_the_same");
		if (usernameErrors.length() > 0 || confirmErrors.length() > 0) {
			JSONObject errors = new JSONObject().put("username", usernameErrors).put("confirm_password", confirmErrors);
			return status(false).put("errors", errors);
		}
		JSONObject account = new JSONObject().put("username", username).put("password", form.get("password"))
				.put("premium", false).put("bytes", data.getLong("newAccountBytes")).put("expiresAt", 0L);
		accounts.put(username, account);
		return status(true).put("congratulationPage", "Welcome, " + username + "! Your Lite account is ready.");
	}

	/** Gives a known account a new random password, and writes the mail that sends it to standard output. */
	private JSONObject resetPassword(String email) throws JSONException {
		JSONObject account = email == null ? null : accounts.get(email);
		if (account == null)
			return status(false);
		String password = UUID.randomUUID().toString().substring(0, 8);
		account.put("password", password);
		System.out.println("To: " + email + "\nYour new password: " + password);
		return status(true);
	}

	private JSONObject applySettings(JSONObject account, Map<String, String> form) throws JSONException {
		if (account == null || !account.getBoolean("premium"))
			return status(false);
		account.put("adblocker", "1".equals(form.get("adblocker")) ? "1" : "0");
		account.put("compression", "1".equals(form.get("compression")) ? "1" : "0");
		JSONObject config = new JSONObject().put("adblocker", account.get("adblocker")).put("compression", account.get("compression"));
		return status(true).put("config", config);
	}

	private JSONObject preOrder(JSONObject account, Map<String, String> form) throws JSONException {
		JSONObject plan = findPlan(form.get("plan_name"));
		if (account == null || plan == null)
			return status(false);
		String id = String.valueOf(++lastOrder);
		orders.put(id, new JSONObject().put("username", account.getString("username")).put("plan", plan).put("paid", false));
		return status(true).put("id", id);
	}

	private JSONObject postOrder(JSONObject account, Map<String, String> form) throws JSONException {
		String id = form.get("id");
		JSONObject order = id == null ? null : orders.get(id);
		if (account == null || order == null || order.getBoolean("paid") || !order.getString("username").equals(account.getString("username")))
			return status(false);
		boolean paid;
		if (form.containsKey("receipt")) {
			JSONObject signedData = new JSONObject(new JSONObject(form.get("receipt")).getString("signedData"));
			paid = signedData.optString("developerPayload").startsWith(id);
		} else {
			paid = !isEmpty(form.get("userid")) && !isEmpty(form.get("purchaseToken"));
		}
		if (!paid)
			return status(false);
		order.put("paid", true);
		JSONObject plan = order.getJSONObject("plan");
		if (plan.has("bytes")) {
			// A Data plan gives its traffic, added to what a Data plan in use has left.
			long from = account.getBoolean("premium") && !monthly(account) ? account.getLong("bytes") : 0;
			account.put("bytes", from + plan.getLong("bytes"));
		} else {
			addTime(account, plan.getLong("seconds"));
		}
		account.put("premium", true);
		account.put("dataPlan", plan.has("bytes"));
		return status(true);
	}

	private JSONObject claimReviewGift(JSONObject account, String secret) throws JSONException {
		if (account == null || account.optBoolean("reviewClaimed") || !secret.equals(md5(account.getString("username") + data.getString("reviewSalt"))))
			return status(false);
		account.put("reviewClaimed", true);
		JSONObject gift = data.getJSONObject("reviewGift");
		if (monthly(account))
			addTime(account, gift.getLong("seconds"));
		else
			account.put("bytes", account.getLong("bytes") + gift.getLong("bytes"));
		return status(true);
	}

	/** A premium account counts time unless its plan in use is a Data plan; any other account counts bytes. */
	private static boolean monthly(JSONObject account) throws JSONException {
		return account.getBoolean("premium") && !account.optBoolean("dataPlan");
	}

	/** Adds premium time to what a Monthly plan in use has left, else starts it now. */
	private static void addTime(JSONObject account, long seconds) throws JSONException {
		long now = System.currentTimeMillis();
		long from = monthly(account) ? Math.max(now, account.getLong("expiresAt")) : now;
		account.put("expiresAt", from + 1000L * seconds);
	}

	private JSONObject sessionAccount(String sessionId) throws JSONException {
		JSONObject session = sessions.get(sessionId);
		return session == null ? null : accounts.get(session.getString("username"));
	}

	private JSONObject findPlan(String planName) throws JSONException {
		JSONObject plans = data.getJSONObject("plans");
		for (String type : new String[] { "Monthly", "Data" }) {
			JSONArray list = plans.getJSONArray(type);
			for (int i = 0; i < list.length(); i++)
				if (list.getJSONObject(i).getString("plan_name").equals(planName))
					return list.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject status(boolean success) throws JSONException {
		return new JSONObject().put("status", success ? "success" : "failed");
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}
}
