package com.google.android.gcm;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import standin.PushServer;

/**
 * Stand-in for the GCM client helper (gcm.jar of the Android SDK extras): the members the SDK
 * calls. register asks the stand-in GCM server (standin.PushServer), which answers with the
 * REGISTRATION broadcast.
 */
public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// gcm.jar also throws without Google Services Framework.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	public static void register(Context context, String... senderIds) {
		PushServer.register(context, TextUtils.join(",", senderIds));
	}
}
