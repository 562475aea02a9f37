package com.ralnevan.android.cn.autoupdate;

import com.ralnevan.android.utils.MLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	private static final String TAG = "MD5";

	/**
	 * Lower-case hex MD5 of the file, or null when it cannot be read (so it matches no checksum).
	 */
	public static String fileCheckSum(String absPath) {
		InputStream in = null;
		try {
			// A new digest is made on each call, so concurrent calls share no state.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(absPath);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking gives 0..255, so every byte becomes exactly two lower-case digits (0x0a
				// gives "0a"). The result is 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException e) {
			MLog.e(TAG, "can't read " + absPath + ": " + e.toString());
		} catch (NoSuchAlgorithmException e) {
			MLog.e(TAG, e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					MLog.e(TAG, "close failed");
				}
			}
		}
		// Reached after either catch, once the stream is closed.
		return null;
	}
}
