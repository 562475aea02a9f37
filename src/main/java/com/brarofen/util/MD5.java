package com.brarofen.util;

import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex: passwords are sent as MD5.get(password), and every request to
 * the pay server is signed as MD5.sign(content, secretkey).
 */
public class MD5 {

	public static String get(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff keeps bytes non-negative, and 16 bytes give 32 hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The signature of content under the app's secret key: the MD5 of content followed by the key. */
	public static String sign(String content, String key) {
		// This is plain concatenation with no separator: sign("a=1", "k") is the MD5 of "a=1k".
		return get(content + key);
	}
}
