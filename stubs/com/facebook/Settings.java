package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stand-in for the Facebook Android SDK 3.x Settings: publishInstallAsync only. The install of an
 * app id is published once: the stand-in logs it and records the time in the SDK's preferences
 * ("com.facebook.sdk.attributionTracking", key appId + "ping"); later calls for the same id do
 * nothing.
 */
public final class Settings {
	private static final String TAG = "FacebookSettings";
	private static final String ATTRIBUTION_PREFERENCES = "com.facebook.sdk.attributionTracking";

	public static void publishInstallAsync(Context context, String applicationId) {
		SharedPreferences prefs = context.getSharedPreferences(ATTRIBUTION_PREFERENCES, Context.MODE_PRIVATE);
		// Synchronous and offline, unlike the SDK's background install post.
		if (prefs.getLong(applicationId + "ping", 0) == 0) {
			Log.i(TAG, "publishInstall " + applicationId + " " + context.getPackageName());
			prefs.edit().putLong(applicationId + "ping", System.currentTimeMillis()).commit();
		}
	}
}
