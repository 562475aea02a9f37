package com.renlelio.SecureCredential.CoreComponent;

/**
 * Stand-in for the closed security SDK's Base64 helper (only the member SDKService calls):
 * standard Base64 on one line.
 */
public class Base64 {
	public static String encodeToString(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
