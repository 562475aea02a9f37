package com.ralnevan.android.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.ExampleStart;
import standin.OrderServer;
import standin.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class BillingUnpaidTest {
	@Test
	public void unpaidPurchaseReachesTheBuyPageAndSendsNoReceipt() throws Exception {
		PlayStoreHost.start(null);
		Billing.getInstance().purchaseItem("coin", "4", "100", null);
		ExampleStart.settle();
		assertEquals("standin.PlayStore.BUY", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		PlayStoreHost.runStartedServices();

		assertFalse(Billing.getInstance().isPurchasing);
		assertTrue(OrderServer.receipts().isEmpty());
		assertEquals(0, PlayStore.unconfirmedCount());
	}
}
