package com.ralnevan.android.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.cn.RalnevanResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import example.ExampleStart;
import standin.OrderServer;
import standin.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	@Test
	public void leavingTheBuyPageUnpaidFreesTheNextPurchase() throws Exception {
		PlayStoreHost.start("coin");
		// the account does not pay for gem: its buy page is left unpaid
		Billing.getInstance().purchaseItem("gem", "4", "100", null);
		ExampleStart.settle();
		assertTrue(Billing.getInstance().isPurchasing);
		PlayStoreHost.runStartedServices();
		// The unpaid result must clear isPurchasing, or the next purchaseItem would find a
		// purchase still open.
		assertFalse(Billing.getInstance().isPurchasing);

		Billing.getInstance().purchaseItem("coin", "4", "100", null);
		ExampleStart.settle();
		PlayStoreHost.runStartedServices();
		// The coin purchase then goes through: one receipt forwarded, and nothing left unconfirmed
		// at the store.
		assertEquals(1, OrderServer.receipts().size());
		assertEquals(0, PlayStore.unconfirmedCount());
	}

	@Test
	public void purchaseReachesTheStoreAfterTheGameStartsAgain() throws Exception {
		PlayStoreHost.start("coin");
		// the game's activity comes up again and initializes the SDK once more; the store stays bound
		ExampleStart.start("CN");
		Billing.getInstance().purchaseItem("coin", "4", "100", null);
		ExampleStart.settle();
		// The store holds one purchase; it stays unconfirmed because no service commands are run
		// here.
		assertEquals(1, PlayStore.unconfirmedCount());
	}

	@Test
	public void refusedOrderOffersRetry() throws Exception {
		PlayStoreHost.start("coin");
		OrderServer.setFailing(true);
		Billing.getInstance().purchaseItem("coin", "4", "100", null);
		ExampleStart.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RalnevanResource.getInstance().getString("mbga_Billing_errorTitle"), shadowOf(dialog).getTitle());
		// After the refusal both flags are clear, so the retry button can begin a new purchase.
		assertFalse(Billing.getInstance().isSending || Billing.getInstance().isPurchasing);

		// The server accepts again before the retry, so the retried order is taken.
		OrderServer.setFailing(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ExampleStart.settle();
		assertTrue(Billing.getInstance().isPurchasing);
	}
}
