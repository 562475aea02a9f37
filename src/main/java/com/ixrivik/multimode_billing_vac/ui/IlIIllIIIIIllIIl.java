package com.ixrivik.multimode_billing_vac.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bralenix.iap.TypaySdkActivity;
import com.bralenix.tools.ApiParameter;

/**
 * The billing demo's button: starts the carrier billing screen (TypaySdkActivity) in test mode,
 * portrait like the demo screen, with the demo's app id, charge point code and secret, under the
 * extra names of ApiParameter.
 */
public class IlIIllIIIIIllIIl implements View.OnClickListener {
	/**
	 * The billing screen's result comes back to mActivity's onActivityResult with this request
	 * code.
	 */
	public static final int REQUEST_BILLING = 1;
	private static final String DEMO_APPID = "demo_app";
	private static final String DEMO_APPCODE = "demo_charge_1";
	private static final String DEMO_APSECRET = "demo_secret";

	private Activity mActivity;

	public IlIIllIIIIIllIIl(Activity activity) {
		mActivity = activity;
	}

	public void onClick(View v) {
		Intent intent = new Intent(mActivity, TypaySdkActivity.class);
		intent.putExtra(ApiParameter.APPID, DEMO_APPID);
		intent.putExtra(ApiParameter.APPCODE, DEMO_APPCODE);
		intent.putExtra(ApiParameter.APSECRET, DEMO_APSECRET);
		// true starts billing in test mode; the app id, code and secret above are the demo's.
		intent.putExtra(ApiParameter.TESTFLAG, true);
		// false keeps the billing screen portrait, like the demo screen.
		intent.putExtra(ApiParameter.SCREENHORIZONTAL, false);
		mActivity.startActivityForResult(intent, REQUEST_BILLING);
	}
}
