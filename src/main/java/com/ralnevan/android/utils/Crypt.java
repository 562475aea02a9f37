package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash helpers for request signatures.
 */
public class Crypt {
	/**
	 * The SHA-1 of the UTF-8 bytes, as lowercase hex.
	 */
	public static String sha1Hex(String data) {
		try {
			return hex(MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1 and UTF-8, so neither catch is expected to
			// run.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask gives the unsigned value, so each byte becomes two digits, e.g. (byte) -1
			// becomes "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
