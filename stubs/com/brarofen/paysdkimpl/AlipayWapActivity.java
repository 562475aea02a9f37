package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Alipay WAP card payment page (debit "DEBIT_EXPRESS" or credit "OPTIMIZED_MOTO",
 * extra "cardType"; a payment service that cannot be had here): the payment does not happen, so
 * the screen ends at once with RESULT_CANCELED.
 */
public class AlipayWapActivity extends Activity {
	private static final String TAG = "AlipayWapActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "cardType " + getIntent().getStringExtra("cardType") + ": payment not available");
		setResult(RESULT_CANCELED);
		finish();
	}
}
