package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request with OAuth 1.0 (HMAC-SHA1): completeRequest adds the oauth_* parameters and the
 * signature to the caller's sorted parameters, and getQueryStrings gives them as a query string.
 */
public class OAuth {
	private static final String TAG = "OAuth";
	private static final SecureRandom RANDOM = new SecureRandom();

	private Credentials mCredentials;
	private TreeMap<String, String> mParams;

	public void setCredentials(Credentials credentials) {
		mCredentials = credentials;
	}

	/**
	 * params is changed in place and also kept for getQueryStrings. The TreeMap keeps the keys
	 * sorted, which is the parameter order the signature base string needs.
	 */
	public void completeRequest(String httpMethod, String url, TreeMap<String, String> params) {
		params.put("oauth_consumer_key", mCredentials.getConsumerKey());
		String token = mCredentials.getToken();
		// A null or empty token gives a consumer-only request without oauth_token.
		if (token != null && token.length() > 0) {
			params.put("oauth_token", token);
		}
		// The nonce is 64 random bits in hex, and the timestamp is in seconds.
		params.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
		params.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_version", "1.0");

		// oauth_signature is not in params yet, so it is not signed. The whole query is then
		// encoded a second time as one value.
		String baseString = httpMethod.toUpperCase() + "&" + encode(url) + "&" + encode(toQuery(params));
		// A null token secret encodes as empty, giving "consumerSecret&" as the key.
		String key = encode(mCredentials.getConsumerSecret()) + "&" + encode(mCredentials.getTokenSecret());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			params.put("oauth_signature",
					android.util.Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), android.util.Base64.NO_WRAP));
		} catch (GeneralSecurityException e) {
			// On failure no oauth_signature is added, but the other oauth_* parameters remain in
			// params.
			MLog.e(TAG, "signing failed", e);
		} catch (UnsupportedEncodingException e) {
			MLog.e(TAG, "signing failed", e);
		}
		mParams = params;
	}

	/**
	 * Call only after completeRequest; until then mParams is null.
	 */
	public String getQueryStrings() {
		return toQuery(mParams);
	}

	private static String toQuery(TreeMap<String, String> params) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		return query.toString();
	}

	/**
	 * Percent-encoding of RFC 3986, as OAuth requires.
	 */
	private static String encode(String value) {
		// Null encodes as empty, so a missing value gives "key=" in the query.
		if (value == null) {
			return "";
		}
		try {
			// URLEncoder does form encoding, and these replacements turn it into RFC 3986, e.g. "a
			// b*~" gives "a+b*%7E" and then "a%20b%2A~".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
