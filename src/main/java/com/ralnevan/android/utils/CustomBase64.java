package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;

/**
 * Encodes the collected device and game data for the data-collection request: Base64 of the
 * UTF-8 text, on one line.
 */
public class CustomBase64 {
	public static String encode(String data) throws UnsupportedEncodingException {
		// NO_WRAP keeps the output on one line; the default flags would break it every 76
		// characters.
		return android.util.Base64.encodeToString(data.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
	}
}
