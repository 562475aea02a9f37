package com.ralnevan.android.utils;

/**
 * One HTTP request for HttpUtils: the URL, the method, how the answer is returned and the cookie
 * header to send.
 */
public class HttpConfig {
	public enum NetMethod {
		SYNC
	}

	public enum HttpMethod {
		GET, POST
	}

	public enum ResponseMethod {
		RP_STRING, RP_STREAM
	}

	public enum CookieMethod {
		/** The cookie is one header value, as CookieManager.getCookie returns it. */
		COOKIE_STRING
	}

	private String mUrl;
	private NetMethod mNetMethod;
	private HttpMethod mHttpMethod;
	private ResponseMethod mResponseMethod;
	private String mCookie;

	public HttpConfig(String url, NetMethod netMethod, HttpMethod httpMethod, ResponseMethod responseMethod) {
		mUrl = url;
		mNetMethod = netMethod;
		mHttpMethod = httpMethod;
		mResponseMethod = responseMethod;
	}

	public void addCookie(CookieMethod method, String name, String cookie) {
		// Only the cookie string is kept. method and name are ignored, and a later call replaces
		// the earlier cookie.
		mCookie = cookie;
	}

	public String getUrl() {
		return mUrl;
	}

	public HttpMethod getHttpMethod() {
		return mHttpMethod;
	}

	public String getCookie() {
		return mCookie;
	}
}
