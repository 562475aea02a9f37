package com.ralnevan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String hmac(String base, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		return java.util.Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
	}

	/** The signature of the specification's base string over the signed parameters. */
	private static String expectedSignature(String url, TreeMap<String, String> signed, String key) throws Exception {
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet()) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
		}
		return hmac("GET&" + enc(url) + "&" + enc(normalized.toString()), key);
	}

	@Test
	public void signsTheParametersOfAnAuthRequest() throws Exception {
		// The known vector of the OAuth 1.0 specification checks the signing helper of this test.
		assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", hmac("GET&http%3A%2F%2Fphotos.example.net%2Fphotos&file%3Dvacation.jpg"
				+ "%26oauth_consumer_key%3Ddpf43f3p2l4k3l03%26oauth_nonce%3Dkllo9940pd9333jh%26oauth_signature_method"
				+ "%3DHMAC-SHA1%26oauth_timestamp%3D1191242096%26oauth_token%3Dnnch734d00sl2jdk%26oauth_version%3D1.0"
				+ "%26size%3Doriginal", "kd94hf93k423kf44&pfkkdhi9sl3r4s00"));

		Credentials credentials = new Credentials();
		credentials.setConsumerKey("dpf43f3p2l4k3l03");
		credentials.setConsumerSecret("kd94hf93k423kf44");
		credentials.setToken("nnch734d00sl2jdk");
		credentials.setTokenSecret("pfkkdhi9sl3r4s00");
		// The parameters CNLoginController.getAccessToken signs.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("on_launch", "1");
		params.put("on_resume", "");
		params.put("game_id", "12000118");
		params.put("oauth_callback", "ngcore:oauth_callback");
		OAuth oauth = new OAuth();
		oauth.setCredentials(credentials);
		String url = "https://127.0.0.1:8443/_sdk_auth";
		oauth.completeRequest("GET", url, params);

		Bundle query = UrlUtils.parseUrl(url + "?" + oauth.getQueryStrings());
		assertEquals("dpf43f3p2l4k3l03", query.getString("oauth_consumer_key"));
		assertEquals("nnch734d00sl2jdk", query.getString("oauth_token"));
		assertEquals("HMAC-SHA1", query.getString("oauth_signature_method"));
		assertEquals("ngcore:oauth_callback", query.getString("oauth_callback"));
		TreeMap<String, String> signed = new TreeMap<String, String>();
		for (String key : query.keySet()) {
			signed.put(key, query.getString(key));
		}
		String signature = signed.remove("oauth_signature");
		assertEquals(expectedSignature(url, signed, "kd94hf93k423kf44&pfkkdhi9sl3r4s00"), signature);
	}

	@Test
	public void leavesOutAnEmptyTokenAndSignsWithTheConsumerSecretAlone() throws Exception {
		Credentials credentials = new Credentials();
		credentials.setConsumerKey("key");
		credentials.setConsumerSecret("secret");
		credentials.setToken("");
		credentials.setTokenSecret("");
		TreeMap<String, String> params = new TreeMap<String, String>();
		OAuth oauth = new OAuth();
		oauth.setCredentials(credentials);
		oauth.completeRequest("get", "http://127.0.0.1/_sdk_chk2", params);
		assertFalse(params.containsKey("oauth_token"));
		assertTrue(oauth.getQueryStrings().contains("oauth_signature="));
		String signature = params.remove("oauth_signature");
		assertEquals(expectedSignature("http://127.0.0.1/_sdk_chk2", params, "secret&"), signature);
	}
}
