package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.iab.Billing;
import com.ralnevan.android.iab.PlayStoreHost;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.social.common.Service;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import example.ExampleStart;
import standin.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {
	private static SharedPreferences orphaned() {
		// The preferences file the controller keeps orphaned receipts in.
		return RuntimeEnvironment.getApplication().getSharedPreferences("RalnevanNativeSdkOrphanedData", Context.MODE_PRIVATE);
	}

	/** Store data of the orders, as the Play Store signs it. */
	private static String[] signed(PrivateKey key, JSONObject... orders) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject order : orders) {
			// Every order gets the same package, product, time and state 0; callers add orderId
			// and developerPayload.
			list.put(order.put("packageName", "cn.ralnevan.g12000118").put("productId", "coin")
					.put("purchaseTime", 1L).put("purchaseState", 0));
		}
		String data = new JSONObject().put("nonce", 1L).put("orders", list).toString();
		// The signature covers the UTF-8 bytes of this exact string, so data must not be rebuilt
		// after signing.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes("UTF-8"));
		return new String[] { data, java.util.Base64.getEncoder().encodeToString(signature.sign()) };
	}

	@Test
	public void onlyCompleteStoredReceiptsBlockNewPurchases() throws Exception {
		PlayStoreHost.start(null);
		// No order_sign yet: the receipt is incomplete.
		JSONObject receipt = new JSONObject().put("user_id", "10001").put("app_id", "12000118").put("type", "4")
				.put("unit_price", "100").put("order_info", "{}");
		PurchaseController.getInstance().storeOrphanedData("7", receipt.toString(), RuntimeEnvironment.getApplication());
		// An incomplete receipt neither shows the dialog nor marks the billing orphaned.
		PurchaseController.getInstance().checkOrphanedReceipt();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Billing.getInstance().isOrphaned);

		// Same key "7": the complete receipt replaces the incomplete one.
		PurchaseController.getInstance().storeOrphanedData("7", receipt.put("order_sign", "s").toString(), RuntimeEnvironment.getApplication());
		// The purchase checks stored receipts first and shows the dialog instead of sending.
		Billing.getInstance().purchaseItem("coin", "4", "100", null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_msg"),
				shadowOf(dialog).getMessage());
		assertTrue(Billing.getInstance().isOrphaned);
		assertFalse(Billing.getInstance().isSending);
	}

	@Test
	public void receiptWithForgedStoreSignatureIsNotKept() throws Exception {
		PlayStoreHost.start(null);
		// A fresh key pair, not the one PlayStoreHost signs with.
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String[] store = signed(other.getPrivate(), new JSONObject().put("orderId", "o1").put("developerPayload", "1000"));
		PurchaseController.getInstance().purchaseStateChanged(store[0], store[1]);
		ExampleStart.settle();
		// One receipt still reaches the order server, yet nothing is stored under payload "1000".
		assertEquals(1, OrderServer.receipts().size());
		assertEquals(RalnevanResource.getInstance().getString("mbga_PurchaseController_onPurchaseError"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(orphaned().contains("1000"));
	}

	@Test
	public void completionFindsTheOrderAfterAnOrderWithoutPayload() throws Exception {
		// start returns the key pair the store signs with, used for the valid data below.
		KeyPair keys = PlayStoreHost.start(null);
		final boolean[] done = { false };
		RalnevanBillingService billing = new RalnevanBillingService();
		billing.setContext(ActivityStorage.getInstance().getCurrent());
		PurchaseController.getInstance().requestPurchase(billing, "1000", "coin", "4", "100", new Service.OnDialogComplete() {
			public void onDismiss() {
				done[0] = true;
			}
		});
		// o1 has no payload; completion must pass it and match o2, whose payload is the requested
		// "1000".
		String[] store = signed(keys.getPrivate(), new JSONObject().put("orderId", "o1"),
				new JSONObject().put("orderId", "o2").put("developerPayload", "1000"));
		PurchaseController.getInstance().purchaseStateChanged(store[0], store[1]);
		ExampleStart.settle();
		assertFalse(orphaned().contains("1000"));
		assertTrue(done[0]);
	}
}
