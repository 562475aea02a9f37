package com.ralnevan.android.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.common.Service;

import java.security.KeyPair;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import example.ExampleStart;
import standin.OrderServer;
import standin.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class BillingPaidTest {
	@Test
	public void paidPurchaseIsKeptWhileServerFailsAndResentOnceItAccepts() throws Exception {
		// The store pays for "coin", so this purchase's buy page comes back paid. The returned
		// keys let the receipt signature be checked below.
		KeyPair keys = PlayStoreHost.start("coin");
		// This is a one-element array so that the anonymous listener can set it. It is checked
		// only at the end, after the resend has gone through.
		final boolean[] done = { false };
		Billing.getInstance().purchaseItem("coin", "4", "100", new Service.OnDialogComplete() {
			public void onDismiss() {
				done[0] = true;
			}
		});
		ExampleStart.settle();
		// The purchase is still open here because the store's answer is only handled once the
		// started service commands run.
		assertTrue(Billing.getInstance().isPurchasing);
		// The server is set to fail before the service commands run, so the first forward of this
		// receipt is refused.
		OrderServer.setFailing(true);
		PlayStoreHost.runStartedServices();

		// Forwarded with the store's signed fields, and kept as orphaned while the server fails.
		List<JSONObject> receipts = OrderServer.receipts();
		assertEquals(1, receipts.size());
		JSONObject receipt = receipts.get(0);
		String orderId = receipt.getString("order_id");
		JSONObject order = new JSONObject(receipt.getString("order_info")).getJSONArray("orders").getJSONObject(0);
		// The SDK's order id travels as the store's developerPayload, which ties the signed
		// receipt back to its order.
		assertEquals(orderId, order.getString("developerPayload"));
		assertEquals("coin", order.getString("productId"));
		// The store signs with the private half; a check with the public half shows that
		// order_info and order_sign are forwarded unchanged.
		assertTrue(Security.verify(keys.getPublic(), receipt.getString("order_info"), receipt.getString("order_sign")));
		assertEquals("10001", receipt.getString("user_id"));
		assertEquals("100", receipt.getString("unit_price"));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RalnevanResource.getInstance().getString("mbga_PurchaseController_onPurchaseError"),
				shadowOf(error).getMessage());
		// Refused receipts are kept in this private preferences file, keyed by order id.
		SharedPreferences orphaned = RuntimeEnvironment.getApplication()
				.getSharedPreferences("RalnevanNativeSdkOrphanedData", Context.MODE_PRIVATE);
		assertTrue(orphaned.contains(orderId));
		// The store purchase stays unconfirmed while the server lacks the receipt, so it is not
		// consumed and lost.
		assertEquals(1, PlayStore.unconfirmedCount());

		// Resent once the server accepts; then cleared, completed and confirmed to the store.
		OrderServer.setFailing(false);
		// The resend waits on a confirm dialog; nothing is sent until its positive button is
		// clicked.
		PurchaseController.getInstance().checkOrphanedReceipt();
		AlertDialog resend = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_msg"),
				shadowOf(resend).getMessage());
		resend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ExampleStart.settle();
		// The device settles first, then the service commands the resend started are run.
		PlayStoreHost.runStartedServices();

		receipts = OrderServer.receipts();
		assertEquals(2, receipts.size());
		// The same signature shows that the stored receipt was resent, not a new purchase.
		assertEquals(receipt.getString("order_sign"), receipts.get(1).getString("order_sign"));
		assertFalse(orphaned.contains(orderId));
		assertTrue(done[0]);
		assertEquals(0, PlayStore.unconfirmedCount());
	}
}
