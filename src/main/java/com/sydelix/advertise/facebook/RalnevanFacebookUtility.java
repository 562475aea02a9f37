/*
 * Keeps one Facebook app ID in a static field and sends the SDK's install event with it. Sending
 * is skipped while the ID is null or empty, and SDK exceptions are logged instead of thrown.
 */
package com.sydelix.advertise.facebook;

import android.content.Context;

import com.ralnevan.android.utils.MLog;
import com.facebook.Settings;

public class RalnevanFacebookUtility {

	private static RalnevanFacebookUtility mFacebookUtility = null;

	/**
	 * Static, so the value is shared by every caller regardless of instance.
	 */
	private static String mAppId = null;

	private RalnevanFacebookUtility() {

	}

	public static RalnevanFacebookUtility getInstance() {
		if (mFacebookUtility == null) {
			mFacebookUtility = new RalnevanFacebookUtility();
		}
		return mFacebookUtility;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}
	
	public void publishInstallAsync(Context ctx) {
		if (ctx != null && mAppId != null && !mAppId.equals("")) {
			try {
				Settings.publishInstallAsync(ctx, mAppId);
				MLog.d("RalnevanFacebookUtility", "appid = " + mAppId);
				MLog.w("RalnevanFacebookUtility", "fb is set!");
			} catch (Exception e) {
				MLog.i("RalnevanFacebookUtility", "@@Facebook " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * After this, publishInstallAsync is a no-op until setAppId is called again.
	 */
	public void clear(){
		mAppId = null;
	}
}
