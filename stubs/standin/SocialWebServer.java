package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ralnevan.android.cn.NgCommands;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the CN web host's pages that the social calls reach over HTTP themselves. The
 * session is the player the native core has logged in.
 * <ul>
 * <li>/_new_feed (social.cn.Feeds): the feed page for the game's title and content; with
 * no_ui_flag=1 the feed is posted at once and answered with a redirect (302) to the app's feed
 * list, /_feeds. A feed without an app or a title is refused (400).</li>
 * <li>/_score_reg_sdk (social.cn.RankingApi): a score whose hash is sha1(user:game:secret:score)
 * of the session's player is kept as that player's best and answered with a redirect to the
 * send-score command with send_complete; a wrong hash is refused (403), a score that is no
 * number too (400).</li>
 * </ul>
 */
public class SocialWebServer {
	public static final String NEW_FEED = "/_new_feed";
	public static final String FEEDS = "/_feeds";
	public static final String SCORE_REG = "/_score_reg_sdk";

	private static final List<Map<String, String>> sFeeds = new ArrayList<Map<String, String>>();
	private static final Map<String, Long> sBestScores = new LinkedHashMap<String, Long>();

	public static void install() {
		StandInServer.handle(NEW_FEED, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				newFeed(exchange);
			}
		});
		StandInServer.handle(FEEDS, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String app = StandInServer.params(exchange).get("app_id");
				StringBuilder list = new StringBuilder("<ul>");
				for (Map<String, String> feed : feeds()) {
					if (feed.get("app_id").equals(app)) {
						list.append("<li>").append(html(feed.get("user"))).append(": ").append(html(feed.get("title")))
								.append(" - ").append(html(feed.get("content"))).append("</li>");
					}
				}
				page(exchange, 200, list.append("</ul>").toString());
			}
		});
		StandInServer.handle(SCORE_REG, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				scoreReg(exchange);
			}
		});
	}

	/** The feeds posted so far, oldest first: app_id, user, title, content, image_url, link_text. */
	public static synchronized List<Map<String, String>> feeds() {
		return new ArrayList<Map<String, String>>(sFeeds);
	}

	/** The best score kept for the game and player, or null. */
	public static synchronized Long bestScore(String gameId, String userId) {
		return sBestScores.get(gameId + ":" + userId);
	}

	private static void newFeed(HttpExchange exchange) throws IOException {
		Map<String, String> params = StandInServer.params(exchange);
		String user = NativeCore.userId();
		if (user == null) {
			page(exchange, 401, "Not logged in");
			return;
		}
		if (empty(params.get("app_id")) || empty(params.get("title"))) {
			page(exchange, 400, "A feed needs an app and a title");
			return;
		}
		if (!"1".equals(params.get("no_ui_flag"))) {
			page(exchange, 200, "<h1>" + html(params.get("title")) + "</h1><p>" + html(params.get("content")) + "</p>"
					+ "<p><a href=\"" + NEW_FEED + "?" + exchange.getRequestURI().getRawQuery() + "&no_ui_flag=1\">"
					+ html(empty(params.get("link_text")) ? "Post" : params.get("link_text")) + "</a></p>");
			return;
		}
		Map<String, String> feed = new LinkedHashMap<String, String>();
		feed.put("app_id", params.get("app_id"));
		feed.put("user", user);
		for (String key : new String[] { "title", "content", "image_url", "link_text" }) {
			feed.put(key, params.get(key) == null ? "" : params.get(key));
		}
		synchronized (SocialWebServer.class) {
			sFeeds.add(feed);
		}
		StandInServer.redirect(exchange, FEEDS + "?app_id=" + params.get("app_id"));
	}

	private static void scoreReg(HttpExchange exchange) throws IOException {
		Map<String, String> params = StandInServer.params(exchange);
		String user = NativeCore.userId();
		if (user == null) {
			page(exchange, 401, "Not logged in");
			return;
		}
		String game = params.get("game_id");
		String score = params.get("score");
		String hash = sha1(user + ":" + game + ":" + params.get("chk") + ":" + score);
		if (!hash.equals(params.get("hash"))) {
			page(exchange, 403, "Wrong score hash");
			return;
		}
		long value;
		try {
			value = Long.parseLong(score);
		} catch (NumberFormatException e) {
			page(exchange, 400, "Not a score: " + score);
			return;
		}
		synchronized (SocialWebServer.class) {
			Long best = sBestScores.get(game + ":" + user);
			if (best == null || value > best) {
				sBestScores.put(game + ":" + user, value);
			}
		}
		StandInServer.redirect(exchange, NgCommands.NGCOMMAND_SEND_SCORE + "?send_complete=1&score=" + value);
	}

	private static boolean empty(String value) {
		return value == null || value.length() == 0;
	}

	private static String sha1(String text) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String html(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void page(HttpExchange exchange, int status, String body) throws IOException {
		StandInServer.send(exchange, status, "text/html; charset=utf-8",
				("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
	}
}
