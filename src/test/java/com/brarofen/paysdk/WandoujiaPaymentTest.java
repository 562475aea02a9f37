package com.brarofen.paysdk;

import static com.brarofen.PaySdk.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brarofen.util.AppConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cashier lists the payment methods that the pay server's config names, each name whole. */
@RunWith(RobolectricTestRunner.class)
public class WandoujiaPaymentTest {
	@Test
	public void aConfigWithOnlyTheDebitVariantLeavesAlipayClosed() {
		Activity game = initPay();
		new AppConf("paysdk.init").put(game, "sdk_config", "{\"result\":\"{\\\"payMethod\\\":\\\"AlipayDebit,Shenzhou\\\"}\"}");
		assertFalse(WandoujiaPayment.Alipay.isEnable());
		assertTrue(WandoujiaPayment.Union_Pay.isEnable());
	}
}
