package com.ralnevan.android.utils;

/**
 * The OAuth consumer key and secret of the game, and the access token and secret of the player.
 */
public class Credentials {
	private String mConsumerKey;
	private String mConsumerSecret;
	private String mToken;
	/**
	 * OAuth leaves out oauth_token when the token is null or empty, and signs with an empty token
	 * secret when it is null.
	 */
	private String mTokenSecret;

	public String getConsumerKey() {
		return mConsumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		mConsumerKey = consumerKey;
	}

	public String getConsumerSecret() {
		return mConsumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		mConsumerSecret = consumerSecret;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		mTokenSecret = tokenSecret;
	}
}
