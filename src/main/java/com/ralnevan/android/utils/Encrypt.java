package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 and Base64 of a request's parameters, for the account server's "str" and "sig" values.
 */
public class Encrypt {
	private static final String TAG = "Encrypt";
	private static Encrypt mInstance = new Encrypt();

	public static Encrypt getInstance() {
		return mInstance;
	}

	/**
	 * The MD5 of the UTF-8 bytes as lowercase hex, or null if it cannot be computed.
	 */
	public String encryptMD5(String str) {
		try {
			// Same lowercase hex as Crypt.sha1Hex, e.g. 16 digest bytes give 32 characters.
			return Crypt.hex(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			MLog.e(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			MLog.e(TAG, e.toString());
		}
		// Reached only after a catch, so the caller gets null rather than an exception.
		return null;
	}

	public String encryptBase64(String str) {
		try {
			// NO_WRAP gives one line with no line breaks.
			return android.util.Base64.encodeToString(str.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			MLog.e(TAG, e.toString());
			return null;
		}
	}
}
