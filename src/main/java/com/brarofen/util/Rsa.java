package com.brarofen.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the pay server's public key (base64 of an X.509 key): card and account passwords are
 * encrypted for the server, and every server reply carries a signature that is checked here.
 */
public class Rsa {
	private static final String ALGORITHM = "RSA";
	private static final String SIGN_ALGORITHM = "SHA1WithRSA";

	/** Encrypts content (UTF-8) with the public key, PKCS#1 padding; the result is base64. */
	public static String encrypt(String content, String publicKey) throws Exception {
		// PKCS#1 padding limits the plaintext to the key length minus 11 bytes. For a 1024-bit key
		// that is 117 bytes, and longer content throws in doFinal.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey(publicKey));
		byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
		// NO_WRAP keeps the base64 on one line, with no line breaks inside a form value.
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	/**
	 * True when sign (base64) is the SHA1withRSA signature of content (UTF-8) made with the private
	 * half of the public key. A signature of the wrong form is a failed check.
	 */
	public static boolean doCheck(String content, String sign, String publicKey) throws Exception {
		Signature signature = Signature.getInstance(SIGN_ALGORITHM);
		signature.initVerify(publicKey(publicKey));
		// The bytes checked are the UTF-8 form of content, so the text must match what the server
		// signed exactly.
		signature.update(content.getBytes("UTF-8"));
		try {
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (SignatureException e) {
			SLog.w("Rsa", "doCheck: " + e);
			return false;
		}
	}

	private static PublicKey publicKey(String key) throws Exception {
		// DEFAULT decoding accepts the key with or without line breaks.
		byte[] encoded = Base64.decode(key, Base64.DEFAULT);
		return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
	}
}
