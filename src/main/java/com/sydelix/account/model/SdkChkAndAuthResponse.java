/*
 * Holds the values read back from a check-and-auth call: OAuth token, token secret and expiry,
 * plus app info, a resume-ad flag, credentials info and advertising info. It extends
 * SdkChkResponse, and its constants name keys and login-type values. Every string field starts as
 * an empty string except mAdvertiseInfo, which starts null.
 */
package com.sydelix.account.model;

public class SdkChkAndAuthResponse extends SdkChkResponse {
	
	public static final String APP_INFO = "app_info";
	public static final String OAUTH_TOKEN = "oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String OAUTH_EXPIRES_IN = "oauth_expires_in";
	
	public static final String TYPE_AlREADY_LOGIN = "already_login";
	public static final String TYPE_LOGGED_IN = "logged_in";
	
	private String oauthToken = "";
	private String tokenSecret = "";
	private String expires = "";
	private String token = "";
	private String mAppInfo = "";
	private String resumeAdFlag = "";
	private String mCredentialsInfo = "";
	/**
	 * Unlike the other fields, this one has no initializer, so getAdvertiseInfo returns null until
	 * setAdvertiseInfo is called.
	 */
	private String mAdvertiseInfo;
	
	public void setCredentialsInfo(String mCredentialsInfo) {
		this.mCredentialsInfo = mCredentialsInfo;
	}
	
	public String getCredentialsInfo() {
		return mCredentialsInfo;
	}
	
	public void setResumeAdFlag(String flag) {
		this.resumeAdFlag = flag;
	}
	
	public String getResumeAdFlag() {
		return this.resumeAdFlag;
	}
	
	
	public void setAppInfo(String appInfo) {
		this.mAppInfo = appInfo;
	}
	
	public String getAppInfo() {
		return this.mAppInfo;
	}

	
	public void setAuthToken(String authToken) {
		this.oauthToken = authToken;
	}
	
	public String getAuthToken() {
		return this.oauthToken;
	}
	
	public void setAuthTokenSecret(String authTokenSecret) {
		this.tokenSecret = authTokenSecret;
	}
	
	public String getAuthTokenSecret() {
		return this.tokenSecret;
	}
	
	/**
	 * 为Authorization的时间
	 */
	public void setExpires(String expires) {
		// The expiry is stored as the raw string with no parsing or validation.
		this.expires = expires;
	}
	
	public String getExpires() {
		return this.expires;
	}
	
	public void setAdvertiseInfo(String adInfo) {
	    mAdvertiseInfo = adInfo;
	}
	
	public String getAdvertiseInfo() {
	    return mAdvertiseInfo;
	}
	
}
