package com.ralnevan.global.android;

import com.ralnevan.android.Platform;

/**
 * Entry points that are the same in every region, beside the regional com.ralnevan.android.Ralnevan.
 */
public class Ralnevan {

	/**
	 * The id by which the platform knows this device: the one Platform works out at
	 * initialization (telephony id, else the Wi-Fi MAC address). Null before initialization.
	 */
	public static String getRalnevanVendorId() {
		// Platform is asked on every call, so the result follows whatever Platform holds at that
		// moment.
		return Platform.getInstance().getDeviceId();
	}
}
