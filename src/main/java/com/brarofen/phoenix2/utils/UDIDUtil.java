package com.brarofen.phoenix2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * The device's UDID: 40 hex digits (a SHA-1), made once from the device's ANDROID_ID and a random
 * UUID and kept in the "udid" preferences.
 */
public class UDIDUtil {
	private static final String PREFS = "udid";
	private static final String KEY = "udid";

	public static boolean isUDIDValid(String udid) {
		// Only lower-case hex is accepted, which matches the %02x output of sha1.
		return udid != null && udid.matches("[0-9a-f]{40}");
	}

	public static String getUDID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String udid = sp.getString(KEY, null);
		// A missing or malformed stored value is replaced. Once a valid value is stored, every
		// call returns the same UDID.
		if (!isUDIDValid(udid)) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The random UUID makes each new UDID different, even on the same device. A null
			// ANDROID_ID gives "null:" followed by the UUID.
			udid = sha1(androidId + ":" + UUID.randomUUID());
			// commit writes synchronously, so the value is on disk before it is returned.
			sp.edit().putString(KEY, udid).commit();
		}
		return udid;
	}

	private static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff keeps negative bytes from printing as ffffff... Each of the 20 bytes
				// gives two digits, 40 in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
