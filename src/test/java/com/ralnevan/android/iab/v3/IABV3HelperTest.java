package com.ralnevan.android.iab.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.RalnevanActivityTest;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.iab.PlayStoreHost;
import com.ralnevan.android.iab.Security;

import java.security.KeyPair;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.ExampleStart;
import standin.OrderServer;
import standin.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class IABV3HelperTest {
	@Test
	public void portalPurchaseIsForwardedAndConsumed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Only prepare is called here: the portal activity is opened instead of the game.
		KeyPair keys = PlayStoreHost.prepare("coin");
		// the device's Play Store app (ExampleStart) is new enough for billing v3
		RalnevanActivity portal = RalnevanActivityTest.openPortal("http://ralnevan.test/_game_top?frm=game");
		WebView web = RalnevanActivityTest.webView(portal);
		// The portal page's purchase command carries its parameters in the URL fragment.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				NgCommands.NGCOMMAND_IAB_PURCHASE + "#order_id=1000&product_id=coin&type=4&unit_price=100");
		ExampleStart.settle();

		// the store's buy page, paid, gives its result back
		Intent buyPage = shadowOf(portal).getNextStartedActivity();
		// The request code must match the last intent sender request, or the result is not taken
		// as the purchase's answer.
		shadowOf(portal).callOnActivityResult(shadowOf(portal).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_OK, new Intent().putExtras(buyPage));
		ExampleStart.settle();

		List<JSONObject> receipts = OrderServer.receipts();
		assertEquals(1, receipts.size());
		// A version of 3 marks the receipt as coming from the billing v3 path.
		assertEquals(3, receipts.get(0).getInt("version"));
		assertEquals("1000", receipts.get(0).getString("order_id"));
		assertTrue(Security.verify(keys.getPublic(), receipts.get(0).getString("order_info"),
				receipts.get(0).getString("order_sign")));
		IInAppBillingService store = IInAppBillingService.Stub.asInterface(PlayStore.inAppBillingService(app));
		// An empty owned-item list means the purchase was consumed after being forwarded, so it
		// can be bought again.
		assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		// The flow ends with the portal loading the payment success page.
		assertEquals("http://pay.ralnevan.cn:9005/pay/successMsg.do", shadowOf(web).getLastLoadedUrl());
	}
}
