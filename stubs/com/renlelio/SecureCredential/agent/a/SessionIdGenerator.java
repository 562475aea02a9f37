package com.renlelio.SecureCredential.agent.a;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Stand-in for the closed security SDK's session id generator (only the members SDKService calls):
 * one random session id per process; hashId mixes it into an id as SHA-1 hex.
 */
public class SessionIdGenerator {
	private static SessionIdGenerator sInstance = null;
	private final String mSessionId = UUID.randomUUID().toString();

	public static synchronized SessionIdGenerator getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new SessionIdGenerator();
		}
		return sInstance;
	}

	public String hashId(String id) {
		try {
			byte[] b = MessageDigest.getInstance("SHA-1").digest((mSessionId + ":" + id).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				hex.append(String.format("%02x", b[i] & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
