package standin;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the SDK's order server (paths on the sslWebUrl host): POST JSON
 * /_api_user_validate_iab pre-registers an order and gives its order_id, POST JSON
 * /_api_iabsave_order takes a store receipt. Answers are JSON with "status": 0 ok, 100 failed,
 * 103 signature invalid, 200 already processed.
 *
 * It checks what a request carries: "sign", the SHA-1 hex of the consumer secret and the signed
 * fields as ":name:value" in name order; for a receipt also "order_sign", the store's SHA1withRSA
 * signature of "order_info", against the developer's public key, and that order_info holds a
 * purchased order whose developerPayload is order_id. With no secret or no key set, every
 * signature is invalid. A test sets them, and can make the server fail (status 100) and accept
 * again.
 */
public class OrderServer {
	private static String sConsumerSecret;
	private static PublicKey sPublicKey;
	private static boolean sFailing;
	private static int sNextOrderId = 1000;
	// Store order ids already saved.
	private static final Set<String> sProcessed = new HashSet<String>();
	// Every receipt received, as sent.
	private static final List<JSONObject> sReceipts = new ArrayList<JSONObject>();

	public static void install() {
		StandInServer.handle("/_api_user_validate_iab", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, false);
			}
		});
		StandInServer.handle("/_api_iabsave_order", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, true);
			}
		});
	}

	public static synchronized void setConsumerSecret(String secret) {
		sConsumerSecret = secret;
	}

	/** The developer's public key, which checks the store's order_sign. */
	public static synchronized void setPublicKey(PublicKey key) {
		sPublicKey = key;
	}

	/** While failing, every request is answered with status 100. */
	public static synchronized void setFailing(boolean failing) {
		sFailing = failing;
	}

	public static synchronized List<JSONObject> receipts() {
		return new ArrayList<JSONObject>(sReceipts);
	}

	public static synchronized void reset() {
		sConsumerSecret = null;
		sPublicKey = null;
		sFailing = false;
		sProcessed.clear();
		sReceipts.clear();
	}

	private static void answer(HttpExchange exchange, boolean receipt) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(StandInServer.body(exchange), "UTF-8"));
			synchronized (OrderServer.class) {
				answer.put("status", receipt ? saveOrder(request) : validateOrder(request, answer));
			}
		} catch (JSONException e) {
			StandInServer.send(exchange, 400, "text/plain", e.toString().getBytes("UTF-8"));
			return;
		}
		StandInServer.sendJson(exchange, answer.toString());
	}

	private static int validateOrder(JSONObject request, JSONObject answer) throws JSONException {
		String[] signed = { "app_id", "mac_address", "type", "unit_price", "user_id" };
		if (sFailing) {
			answer.put("message", "order server failed");
			return 100;
		}
		if (!signOk(request, signed)) {
			answer.put("message", "sign invalid");
			return 103;
		}
		answer.put("order_id", String.valueOf(sNextOrderId++));
		return 0;
	}

	private static int saveOrder(JSONObject request) throws JSONException {
		String[] signed = { "app_id", "order_id", "order_info", "order_sign", "type", "unit_price", "user_id" };
		sReceipts.add(request);
		if (sFailing) {
			return 100;
		}
		String orderInfo = request.optString("order_info");
		if (!signOk(request, signed) || !storeSignatureOk(orderInfo, request.optString("order_sign"))) {
			return 103;
		}
		JSONObject info = new JSONObject(orderInfo);
		JSONArray orders = info.optJSONArray("orders");
		if (orders == null) {
			orders = new JSONArray().put(info);
		}
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.getJSONObject(i);
			if (order.optInt("purchaseState", -1) == 0
					&& request.optString("order_id").equals(order.optString("developerPayload"))) {
				return sProcessed.add(order.getString("orderId")) ? 0 : 200;
			}
		}
		return 100;
	}

	private static boolean signOk(JSONObject request, String[] names) {
		if (sConsumerSecret == null) {
			return false;
		}
		StringBuilder base = new StringBuilder(sConsumerSecret);
		for (String name : names) {
			base.append(':').append(name).append(':').append(request.optString(name));
		}
		return sha1Hex(base.toString()).equals(request.optString("sign"));
	}

	private static boolean storeSignatureOk(String data, String signature) {
		if (sPublicKey == null) {
			return false;
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(sPublicKey);
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(java.util.Base64.getDecoder().decode(signature));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	private static String sha1Hex(String data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
