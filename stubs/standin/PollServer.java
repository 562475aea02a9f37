package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the CN web host's poll, ad, shortcut and statistics answers (poll.WEBHOST and
 * WEBHOST, both on StandInServer), for the apps and users of stubs/standin/poll.json:
 * - GET /_api_get_button_list?user_id&app_id&dev_id&version&aff_code: the app's menu buttons
 *   (image, link on the requested host, open type, the user's state), the announcement settings,
 *   the share channels and, for a user due a share popup, the popup's page; updated=1 when the
 *   app's list version is not the one the request says it has.
 * - POST /_update_btn_info (app_id, user_id, dev_id, version, aff_code): the user's button states
 *   (a button with news carries its notice image), updated=1 when they differ from the states last
 *   reported to this user; the user's freeze state; the announcements queued for the user since
 *   the last poll.
 * - GET /_api_get_advertise?game_id&position_id&user_id: the app's ad of that position.
 * - POST /_returnShortResult (device_id, app_id, user_id, aff_code): whether the app creates the
 *   desktop shortcut, and whether it asks the player first.
 * - /_statistic, /_share_analyse and /_cross_api_close_page: answered with result 1; kept, like
 *   every request here, in {@link #requests}. The push statistics go to the fixed host
 *   stats.example on port 80, which stubs/hosts gives a loopback address of its own: its
 *   /_statistic is served there too.
 * - /_img/RRGGBB.png: a plain 64x64 image of that colour (the art of the buttons and the ad).
 * Tests set a user's freeze, news, share popup and announcements through the static setters. The
 * ad's host is fixed per region in CNAdController: it reaches this server through the JVM's
 * proxy selector (StandInServer.proxy).
 */
public class PollServer {
	public static final List<String> PROXIED_HOSTS = Arrays.asList("ralnevan.cn", "ralnevan.tw");
	private static final String DATA_FILE = "stubs/standin/poll.json";

	/** Each request received: "PATH?QUERY" plus "&BODY" for a form POST, in order. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static final String STATS_HOST = "stats.example";

	private static JSONObject sApps;
	private static HttpServer sStats;
	private static final Map<String, User> sUsers = new HashMap<String, User>();

	private static class User {
		String freezeMessage;
		boolean share;
		final List<JSONObject> announcements = new ArrayList<JSONObject>();
		final Map<String, Integer> states = new HashMap<String, Integer>();
		Map<String, Integer> reported = new HashMap<String, Integer>();
	}

	public static synchronized void install() {
		load();
		StandInServer.handle("/_api_get_button_list", new Handler() {
			String answer(Map<String, String> params, String host) throws JSONException {
				return buttonList(params, host);
			}
		});
		StandInServer.handle("/_update_btn_info", new Handler() {
			String answer(Map<String, String> params, String host) throws JSONException {
				return updateButtonInfo(params, host);
			}
		});
		StandInServer.handle("/_api_get_advertise", new Handler() {
			String answer(Map<String, String> params, String host) throws JSONException {
				return advertise(params, host);
			}
		});
		StandInServer.handle("/_returnShortResult", new Handler() {
			String answer(Map<String, String> params, String host) throws JSONException {
				return shortcut(params);
			}
		});
		Handler report = new Handler() {
			String answer(Map<String, String> params, String host) {
				return "{\"result\":1}";
			}
		};
		StandInServer.handle("/_statistic", report);
		StandInServer.handle("/_share_analyse", report);
		if (sStats == null) {
			try {
				sStats = HttpServer.create(new InetSocketAddress(InetAddress.getByName(STATS_HOST), 80), 0);
				sStats.createContext("/_statistic", report);
				sStats.start();
			} catch (IOException e) {
				System.out.println("PollServer: port 80 of " + STATS_HOST + " not available, push statistics will fail: " + e);
			}
		}
		StandInServer.handle("/_cross_api_close_page", report);
		StandInServer.handle("/_img/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String name = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
				if (!name.matches("[0-9a-fA-F]{6}")) {
					StandInServer.send(exchange, 404, "text/plain", ("no such image: " + name).getBytes("UTF-8"));
					return;
				}
				StandInServer.send(exchange, 200, "image/png", png(64, 64, Integer.parseInt(name, 16)));
			}
		});
		StandInServer.proxy(PROXIED_HOSTS);
	}

	private static void load() {
		if (sApps == null) {
			reset();
		}
	}

	/** Back to the data file: no user state, no requests. */
	public static synchronized void reset() {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DATA_FILE).toPath()), "UTF-8"));
			sApps = data.getJSONObject("apps");
			sUsers.clear();
			JSONObject users = data.getJSONObject("users");
			for (Iterator<String> it = users.keys(); it.hasNext();) {
				String id = it.next();
				JSONObject u = users.getJSONObject(id);
				User user = user(id);
				user.freezeMessage = u.optString("freeze_message", null);
				user.share = u.optBoolean("share");
				JSONArray announcements = u.optJSONArray("announcements");
				for (int i = 0; announcements != null && i < announcements.length(); i++) {
					user.announcements.add(announcements.getJSONObject(i));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		requests.clear();
	}

	/** Freezes the user's account with that message (null: the account is not frozen). */
	public static synchronized void freeze(String userId, String message) {
		user(userId).freezeMessage = message;
	}

	/** Queues an announcement of one coloured text (#RRGGBBAA) with its link (null: none) for the user. */
	public static synchronized void announce(String userId, String href, String color, String text) {
		try {
			JSONObject item = new JSONObject().put("color", color).put("text", text);
			JSONObject announcement = new JSONObject().put("content", new JSONArray().put(item));
			user(userId).announcements.add(href == null ? announcement : announcement.put("href", href));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the user's next button list offers the share popup. */
	public static synchronized void setShare(String userId, boolean share) {
		user(userId).share = share;
	}

	/** Gives the user news on the button: its state becomes 2 and it shows its notice image. */
	public static synchronized void setNews(String userId, String buttonId) {
		user(userId).states.put(buttonId, 2);
	}

	/** The app's shortcut answer: whether one is created and whether the player is asked first. */
	public static synchronized void setShortcut(String appId, boolean open, boolean confirm, String text) {
		load();
		try {
			sApps.getJSONObject(appId).put("shortcut",
					new JSONObject().put("open", open ? 1 : 0).put("confirm", confirm ? 1 : 0).put("text", text));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The requests received on that path, in order. */
	public static List<String> requests(String path) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String request : requests) {
				if (request.startsWith(path + "?")) {
					found.add(request);
				}
			}
		}
		return found;
	}

	private abstract static class Handler implements HttpHandler {
		abstract String answer(Map<String, String> params, String host) throws JSONException;

		public void handle(HttpExchange exchange) throws IOException {
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> params = new HashMap<String, String>();
			StandInServer.parse(query, params);
			String body = "";
			if ("POST".equals(exchange.getRequestMethod())) {
				body = new String(StandInServer.body(exchange), "UTF-8");
				StandInServer.parse(body, params);
			}
			String path = exchange.getRequestURI().getPath();
			requests.add(path + "?" + (query == null ? "" : query) + (body.length() == 0 ? "" : "&" + body));
			try {
				String answer;
				synchronized (PollServer.class) {
					answer = answer(params, exchange.getRequestHeaders().getFirst("Host"));
				}
				if (answer == null) {
					StandInServer.send(exchange, 404, "text/plain", ("no such app or user: " + params).getBytes("UTF-8"));
				} else {
					StandInServer.sendJson(exchange, answer);
				}
			} catch (JSONException e) {
				StandInServer.send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
			}
		}
	}

	private static User user(String userId) {
		load();
		User user = sUsers.get(userId);
		if (user == null) {
			user = new User();
			sUsers.put(userId, user);
		}
		return user;
	}

	/** The user's state of each button of the app: its news, else the app's default. */
	private static Map<String, Integer> states(JSONObject app, User user) throws JSONException {
		Map<String, Integer> states = new HashMap<String, Integer>();
		JSONArray buttons = app.getJSONArray("buttons");
		for (int i = 0; i < buttons.length(); i++) {
			String id = buttons.getJSONObject(i).getString("id");
			Integer state = user.states.get(id);
			states.put(id, state != null ? state : buttons.getJSONObject(i).getInt("status"));
		}
		return states;
	}

	private static String image(String host, String color) {
		return "http://" + host + "/_img/" + color + ".png";
	}

	private static String buttonList(Map<String, String> params, String host) throws JSONException {
		JSONObject app = sApps.optJSONObject(String.valueOf(params.get("app_id")));
		String userId = params.get("user_id");
		if (app == null || userId == null) {
			return null;
		}
		User user = user(userId);
		String webHost = host.startsWith("poll.") ? host.substring(5) : host;
		JSONObject answer = new JSONObject();
		answer.put("broadcast_init", app.getJSONObject("broadcast_init"));
		answer.put("share_channel", app.getJSONObject("share_channel").toString());
		answer.put("invite_pop_url", user.share ? "http://" + webHost + "/_invite_pop?app_id=" + params.get("app_id")
				+ "&user_id=" + userId : "");
		boolean updated = !app.getString("version").equals(params.get("version"));
		answer.put("updated", updated ? 1 : 0);
		if (updated) {
			Map<String, Integer> states = states(app, user);
			JSONArray list = new JSONArray();
			JSONArray buttons = app.getJSONArray("buttons");
			for (int i = 0; i < buttons.length(); i++) {
				JSONObject b = buttons.getJSONObject(i);
				list.put(new JSONObject().put("id", b.getString("id")).put("image_url", image(host, b.getString("image")))
						.put("link_url", "http://" + webHost + b.getString("link")).put("open_type", b.getInt("open_type"))
						.put("btn_status", states.get(b.getString("id"))));
			}
			answer.put("button_list", list);
			user.reported = states;
		}
		return answer.toString();
	}

	private static String updateButtonInfo(Map<String, String> params, String host) throws JSONException {
		JSONObject app = sApps.optJSONObject(String.valueOf(params.get("app_id")));
		String userId = params.get("user_id");
		if (app == null || userId == null) {
			return null;
		}
		User user = user(userId);
		Map<String, Integer> states = states(app, user);
		JSONObject answer = new JSONObject().put("result", 1).put("updated", states.equals(user.reported) ? 0 : 1);
		user.reported = states;
		JSONArray list = new JSONArray();
		JSONArray buttons = app.getJSONArray("buttons");
		for (int i = 0; i < buttons.length(); i++) {
			JSONObject b = buttons.getJSONObject(i);
			JSONObject item = new JSONObject().put("id", b.getString("id")).put("btn_status", states.get(b.getString("id")));
			list.put(states.get(b.getString("id")) == 2 ? item.put("notice_img", image(host, b.getString("notice_image"))) : item);
		}
		answer.put("button_list", list);
		answer.put("freeze_info", new JSONObject().put("freeze_status", user.freezeMessage != null ? "1" : "0")
				.put("freeze_message", user.freezeMessage != null ? user.freezeMessage : ""));
		JSONArray messages = new JSONArray();
		String webHost = host.startsWith("poll.") ? host.substring(5) : host;
		for (JSONObject announcement : user.announcements) {
			JSONObject message = new JSONObject(announcement.toString());
			if (message.has("href") && message.getString("href").startsWith("/")) {
				message.put("href", "http://" + webHost + message.getString("href"));
			}
			messages.put(message);
		}
		user.announcements.clear();
		answer.put("broadcast_message", messages);
		return answer.toString();
	}

	private static String advertise(Map<String, String> params, String host) throws JSONException {
		JSONObject app = sApps.optJSONObject(String.valueOf(params.get("game_id")));
		JSONObject ad = app == null ? null : app.getJSONObject("ads").optJSONObject(String.valueOf(params.get("position_id")));
		if (ad == null) {
			return "{\"response\":[]}";
		}
		return new JSONObject().put("response", new JSONArray().put(new JSONObject().put("advid", ad.getString("advid"))
				.put("img_src", image(host, ad.getString("image"))).put("href", "http://" + host + ad.getString("link")
						+ "&user_id=" + params.get("user_id")))).toString();
	}

	private static String shortcut(Map<String, String> params) throws JSONException {
		JSONObject app = sApps.optJSONObject(String.valueOf(params.get("app_id")));
		if (app == null) {
			return "{\"success\":0}";
		}
		JSONObject shortcut = app.getJSONObject("shortcut");
		return new JSONObject().put("success", 1).put("open_flag", shortcut.getInt("open"))
				.put("confirm_flag", shortcut.getInt("confirm")).put("confirm_text", shortcut.optString("text")).toString();
	}

	/** A PNG of one colour. */
	private static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
		for (int y = 0; y < height; y++) {
			deflate.write(0);
			for (int x = 0; x < width; x++) {
				deflate.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
			}
		}
		deflate.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(png, "IDAT", raw.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		png.write(ByteBuffer.allocate(4).putInt(data.length).array());
		png.write(type.getBytes("US-ASCII"));
		png.write(data);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
