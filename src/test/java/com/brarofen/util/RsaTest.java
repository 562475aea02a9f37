package com.brarofen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarofen.paysdkimpl.WandouPayImpl;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RsaTest {
	static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	static String sign(KeyPair key, String content) throws Exception {
		Signature signature = Signature.getInstance("SHA1WithRSA");
		signature.initSign(key.getPrivate());
		signature.update(content.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	@Test
	public void doCheckAcceptsOnlyTheSignatureOfTheKeysOwnerOverTheSameContent() throws Exception {
		KeyPair key = keyPair();
		String publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
		String content = "{\"resultStatus\":\"SUCCESS\",\"result\":\"100\"}";
		assertTrue(Rsa.doCheck(content, sign(key, content), publicKey));
		assertFalse(Rsa.doCheck(content.replace("100", "900"), sign(key, content), publicKey));
		assertFalse(Rsa.doCheck(content, sign(key, content), WandouPayImpl.publicKey));
	}

	@Test
	public void encryptIsReadableOnlyWithThePrivateKey() throws Exception {
		KeyPair key = keyPair();
		String encrypted = Rsa.encrypt("secret1", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key.getPrivate());
		assertEquals("secret1", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), "UTF-8"));
	}
}
