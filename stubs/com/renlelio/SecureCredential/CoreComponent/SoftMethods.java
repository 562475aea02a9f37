package com.renlelio.SecureCredential.CoreComponent;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * Stand-in for the closed security SDK's software crypto methods (only the member SDKService
 * calls): the SM3 hash, computed by BouncyCastle.
 */
public class SoftMethods {
	public byte[] SM3Hash(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}
}
