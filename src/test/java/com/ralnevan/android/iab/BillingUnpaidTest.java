package com.ralnevan.android.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.common.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import example.ExampleStart;
import standin.OrderServer;
import standin.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class BillingUnpaidTest {
	@Test
	public void unpaidPurchaseEndsInErrorDialogAndSendsNoReceipt() throws Exception {
		PlayStoreHost.start(null);
		final boolean[] done = { false };
		Billing.getInstance().purchaseItem("coin", "4", "100", new Service.OnDialogComplete() {
			public void onDismiss() {
				done[0] = true;
			}
		});
		ExampleStart.settle();
		PlayStoreHost.runStartedServices();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RalnevanResource.getInstance().getString("mbga_CNPlatform_showDialogCannotPurchaseItem"),
				shadowOf(dialog).getMessage());
		assertTrue(OrderServer.receipts().isEmpty());
		assertEquals(0, PlayStore.unconfirmedCount());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ExampleStart.settle();
		assertTrue(done[0]);
	}
}
