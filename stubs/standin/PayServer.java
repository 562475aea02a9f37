package standin;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the pay SDK's servers (com.brarofen): the account server (login, register, online,
 * logout and the uid token) and the pay server (config, orders, balance, card payments, feedback,
 * roles). They answer on StandInServer under the fixed https hosts of the SDK, which stubs/hosts
 * maps to this machine and LocalHttps carries to the stand-in.
 *
 * The account server keeps accounts and sessions: login checks the email and the MD5 of the
 * password and sets the session cookie wdj_auth for .payservice.example. The pay server takes a
 * form of content (JSON), signType and sign: it checks the MD5 sign with the secret key of the
 * app (added with addApp, found by appkey_id or by the order), works on its accounts and orders
 * and signs the reply with its own RSA key. The SDK checks every reply against the real pay
 * server's public key, so it refuses these replies: a payment through the SDK ends unpaid.
 * Passwords that the SDK encrypts for the real server cannot be read here and are refused.
 */
public class PayServer {
	private static final String COOKIE = "wdj_auth";

	static class Account {
		long uid;
		String email;
		String nick;
		String passwordMd5;
		long balance;

		JSONObject member() throws JSONException {
			return new JSONObject().put("uid", uid).put("username", nick).put("email", email);
		}
	}

	static class Order {
		long id;
		String appId;
		Account account;
		long money;
		long cardMoney;
		String status = "WAIT_PAY";
	}

	private static final Map<String, String> sApps = new HashMap<String, String>();
	private static final Map<String, Account> sAccounts = new HashMap<String, Account>();
	private static final Map<String, Account> sSessions = new HashMap<String, Account>();
	private static final Map<Long, Order> sOrders = new HashMap<Long, Order>();
	private static final List<JSONObject> sFeedback = new ArrayList<JSONObject>();
	private static final List<JSONObject> sRoles = new ArrayList<JSONObject>();
	private static long sNextUid = 1000001;
	private static long sNextOrder = 5000001;
	private static KeyPair sKey;

	public static synchronized void install() {
		LocalHttps.install();
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			sKey = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		StandInServer.handle("/v1/payservice/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				account(exchange);
			}
		});
		StandInServer.handle("/api/uid/token", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				token(exchange);
			}
		});
		HttpHandler pay = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				pay(exchange);
			}
		};
		for (String path : new String[] { "/pay/config/", "/pay/order/", "/pay/account/", "/pay/help/" }) {
			StandInServer.handle(path, pay);
		}
	}

	/** An app of the pay server: its id (appkey_id) and the secret key its requests are signed with. */
	public static synchronized void addApp(long appId, String secret) {
		sApps.put(String.valueOf(appId), secret);
	}

	/** An account of the account server; returns its uid. Balance in cents. */
	public static synchronized long addUser(String email, String nick, String password, long balance) {
		Account a = new Account();
		a.uid = sNextUid++;
		a.email = email;
		a.nick = nick;
		a.passwordMd5 = md5(password);
		a.balance = balance;
		sAccounts.put(email, a);
		return a.uid;
	}

	/** The feedback the pay server received, each as the request's content. */
	public static synchronized List<JSONObject> feedback() {
		return new ArrayList<JSONObject>(sFeedback);
	}

	// ---- account server ----

	private static synchronized void account(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = StandInServer.params(exchange);
		Account session = sSessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
		try {
			JSONObject res;
			if (path.endsWith("/login.json")) {
				Account a = sAccounts.get(form.get("email"));
				if (a == null) {
					res = error(10002, "账户不存在");
				} else if (!a.passwordMd5.equals(form.get("password"))) {
					res = error(10003, "密码错误");
				} else {
					String auth = UUID.randomUUID().toString().replace("-", "");
					sSessions.put(auth, a);
					exchange.getResponseHeaders().add("Set-Cookie",
							COOKIE + "=" + auth + "; Domain=.payservice.example; Path=/");
					res = error(0, "登录成功").put("member", a.member());
				}
			} else if (path.endsWith("/register.json")) {
				String email = form.get("email");
				if (email == null || !email.contains("@") || isEmpty(form.get("username")) || isEmpty(form.get("password"))) {
					res = error(10006, "请填写邮箱、昵称和密码");
				} else if (sAccounts.containsKey(email)) {
					res = error(10007, "该邮箱已注册");
				} else {
					Account a = new Account();
					a.uid = sNextUid++;
					a.email = email;
					a.nick = form.get("username");
					a.passwordMd5 = form.get("password");
					sAccounts.put(email, a);
					res = error(0, "欢迎 " + a.nick).put("member", a.member());
				}
			} else if (path.endsWith("/online.json")) {
				res = session == null ? error(10005, "登录已失效") : error(0, "在线").put("member", session.member());
			} else if (path.endsWith("/logout.json")) {
				String auth = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
				res = sSessions.remove(auth) == null ? error(10005, "登录已失效") : error(0, "已退出");
			} else {
				StandInServer.send(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			StandInServer.sendJson(exchange, res.toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The uid token of the session: plain text, or a message (with spaces) when there is no session. */
	private static synchronized void token(HttpExchange exchange) throws IOException {
		StandInServer.body(exchange);
		Account session = sSessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
		String text = session == null ? "no session for this request"
				: session.uid + "." + md5(session.uid + ":" + UUID.randomUUID());
		StandInServer.send(exchange, 200, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
	}

	// ---- pay server ----

	private static synchronized void pay(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = StandInServer.params(exchange);
		try {
			JSONObject content = new JSONObject(form.get("content"));
			Order order = sOrders.get(content.optLong("orderId"));
			String appId = content.has("appkey_id") ? content.get("appkey_id").toString() : order != null ? order.appId : null;
			String secret = sApps.get(appId);
			if (secret == null) {
				StandInServer.sendJson(exchange, new JSONObject().put("resultStatus", "ILLEGAL_APPKEY_NOTEXIST").toString());
				return;
			}
			if (!md5(form.get("content") + secret).equals(form.get("sign"))) {
				StandInServer.sendJson(exchange, new JSONObject().put("resultStatus", "ILLEGAL_SIGN_NOTEQUALS").toString());
				return;
			}
			String[] reply = answer(path.substring("/pay/".length()), content, appId, order);
			String replyContent = new JSONObject().put("resultStatus", reply[0]).put("result", reply[1]).toString();
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(sKey.getPrivate());
			signature.update(replyContent.getBytes("UTF-8"));
			String sign = Base64.getEncoder().encodeToString(signature.sign());
			StandInServer.sendJson(exchange, new JSONObject().put("content", replyContent)
					.put("signType", "RSA").put("sign", sign).toString());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** resultStatus and result of a pay request. */
	private static String[] answer(String what, JSONObject content, String appId, Order order) throws Exception {
		Account account = session(content);
		if (what.equals("config/query")) {
			return ok(new JSONObject().put("payMethod", "Alipay,AlipayDebit,AlipayCredit,Shenzhou,GameCard")
					.put("debug", "false").toString());
		} else if (what.equals("help/feedback")) {
			sFeedback.add(content);
			return ok("");
		} else if (account == null) {
			return new String[] { "ILLEGAL_USER_COOKIE", "" };
		} else if (what.equals("order/createandquery") || what.equals("order/create")) {
			if (isEmpty(content.optString("orderName")) || content.optLong("money") <= 0) {
				return new String[] { isEmpty(content.optString("orderName")) ? "ILLEGAL_ORDERNAME_EMPTY" : "ILLEGAL_MONEY_FORMAT", "" };
			}
			Order o = new Order();
			o.id = sNextOrder++;
			o.appId = appId;
			o.account = account;
			o.money = content.optLong("money");
			sOrders.put(o.id, o);
			String orderJson = new JSONObject().put("orderId", o.id).toString();
			if (what.equals("order/create")) {
				return ok(orderJson);
			}
			return ok(new JSONObject().put("order", orderJson).put("account",
					new JSONObject().put("balance", String.valueOf(account.balance)).toString()).toString());
		} else if (what.equals("order/balanceQuery")) {
			return ok(String.valueOf(account.balance));
		} else if (what.equals("account/login")) {
			return account.uid == content.optLong("uid") ? ok("") : new String[] { "ILLEGAL_USER_COOKIE", "" };
		} else if (what.equals("account/role/create")) {
			sRoles.add(content);
			return ok("");
		} else if (order == null || order.account != account) {
			return new String[] { "ILLEGAL_ORDERID_NOTEXISTED", "" };
		} else if (what.equals("order/balancePay")) {
			String password = decrypt(new JSONObject(content.getString("payAccountInfo")).optString("password"));
			if (password == null || !md5(password).equals(account.passwordMd5)) {
				return new String[] { "ILLEGAL_PASSWORD_ILLEGAL", "" };
			}
			if (account.balance < order.money) {
				return new String[] { "ILLEGAL_BALANCE_NOTENOUGH", "" };
			}
			account.balance -= order.money;
			order.status = "FINISH";
			return ok(String.valueOf(account.balance));
		} else if (what.equals("order/shenzhoupay") || what.equals("order/gamecardpay")) {
			Object info = content.get("cardInfo");
			JSONObject card = info instanceof JSONObject ? (JSONObject) info : new JSONObject(info.toString());
			if (decrypt(card.optString("password")) == null) {
				return new String[] { "ILLEGAL_PN_PASSWORD_INVALID", "" };
			}
			order.cardMoney = card.optLong("cardMoney") * 100;
			order.status = "SHENZHOUPAY_PROCESSING";
			return new String[] { order.status, "" };
		} else if (what.equals("order/shenzhouPayStatusNotify")) {
			if (!order.status.equals("SHENZHOUPAY_PROCESSING")) {
				return new String[] { order.status.equals("FINISH") ? "ILLEGAL_ORDER_PROCESSED" : "SHENZHOUPAY_FAILED", "" };
			}
			// the carrier settles the card now: its money goes to the account, which pays the order if it can
			account.balance += order.cardMoney;
			if (order.cardMoney < order.money) {
				order.status = "WAIT_PAY";
				return new String[] { "ILLEGAL_CARDMONEY_ALLINTOBALANCE", String.valueOf(order.cardMoney) };
			}
			account.balance -= order.money;
			order.status = "FINISH";
			return ok(String.valueOf(order.cardMoney));
		} else if (what.equals("order/update")) {
			order.status = content.optString("tradeStatus");
			return ok("");
		}
		return new String[] { "ILLEGAL_CONTENT_EMPTY", "" };
	}

	/** The account of the request's session: wdj_auth, or the cookie inside payAccountInfo. */
	private static Account session(JSONObject content) throws JSONException {
		String auth = content.optString("wdj_auth", null);
		if (auth == null && content.has("payAccountInfo")) {
			auth = cookie(new JSONObject(content.getString("payAccountInfo")).optString("cookie"));
		}
		return auth == null ? null : sSessions.get(auth);
	}

	private static String[] ok(String result) {
		return new String[] { "SUCCESS", result };
	}

	private static JSONObject error(int code, String msg) throws JSONException {
		return new JSONObject().put("error", code).put("msg", msg);
	}

	/** The text of a password encrypted with this server's public key, or null. */
	private static String decrypt(String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, sKey.getPrivate());
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static String cookie(String header) {
		if (header != null) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
