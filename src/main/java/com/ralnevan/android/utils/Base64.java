package com.ralnevan.android.utils;

/**
 * Base64 decoding with the flags of android.util.Base64.
 */
public class Base64 {
	public static byte[] decode(String str, int flags) {
		// Throws IllegalArgumentException when str is not valid Base64 for the given flags.
		return android.util.Base64.decode(str, flags);
	}
}
