package com.ralnevan.android.utils;

import static org.junit.Assert.assertEquals;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
	@Test
	public void signsTheSpecificationsExampleRequest() {
		Credentials credentials = new Credentials();
		credentials.setConsumerKey("dpx95u4j0o4d8s18");
		credentials.setConsumerSecret("kd24iq12o263ja94");
		credentials.setToken("nnpp935s01sl7vtp");
		credentials.setTokenSecret("pfsferu6ol9j7j98");
		// The OAuth 1.0 specification's example: its nonce and timestamp stay as given.
		TreeMap<String, String> params = new TreeMap<String, String>() {
			@Override
			public String put(String key, String value) {
				return containsKey(key) && key.matches("oauth_(nonce|timestamp)") ? get(key) : super.put(key, value);
			}
		};
		params.put("file", "vacation.jpg");
		params.put("size", "original");
		params.put("oauth_nonce", "kllo9940pd9333jh");
		params.put("oauth_timestamp", "1191242096");
		OAuth oauth = new OAuth();
		oauth.setCredentials(credentials);
		oauth.completeRequest("GET", "http://photos.example.net/photos", params);
		// Any change to the base string, its encoding or the key gives a different signature.
		assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", params.get("oauth_signature"));
	}
}
