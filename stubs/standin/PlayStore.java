package standin;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IMarketBillingService;

/**
 * Stand-in for the Play Store's billing services on the device: in-app billing v2 (the service
 * bound by "com.android.vending.billing.MarketBillingService.BIND", which answers its requests
 * through broadcasts to the app: RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED) and v3
 * (the service bound by "com.android.vending.billing.InAppBillingService.BIND").
 *
 * Billing is supported, and it answers unpaid: the buy page ends cancelled and nothing is bought,
 * unless a test's own call setPurchase(productId, key) makes the account pay for that product.
 * Its orders are then signed SHA1withRSA with the key the test gives (the test keeps the public key).
 * A test hands the binders to the host (Robolectric's bindService) under the BIND actions.
 */
public class PlayStore {
	public static final String PACKAGE = "com.android.vending";
	public static final String V2_BIND = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String V3_BIND = "com.android.vending.billing.InAppBillingService.BIND";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	// Products the account pays for, with the key their orders are signed with.
	private static final Map<String, PrivateKey> sPaid = new LinkedHashMap<String, PrivateKey>();
	// v2: orders announced by IN_APP_NOTIFY and not confirmed yet, by notification id.
	private static final Map<String, JSONObject> sNotified = new LinkedHashMap<String, JSONObject>();
	// v3: orders bought and not consumed yet, by purchase token.
	private static final Map<String, JSONObject> sOwned = new LinkedHashMap<String, JSONObject>();
	private static long sNextId = 1;
	// The app the services answer: the last one that got a binder (a new one in each test).
	private static Context sContext;

	/** The account pays for productId; its orders are signed with key. */
	public static synchronized void setPurchase(String productId, PrivateKey key) {
		sPaid.put(productId, key);
	}

	public static synchronized void reset() {
		sPaid.clear();
		sNotified.clear();
		sOwned.clear();
	}

	/** The v2 orders the app has not confirmed yet. */
	public static synchronized int unconfirmedCount() {
		return sNotified.size();
	}

	/** The binder of the v2 service, for V2_BIND. */
	public static synchronized IBinder marketBillingService(Context context) {
		sContext = context.getApplicationContext();
		return new MarketBilling();
	}

	/** The binder of the v3 service, for V3_BIND. */
	public static synchronized IBinder inAppBillingService(Context context) {
		sContext = context.getApplicationContext();
		return new InAppBilling();
	}

	private static JSONObject order(String packageName, String productId, String payload) throws JSONException {
		long id = sNextId++;
		JSONObject order = new JSONObject();
		order.put("orderId", "standin." + id);
		order.put("packageName", packageName);
		order.put("productId", productId);
		order.put("purchaseTime", System.currentTimeMillis());
		order.put("purchaseState", 0);
		if (payload != null) {
			order.put("developerPayload", payload);
		}
		return order;
	}

	private static String sign(String data, PrivateKey key) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(data.getBytes("UTF-8"));
			return java.util.Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A buy page; the intent carries what the page gives back when it closes. */
	private static PendingIntent buyPage(Bundle result) {
		Intent intent = new Intent("standin.PlayStore.BUY");
		intent.setPackage(PACKAGE);
		intent.putExtras(result);
		return PendingIntent.getActivity(sContext, (int) sNextId, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	static class MarketBilling extends IMarketBillingService.Stub {
		public Bundle sendBillingRequest(Bundle request) {
			synchronized (PlayStore.class) {
				try {
					return answer(request);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}

		private Bundle answer(Bundle request) throws JSONException {
			String method = request.getString("BILLING_REQUEST");
			String packageName = request.getString("PACKAGE_NAME");
			Bundle response = new Bundle();
			int code = RESULT_OK;
			long requestId = sNextId++;
			if ("CHECK_BILLING_SUPPORTED".equals(method)) {
				code = RESULT_OK;
			} else if ("REQUEST_PURCHASE".equals(method)) {
				String productId = request.getString("ITEM_ID");
				response.putParcelable("PURCHASE_INTENT", buyPage(new Bundle()));
				if (sPaid.containsKey(productId)) {
					// The buy page is paid: the order is made and announced.
					JSONObject order = order(packageName, productId, request.getString("DEVELOPER_PAYLOAD"));
					String notificationId = "notify." + order.getString("orderId");
					order.put("notificationId", notificationId);
					sNotified.put(notificationId, order);
					// The answer and IN_APP_NOTIFY are broadcast at once, before the app even
					// starts the buy page, unlike Play, which sends them only after the user
					// finishes the purchase.
					broadcast(packageName, responseCode(requestId, RESULT_OK));
					broadcast(packageName, new Intent("com.android.vending.billing.IN_APP_NOTIFY")
							.putExtra("notification_id", notificationId));
				} else {
					// The buy page is left unpaid.
					broadcast(packageName, responseCode(requestId, RESULT_USER_CANCELED));
				}
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray orders = new JSONArray();
				PrivateKey key = null;
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					JSONObject order = sNotified.get(id);
					if (order != null) {
						orders.put(order);
						key = sPaid.get(order.getString("productId"));
					}
				}
				if (key == null) {
					code = RESULT_DEVELOPER_ERROR;
				} else {
					JSONObject data = new JSONObject();
					data.put("nonce", request.getLong("NONCE"));
					data.put("orders", orders);
					String signedData = data.toString();
					broadcast(packageName, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
							.putExtra("inapp_signed_data", signedData)
							.putExtra("inapp_signature", sign(signedData, key)));
					broadcast(packageName, responseCode(requestId, RESULT_OK));
				}
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					sNotified.remove(id);
				}
				broadcast(packageName, responseCode(requestId, RESULT_OK));
			} else {
				// RESTORE_TRANSACTIONS lands here and gets RESULT_DEVELOPER_ERROR in this stub,
				// unlike Play, which answers it with the account's orders.
				code = RESULT_DEVELOPER_ERROR;
			}
			response.putInt("RESPONSE_CODE", code);
			response.putLong("REQUEST_ID", code == RESULT_OK ? requestId : -1);
			return response;
		}

		private Intent responseCode(long requestId, int code) {
			return new Intent("com.android.vending.billing.RESPONSE_CODE")
					.putExtra("request_id", requestId)
					.putExtra("response_code", code);
		}

		private void broadcast(String packageName, Intent intent) {
			intent.setPackage(packageName);
			sContext.sendBroadcast(intent);
		}
	}

	static class InAppBilling extends IInAppBillingService.Stub {
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			synchronized (PlayStore.class) {
				// Only "inapp" is supported in this stub, unlike Play's v3 service, which also
				// supports subscriptions ("subs").
				return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			synchronized (PlayStore.class) {
				Bundle response = new Bundle();
				Bundle result = new Bundle();
				PrivateKey key = sPaid.get(sku);
				try {
					for (JSONObject owned : sOwned.values()) {
						if (owned.getString("productId").equals(sku)) {
							response.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
							return response;
						}
					}
					if (key == null) {
						// The buy page is left unpaid.
						result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
					} else {
						JSONObject order = order(packageName, sku, developerPayload);
						order.put("purchaseToken", "token." + order.getString("orderId"));
						sOwned.put(order.getString("purchaseToken"), order);
						String data = order.toString();
						result.putInt("RESPONSE_CODE", RESULT_OK);
						result.putString("INAPP_PURCHASE_DATA", data);
						result.putString("INAPP_DATA_SIGNATURE", sign(data, key));
					}
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				response.putInt("RESPONSE_CODE", RESULT_OK);
				response.putParcelable("BUY_INTENT", buyPage(result));
				return response;
			}
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			synchronized (PlayStore.class) {
				ArrayList<String> items = new ArrayList<String>();
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				try {
					// type, packageName and continuationToken are ignored, so every unconsumed
					// order of any app comes back in one page, unlike Play, which lists only that
					// app's purchases of that type.
					for (JSONObject owned : sOwned.values()) {
						String productId = owned.getString("productId");
						items.add(productId);
						data.add(owned.toString());
						signatures.add(sign(owned.toString(), sPaid.get(productId)));
					}
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", RESULT_OK);
				response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
				response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return response;
			}
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (PlayStore.class) {
				return sOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	}
}
