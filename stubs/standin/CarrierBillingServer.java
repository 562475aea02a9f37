package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the carrier's billing server behind com.bralenix.iap.TypaySdkActivity. Every
 * request is a form POST whose "api" field is the payload as the security SDK stand-in encrypts
 * it (Base64 of a query string); "Aes"/"sig" in it is the SHA-1 hex of the fields joined with '+',
 * the way the libndktools stand-in (stubs/native/ndktools.c) joins them. Answers are JSON.
 * - POST /appCheck (the check URL of libndktools): a charge point check. error 0 opens a
 *   transaction and gives the phone number billed (made from the IMSI), the product and the pay
 *   URL; 1001 bad request or signature, 1006 no charge point, 1009 no IMSI (no phone known).
 * - POST /Appstore/getValidCode (the fixed code URL, http://pay.189store.com, port 80): issues a
 *   verification code for a transaction and its phone number ("Result" 0; 1001 otherwise). It
 *   sends no SMS: the code is only kept, and {@link #issuedCode} tells it, so a test can play the SMS.
 * - POST /pay: answers unpaid, since the stand-in bills no phone: "Result" 1001 bad request,
 *   signature or transaction, 1014 wrong verification code, 1005 transaction already used,
 *   otherwise {@link #NOT_CHARGED}. The transaction is then used.
 */
public class CarrierBillingServer {
	public static final String HOST = "carrierpay.test";
	/** Pay answer of the stand-in: the request was good and no charge was made. */
	public static final String NOT_CHARGED = "1020";

	private static final Map<String, Map<String, String>> sTransactions = new HashMap<String, Map<String, String>>();
	private static final Map<String, String> sCodes = new HashMap<String, String>();
	private static final Random sRandom = new Random();
	private static int sNext = 1;
	private static HttpServer sPort80 = null;

	public static synchronized void install() {
		StandInServer.handle("/appCheck", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				StandInServer.sendJson(exchange, check(exchange.getRequestHeaders().getFirst("Host"), api(exchange)).toString());
			}
		});
		HttpHandler getValidCode = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				StandInServer.sendJson(exchange, getValidCode(api(exchange)).toString());
			}
		};
		StandInServer.handle("/Appstore/getValidCode", getValidCode);
		StandInServer.handle("/pay", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				StandInServer.sendJson(exchange, pay(api(exchange)).toString());
			}
		});
		if (null == sPort80) {
			// The code URL is a fixed http host without a port, which stubs/hosts sends to 127.0.0.1.
			try {
				sPort80 = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				sPort80.createContext("/Appstore/getValidCode", getValidCode);
				sPort80.start();
			} catch (IOException e) {
				System.out.println("CarrierBillingServer: port 80 not available, the code request will fail: " + e);
			}
		}
	}

	/** The last verification code issued to a phone number (what its SMS would carry), or null. */
	public static synchronized String issuedCode(String chargeMobile) {
		return sCodes.get(chargeMobile);
	}

	/** The fields of the "api" payload; null if it is missing or not Base64. */
	private static Map<String, String> api(HttpExchange exchange) throws IOException {
		String api = StandInServer.params(exchange).get("api");
		if (null == api) {
			return null;
		}
		Map<String, String> fields = new HashMap<String, String>();
		try {
			String query = new String(java.util.Base64.getDecoder().decode(api), "UTF-8");
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
		return fields;
	}

	private static synchronized JSONObject check(String host, Map<String, String> f) {
		JSONObject answer = new JSONObject();
		if (null == f || !signed(f.get("Aes"), f, "pseudoIMSI", "IMEI", "AppID", "AppChargeID", "testAppFlag", "prepareID", "IntFVer")) {
			return put(answer, "error", 1001, "errorDesc", "bad request or signature");
		}
		String chargeId = f.get("AppChargeID");
		if (null == chargeId || chargeId.length() == 0 || "null".equals(chargeId)) {
			return put(answer, "error", 1006, "errorDesc", "unknown charge point");
		}
		String imsi = unhex(f.get("pseudoIMSI"));
		if (null == imsi || imsi.length() == 0) {
			return put(answer, "error", 1009, "errorDesc", "no phone number for this user");
		}
		String digits = ("00000000" + imsi.replaceAll("[^0-9]", ""));
		String mobile = "133" + digits.substring(digits.length() - 8);
		String transactionID = "T" + (sNext++);
		Map<String, String> t = new HashMap<String, String>();
		t.put("AppID", f.get("AppID"));
		t.put("AppChargeID", chargeId);
		t.put("chargeMobile", mobile);
		sTransactions.put(transactionID, t);
		put(answer, "error", 0, "errorDesc", "");
		put(answer, "chargeMobile", mobile, "transactionID", transactionID);
		put(answer, "chargeUrlPrefix", "http://" + host + "/pay", "appName", "App " + f.get("AppID"));
		put(answer, "apName", "Stand-in developer", "chargeName", "Item " + chargeId);
		return put(answer, "chargeType", "1", "chargePrice", "0.10", "chargeDesc", "Charge point " + chargeId);
	}

	private static synchronized JSONObject getValidCode(Map<String, String> f) {
		JSONObject answer = new JSONObject();
		Map<String, String> t = null == f ? null : sTransactions.get(f.get("transactionID"));
		if (null == t || !signed(f.get("sig"), f, "sendMobile", "transactionID", "clientType")
				|| !t.get("chargeMobile").equals(f.get("sendMobile"))) {
			return put(answer, "Result", "1001");
		}
		t.put("validCode", String.valueOf(100000 + sRandom.nextInt(900000)));
		sCodes.put(t.get("chargeMobile"), t.get("validCode"));
		return put(answer, "Result", "0");
	}

	private static synchronized JSONObject pay(Map<String, String> f) {
		JSONObject answer = new JSONObject();
		Map<String, String> t = null == f ? null : sTransactions.get(f.get("transactionID"));
		if (null == t || !signed(f.get("Aes"), f, "apSecret", "pseudoIMSI", "IMEI", "appID", "packageName", "appChargeID",
				"transactionID", "validCode", "validpayPass", "IntFVer")) {
			return put(answer, "Result", "1001", "resultDesc", "bad request, signature or transaction");
		}
		if (t.containsKey("used")) {
			return put(answer, "Result", "1005", "resultDesc", "transaction already used");
		}
		if (null == t.get("validCode") || !t.get("validCode").equals(f.get("validCode"))) {
			return put(answer, "Result", "1014", "resultDesc", "wrong verification code");
		}
		t.put("used", "1");
		return put(answer, "Result", NOT_CHARGED, "resultDesc", "not charged: the stand-in bills no phone");
	}

	/** Whether sig is the SHA-1 hex of the named fields joined with '+' (an absent one as "null"). */
	private static boolean signed(String sig, Map<String, String> f, String... names) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			all.append(i > 0 ? "+" : "").append(f.containsKey(names[i]) ? f.get(names[i]) : "null");
		}
		try {
			byte[] b = MessageDigest.getInstance("SHA-1").digest(all.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte x : b) {
				hex.append(String.format("%02x", x & 0xFF));
			}
			return hex.toString().equals(sig);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text whose bytes the hex gives (the IMSI as libndktools encodes it), or null. */
	private static String unhex(String hex) {
		if (null == hex || "null".equals(hex) || hex.length() % 2 != 0) {
			return null;
		}
		byte[] b = new byte[hex.length() / 2];
		try {
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new String(b);
	}

	private static JSONObject put(JSONObject o, Object... keyValues) {
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				o.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}
}
