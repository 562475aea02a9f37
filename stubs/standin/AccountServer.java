package standin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.android.cn.NgCommands;
import com.sydelix.alliance.RalnevanAlliance;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the CN/TW account server: the start-up check-and-auth call (SdkChkAndAuthTask)
 * and the weak-account pages that the check sends an unknown device to. It keeps its apps,
 * accounts, SSO tokens and devices in memory.
 * <p>
 * The check verifies the request's OAuth signature (a registered consumer key; 401 otherwise) and
 * its str/sig pair (401 when sig is not the MD5 of str), then decodes str: a known SSO token or
 * device (android_id, imei or serialno) gets login_complete with that account and a new OAuth
 * token; an unknown one gets please_login_view with a view page and a login page on this server.
 * The view page starts a new weak account and the login page logs into a registered one; both end
 * in the page's login-successed command, which binds the device to the account. After a login the
 * SDK's hidden token page (/_sdk_auth, OAuth-signed, with the SDK's device cookie SP_SDK_DEVICE_ID,
 * the SHA-1 of the device id) gets a new OAuth token for the account of that device, sent to the
 * request's oauth_callback; a device bound to no account is sent to please_login.
 * <p>
 * A device of a channel account (registerChannel) gets strong_channel and the channel's redirect
 * URL, which takes the channel's user (uin, username) to login_complete for the account of that
 * user. An app's advertise settings (registerAdvertise) come with its login_complete. The JP check
 * (/_sdk_chk_and_auth) and the token check (/_sdk_chk2) end, like /_sdk_auth, in the page's
 * session_callback command: the credentials of a new OAuth token for the session (the login
 * page's SP_LOGIN cookie, else the device), or please_login. The login page /_lg logs a registered
 * account in; /_logout ends the session of the device. /_data_collect keeps each startup record
 * in {@link #records}; /_send_rc takes an install referrer with a matching str/sig pair.
 */
public class AccountServer {
	public static final String CHK_AND_AUTH = "/_sdk_weak_chk_and_auth";
	public static final String WEAK_VIEW = "/_weak_view";
	public static final String WEAK_REGISTER = "/_weak_reg";
	public static final String WEAK_LOGIN = "/_weak_login";
	public static final String SDK_AUTH = "/_sdk_auth";
	public static final String JP_CHK_AND_AUTH = "/_sdk_chk_and_auth";
	public static final String SDK_CHK2 = "/_sdk_chk2";
	public static final String LOGIN = "/_lg";
	public static final String LOGOUT = "/_logout";
	public static final String DATA_COLLECT = "/_data_collect";
	public static final String SEND_RC = "/_send_rc";
	public static final String WDJ_LOGIN = "/_sdk_wdj_login";
	public static final int EXPIRES_IN = 3600;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Map<String, String> sApps = new HashMap<String, String>();
	private static final Map<String, String> sAdvertise = new HashMap<String, String>();
	private static final Map<String, String> sChannels = new HashMap<String, String>();
	private static final Map<String, String> sChannelUsers = new HashMap<String, String>();
	private static final Map<String, Account> sAccounts = new LinkedHashMap<String, Account>();
	private static final Map<String, String> sTokens = new HashMap<String, String>();
	private static final Map<String, String> sDevices = new HashMap<String, String>();
	private static final Map<String, String> sOAuthSecrets = new HashMap<String, String>();
	private static final Map<String, Map<String, String>> sTickets = new HashMap<String, Map<String, String>>();
	private static int sNextId = 10001;

	/** The startup records received on /_data_collect, in order. */
	public static final List<JSONObject> records = Collections.synchronizedList(new ArrayList<JSONObject>());

	private static class Account {
		String id;
		String nickname;
		String password;
		String token;
		boolean named;
	}

	public static void install() {
		HttpHandler check = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				checkAndAuth(exchange);
			}
		};
		StandInServer.handle(CHK_AND_AUTH, check);
		StandInServer.handle(WDJ_LOGIN, check);
		HttpHandler sessionCheck = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				sessionCheck(exchange);
			}
		};
		StandInServer.handle(SDK_AUTH, sessionCheck);
		StandInServer.handle(JP_CHK_AND_AUTH, sessionCheck);
		StandInServer.handle(SDK_CHK2, sessionCheck);
		StandInServer.handle(LOGIN, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = StandInServer.params(exchange);
				Account account = withPassword(params.get("login_id"), params.get("password"));
				if (!"POST".equals(exchange.getRequestMethod())) {
					loginForm(exchange, LOGIN, null, "");
				} else if (account == null) {
					loginForm(exchange, LOGIN, null, "<p>Wrong login id or password.</p>");
				} else {
					exchange.getResponseHeaders().add("Set-Cookie", "SP_LOGIN=" + account.token + "; Path=/");
					StandInServer.redirect(exchange, NgCommands.NGCOMMAND_SESSION_CALLBACK + "?login_complete=1&user_id=" + encode(account.id));
				}
			}
		});
		StandInServer.handle(LOGOUT, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String deviceHash = cookie(exchange, "SP_SDK_DEVICE_ID");
				synchronized (AccountServer.class) {
					for (String device : new ArrayList<String>(sDevices.keySet())) {
						if (sha1(device).equals(deviceHash)) {
							sDevices.remove(device);
						}
					}
				}
				exchange.getResponseHeaders().add("Set-Cookie", "SP_LOGIN=; Path=/; Max-Age=0");
				page(exchange, "<p>You have logged out.</p>");
			}
		});
		StandInServer.handle(DATA_COLLECT, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					JSONObject record = new JSONObject(new String(Base64.getDecoder().decode(StandInServer.params(exchange).get("data")), "UTF-8"));
					records.add(record);
					StandInServer.sendJson(exchange, new JSONObject().put("result", 1).put("ex", record.toString()).toString());
				} catch (JSONException | RuntimeException e) {
					StandInServer.send(exchange, 400, "text/plain", ("bad data: " + e).getBytes("UTF-8"));
				}
			}
		});
		StandInServer.handle(SEND_RC, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = StandInServer.params(exchange);
				// str is sent unencoded: its '+' arrives as a space
				String str = params.containsKey("str") ? params.get("str").replace(' ', '+') : null;
				boolean signed = str != null && md5(str).substring(0, 16).equals(params.get("sig"));
				StandInServer.send(exchange, signed ? 200 : 401, "text/plain", (signed ? "referrer " + params.get("SP_SDK_INSTALL_REFERRER")
						+ " of user " + params.get("user_id") : "sig does not match str").getBytes("UTF-8"));
			}
		});
		StandInServer.handle(WEAK_VIEW, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String ticket = StandInServer.params(exchange).get("ticket");
				page(exchange, "<p>Play now with a new account, or log in with the button below.</p>"
						+ "<p><a href=\"" + WEAK_REGISTER + "?ticket=" + encode(ticket) + "\">Play now</a></p>"
						+ "<p><a href=\"" + NgCommands.NGCOMMAND_CLOSEAPP + "\">Exit</a></p>");
			}
		});
		StandInServer.handle(WEAK_REGISTER, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = StandInServer.params(exchange);
				Account account = newAccount(null, null, null);
				loginSuccessed(exchange, account, params.get("ticket"));
			}
		});
		StandInServer.handle(WEAK_LOGIN, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = StandInServer.params(exchange);
				String ticket = params.get("ticket");
				if (!"POST".equals(exchange.getRequestMethod())) {
					loginForm(exchange, WEAK_LOGIN, ticket, "");
					return;
				}
				Account account = withPassword(params.get("login_id"), params.get("password"));
				if (account == null) {
					loginForm(exchange, WEAK_LOGIN, ticket, "<p>Wrong login id or password.</p>");
				} else {
					loginSuccessed(exchange, account, ticket);
				}
			}
		});
	}

	/** Forgets every app, account, token, device and ticket, as a new server would. */
	public static synchronized void reset() {
		sApps.clear();
		sAdvertise.clear();
		sChannels.clear();
		sChannelUsers.clear();
		records.clear();
		sAccounts.clear();
		sTokens.clear();
		sDevices.clear();
		sOAuthSecrets.clear();
		sTickets.clear();
		sNextId = 10001;
	}

	/** Registers a game app: only requests signed with a registered consumer key are answered. */
	public static synchronized void registerApp(String consumerKey, String consumerSecret) {
		sApps.put(consumerKey, consumerSecret);
	}

	/** The app's advertise settings, as RalnevanAdvertise parses them, sent with its logins. */
	public static synchronized void registerAdvertise(String consumerKey, String advertise) {
		sAdvertise.put(consumerKey, advertise);
	}

	/** The account of the device (android_id, imei or serialno) is one of the channel's (e.g. wdj). */
	public static synchronized void registerChannel(String device, String channel) {
		sChannels.put(device, channel);
	}

	/**
	 * Registers an account that logs in with its user id and password (password may be null) and,
	 * if device is not null, the device id (android_id, imei or serialno) that it is known on.
	 * Returns the account's SSO token.
	 */
	public static synchronized String registerUser(String userId, String nickname, String password, String device) {
		Account account = newAccount(userId, nickname, password);
		if (device != null) {
			sDevices.put(device, account.id);
		}
		return account.token;
	}

	/** The user id that the device is known as, or null. */
	public static synchronized String userOfDevice(String device) {
		return sDevices.get(device);
	}

	/** A login with user id and password: a new OAuth token of the account and its secret, or null when they do not match. */
	public static synchronized String[] login(String userId, String password) {
		Account account = withPassword(userId, password);
		return account == null ? null : newOAuthToken(account);
	}

	private static synchronized Account account(String userId) {
		return userId == null ? null : sAccounts.get(userId);
	}

	/** The account of the user id if it logs in with the password, or null. */
	private static synchronized Account withPassword(String userId, String password) {
		Account account = account(userId);
		return account == null || account.password == null || !account.password.equals(password) ? null : account;
	}

	private static synchronized Account newAccount(String userId, String nickname, String password) {
		Account account = new Account();
		account.id = userId != null ? userId : Integer.toString(sNextId++);
		account.named = nickname != null;
		account.nickname = nickname != null ? nickname : "player" + account.id;
		account.password = password;
		account.token = "sso-" + account.id + "-" + Long.toHexString(RANDOM.nextLong());
		sAccounts.put(account.id, account);
		sTokens.put(account.token, account.id);
		return account;
	}

	private static void checkAndAuth(HttpExchange exchange) throws IOException {
		Map<String, String> params = StandInServer.params(exchange);
		String str = params.get("str");
		String refused = refusal(exchange, params);
		if (refused == null && (str == null || !md5(str).substring(0, 16).equals(params.get("sig")))) {
			refused = "sig does not match str";
		}
		if (refused != null) {
			StandInServer.send(exchange, 401, "text/plain", refused.getBytes("UTF-8"));
			return;
		}
		// str is "key=value&..." with raw values (SdkChkAndAuthRequest.getQueryStrings), in base64.
		Map<String, String> device = new HashMap<String, String>();
		for (String pair : new String(Base64.getDecoder().decode(str), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				device.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		try {
			JSONObject answer = new JSONObject();
			answer.put("naked_flag", "0");
			// the channel's redirect URL names the channel user, whose account logs in
			boolean channelLogin = exchange.getRequestURI().getPath().equals(WDJ_LOGIN);
			Account account = channelLogin ? channelAccount(RalnevanAlliance.CHANNEL_WDJ, device) : known(device);
			String channel = channelLogin ? null : channel(device);
			if (channel != null) {
				answer.put("sdk_chk_type", "please_login");
				answer.put("strong_channel", channel);
				answer.put("redirect_url", "_sdk_" + channel + "_login");
			} else if (account == null) {
				String ticket = ticket(device);
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
				answer.put("sdk_chk_type", "please_login_view");
				answer.put("view_url", base + WEAK_VIEW + "?ticket=" + ticket);
				answer.put("btn_url", base + WEAK_LOGIN + "?ticket=" + ticket);
			} else {
				String[] oauth = newOAuthToken(account);
				String oauthToken = oauth[0];
				String oauthSecret = oauth[1];
				answer.put("sdk_chk_type", "login_complete");
				answer.put("user_id", account.id);
				answer.put("user_name", account.nickname);
				answer.put("token", account.token);
				answer.put("chg_flg", account.named ? "1" : "0");
				answer.put("oauth_token", oauthToken);
				answer.put("oauth_token_secret", oauthSecret);
				answer.put("oauth_expires_in", Integer.toString(EXPIRES_IN));
				answer.put("credentialsInfo", credentials(oauth));
				answer.put("app_info", appInfo(device.get("game_id")));
				answer.put("resume_pop_flag", "1");
				synchronized (AccountServer.class) {
					answer.putOpt("advertise", sAdvertise.get(params.get("oauth_consumer_key")));
				}
				// the login session, which the push server takes as the user's XMPP login
				exchange.getResponseHeaders().add("Set-Cookie", "SP_LOGIN=" + account.token + "; Path=/");
			}
			StandInServer.sendJson(exchange, answer.toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static String credentials(String[] oauth) throws JSONException {
		return new JSONObject().put("token", oauth[0]).put("token_secret", oauth[1]).put("expires_in", EXPIRES_IN).toString();
	}

	private static String appInfo(String gameId) throws JSONException {
		return new JSONObject().put("app_id", gameId).toString();
	}

	/**
	 * A session check of the login pages (token page, JP check, token check): a page that ends in
	 * the token page's oauth_callback, or else the session_callback command, with the user and a new
	 * OAuth token, or in session_callback with please_login when the request has no session.
	 */
	private static void sessionCheck(HttpExchange exchange) throws IOException {
		Map<String, String> params = StandInServer.params(exchange);
		String refused = refusal(exchange, params);
		if (refused != null) {
			StandInServer.send(exchange, 401, "text/plain", refused.getBytes("UTF-8"));
			return;
		}
		Account account = session(exchange);
		if (account == null) {
			StandInServer.redirect(exchange, NgCommands.NGCOMMAND_SESSION_CALLBACK + "?please_login=1");
			return;
		}
		try {
			if (exchange.getRequestURI().getPath().equals(SDK_AUTH)) {
				String[] oauth = newOAuthToken(account);
				StandInServer.redirect(exchange, params.get("oauth_callback") + "?user_id=" + encode(account.id) + "&oauth_token=" + encode(oauth[0])
						+ "&oauth_token_secret=" + encode(oauth[1]) + "&oauth_expires_in=" + EXPIRES_IN + "&app_info=" + encode(appInfo(params.get("game_id"))));
				return;
			}
			StandInServer.redirect(exchange, NgCommands.NGCOMMAND_SESSION_CALLBACK + "?user_id=" + encode(account.id)
					+ "&credentialsInfo=" + encode(credentials(newOAuthToken(account))) + "&appInfo=" + encode(appInfo(params.get("game_id"))));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The account of the request's login session (cookie SP_LOGIN), else of its device (cookie SP_SDK_DEVICE_ID), or null. */
	private static synchronized Account session(HttpExchange exchange) throws IOException {
		String userId = sTokens.get(cookie(exchange, "SP_LOGIN"));
		String deviceHash = cookie(exchange, "SP_SDK_DEVICE_ID");
		for (Map.Entry<String, String> device : sDevices.entrySet()) {
			if (userId == null && sha1(device.getKey()).equals(deviceHash)) {
				userId = device.getValue();
			}
		}
		return account(userId);
	}

	private static String cookie(HttpExchange exchange, String name) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		for (String cookie : (cookies == null ? "" : cookies).split(";")) {
			if (cookie.trim().startsWith(name + "=")) {
				return cookie.trim().substring(name.length() + 1);
			}
		}
		return null;
	}

	/** A new OAuth token of the account and its secret. */
	private static synchronized String[] newOAuthToken(Account account) {
		String[] oauth = { "oat-" + account.id + "-" + Long.toHexString(RANDOM.nextLong()), Long.toHexString(RANDOM.nextLong()) };
		sOAuthSecrets.put(oauth[0], oauth[1]);
		return oauth;
	}

	/** Why the OAuth signature is refused, or null when it checks out. */
	private static synchronized String refusal(HttpExchange exchange, Map<String, String> params) throws IOException {
		String consumerSecret = sApps.get(params.get("oauth_consumer_key"));
		if (consumerSecret == null) {
			return "unknown consumer key " + params.get("oauth_consumer_key");
		}
		String tokenSecret = "";
		if (params.containsKey("oauth_token")) {
			tokenSecret = sOAuthSecrets.get(params.get("oauth_token"));
			if (tokenSecret == null) {
				return "unknown oauth token";
			}
		}
		TreeMap<String, String> signed = new TreeMap<String, String>(params);
		String signature = signed.remove("oauth_signature");
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : signed.entrySet()) {
			query.append(query.length() > 0 ? "&" : "").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
		String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(query.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
			return expected.equals(signature) ? null : "bad oauth signature";
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** The account of the request's SSO token, else of one of its device ids, else null. */
	private static synchronized Account known(Map<String, String> device) {
		String userId = sTokens.get(device.get("token"));
		for (String key : new String[] { "android_id", "imei", "serialno" }) {
			String id = device.get(key);
			if (userId == null && id != null && id.length() > 0 && !id.equals("unknown")) {
				userId = sDevices.get(id);
			}
		}
		return account(userId);
	}

	/** The channel of the check's device, or null. */
	private static synchronized String channel(Map<String, String> device) {
		String channel = null;
		for (String key : new String[] { "android_id", "imei", "serialno" }) {
			if (channel == null && device.get(key) != null) {
				channel = sChannels.get(device.get(key));
			}
		}
		return channel;
	}

	/** The account of the channel's user (uin) that the channel login names; a new one the first time. */
	private static synchronized Account channelAccount(String channel, Map<String, String> login) {
		String uin = login.get("uin");
		if (uin == null) {
			return null;
		}
		Account account = account(sChannelUsers.get(channel + ":" + uin));
		if (account == null) {
			account = newAccount(null, login.get("username"), null);
			sChannelUsers.put(channel + ":" + uin, account.id);
		}
		return account;
	}

	/** A ticket of the view and login pages, standing for the device ids of the check. */
	private static synchronized String ticket(Map<String, String> device) {
		String ticket = Long.toHexString(RANDOM.nextLong());
		sTickets.put(ticket, device);
		return ticket;
	}

	private static void loginSuccessed(HttpExchange exchange, Account account, String ticket) throws IOException {
		synchronized (AccountServer.class) {
			Map<String, String> device = ticket == null ? null : sTickets.remove(ticket);
			for (String key : new String[] { "android_id", "imei", "serialno" }) {
				String id = device == null ? null : device.get(key);
				if (id != null && id.length() > 0 && !id.equals("unknown")) {
					sDevices.put(id, account.id);
				}
			}
		}
		StandInServer.redirect(exchange, NgCommands.NGCOMMAND_ONLOGINSUCCESSED + "?login_complete=1&user_id=" + encode(account.id)
				+ "&token=" + encode(account.token) + "&nickname=" + encode(account.nickname) + "&chg_flg=" + (account.named ? "1" : "0"));
	}

	private static void loginForm(HttpExchange exchange, String action, String ticket, String message) throws IOException {
		page(exchange, message + "<form method=\"post\" action=\"" + action + "\">"
				+ "<input type=\"hidden\" name=\"ticket\" value=\"" + (ticket == null ? "" : ticket) + "\">"
				+ "<p>Login id <input name=\"login_id\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
				+ "<p><input type=\"submit\" value=\"Log in\"></p></form>");
	}

	private static void page(HttpExchange exchange, String body) throws IOException {
		String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>";
		StandInServer.send(exchange, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
	}

	private static String md5(String text) throws IOException {
		return digest("MD5", text);
	}

	private static String sha1(String text) throws IOException {
		return digest("SHA-1", text);
	}

	private static String digest(String algorithm, String text) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Percent-encoding of RFC 3986, as OAuth signs it. */
	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
