package com.brarofen.alipay;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Alipay secure-pay plugin check (the plugin is a payment service that cannot be
 * had here): the plugin is never installed.
 */
public class MobileSecurePayHelper {
	private static final String TAG = "MobileSecurePayHelper";

	public static boolean isMobile_spExist(Activity activity) {
		Log.i(TAG, "Alipay secure-pay plugin: not installed");
		return false;
	}
}
