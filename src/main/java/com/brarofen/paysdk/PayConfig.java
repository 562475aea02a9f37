/*
 * Stores the app key and secret key in the "wdjLogin" AppConf, then initialises Config with both
 * and keeps the returned string in sdk_version.
 */
package com.brarofen.paysdk;

import android.app.Activity;

import com.brarofen.paysdkimpl.Config;
import com.brarofen.util.AppConf;

public class PayConfig {
	public static String sdk_version;
	public static void init(final Activity act, Long appkey_id, String seckey) {
		AppConf appConf = new AppConf("wdjLogin", 0);
		appConf.put(act, "appkey", appkey_id.toString());
		appConf.put(act, "secretkey", seckey);
		sdk_version=Config.init(act, appkey_id, seckey);
	}
}
