/*
 * Sends HTTP GET and POST requests through one Apache DefaultHttpClient and turns each response
 * body into a BaseType with a caller-supplied Parser. Each request method first writes a set of
 * SDK cookies into the Android WebView CookieManager through setupCookie and writeCookie. It then
 * reads back the cookie string for COOKIE_DOMAIN, sends it as the Cookie header and runs the
 * request through executeHttpRequest. On 200 or 302, saveCookie copies the client's own cookie
 * store back into CookieManager and the body goes to JSONUtils.consume; any other status drains
 * the body and throws RalnevanException. The shared state is the single mHttpClient and the
 * process-wide CookieManager, and redirects are switched off so 302 responses reach the status
 * switch.
 */
package com.sydelix.account.http;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sydelix.account.model.BaseType;
import com.sydelix.account.parsers.Parser;
import com.sydelix.account.utils.RalnevanException;
import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RalnevanHttpClient {
	private static final String USER_AGENT_HEADER = "User-Agent";

	/**
	 * Built once in the constructor by createHttpClient and used by every request method and by
	 * saveCookie, which reads its cookie store.
	 */
	private final DefaultHttpClient mHttpClient;

	public RalnevanHttpClient() {
		this.mHttpClient = createHttpClient();
	}

	public BaseType doHttpsGet(String url, Parser<? extends BaseType> parser,
			String entity) throws RalnevanException, IOException {
		HttpGet httpGet = new HttpGet(url + "?" + entity);
		httpGet.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		BaseType baseType = null;
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			setupCookie(cookieManager);
			String cookieStr = cookieManager
					.getCookie(GlobalVAR.COOKIE_DOMAIN);
			MLog.d(TAG, "wdp--doHttpsGet url: " + url);
			httpGet.setHeader("Cookie", cookieStr);

			HttpResponse httpResponse = executeHttpRequest(httpGet);
			MLog.d(TAG, "executed HttpsGet for: " + url);
			String contentData = "";
			// Status 200 and 302 get identical handling; 401, 404 and every other code throw
			// RalnevanException carrying the status line text, such as "HTTP/1.1 404 Not Found".
			switch (httpResponse.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				// Cookies are copied into CookieManager before the body is read, so they are kept
				// even if reading or parsing the body then throws.
				saveCookie();
				contentData = EntityUtils.toString(httpResponse.getEntity());
				MLog.i(TAG, "wdp--content length:"
						+ contentData.length());
				baseType = JSONUtils.consume(parser,
						contentData);
				break;
			case 302:
				saveCookie();
				contentData = EntityUtils.toString(httpResponse.getEntity());
				MLog.i(TAG, "wdp--content length:"
						+ contentData.length());
				baseType = JSONUtils.consume(parser,
						contentData);
				break;
			case 401:
				MLog.d(TAG, "wdp--HTTP Code: 401");
				// Draining the entity before throwing lets the connection be released back to the
				// manager.
				httpResponse.getEntity().consumeContent();
				throw new RalnevanException(httpResponse.getStatusLine()
						.toString());
			case 404:
				MLog.d(TAG, "wdp--HTTP Code: 404");
				httpResponse.getEntity().consumeContent();
				throw new RalnevanException(httpResponse.getStatusLine()
						.toString());
			default:
				MLog.d(TAG,
						"wdp--Default case for status code reached: "
								+ httpResponse.getStatusLine().toString());
				httpResponse.getEntity().consumeContent();
				throw new RalnevanException(httpResponse.getStatusLine()
						.toString());
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(
					"Unable to encode http parameters.");
		} finally {
			// Runs on every exit, including the RalnevanException thrown for non-2xx/302 codes, so
			// the connection manager of mHttpClient is shut down after each call.
			this.mHttpClient.getConnectionManager().shutdown();
		}
		return baseType;
	}

	/**
	 * Same flow as doHttpsGet but sent as POST with the parameters in the URL query string; no
	 * request body is set.
	 */
	public BaseType doHttpsPost(String url, Parser<? extends BaseType> parser,
			String entity) throws RalnevanException, IOException {
		HttpPost httpPost = new HttpPost(url + "?" + entity);
		httpPost.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		BaseType baseType = null;
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			setupCookie(cookieManager);
			String cookieStr = cookieManager
					.getCookie(GlobalVAR.COOKIE_DOMAIN);
			MLog.d(TAG, "wdp--doHttpPost url: " + url);
			httpPost.setHeader("Cookie", cookieStr);

			HttpResponse httpResponse = executeHttpRequest(httpPost);
			MLog.d(TAG, "executed HttpRequest for: " + url);
			String contentData = "";
			switch (httpResponse.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				saveCookie();
				contentData = EntityUtils.toString(httpResponse.getEntity());
				MLog.i(TAG, "wdp--content length:"
						+ contentData.length());
				baseType = JSONUtils.consume(parser,
						contentData);
				break;
			case 302:
				saveCookie();
				contentData = EntityUtils.toString(httpResponse.getEntity());
				MLog.i(TAG, "wdp--content length:"
						+ contentData.length());
				baseType = JSONUtils.consume(parser,
						contentData);
				break;
			case 401:
				MLog.d(TAG, "wdp--HTTP Code: 401");
				httpResponse.getEntity().consumeContent();
				throw new RalnevanException(httpResponse.getStatusLine()
						.toString());
			case 404:
				MLog.d(TAG, "wdp--HTTP Code: 404");
				httpResponse.getEntity().consumeContent();
				throw new RalnevanException(httpResponse.getStatusLine()
						.toString());
			default:
				MLog.d(TAG,
						"wdp--Default case for status code reached: "
								+ httpResponse.getStatusLine().toString());
				httpResponse.getEntity().consumeContent();
				throw new RalnevanException(httpResponse.getStatusLine()
						.toString());
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(
					"Unable to encode http parameters.");
		} finally {
			this.mHttpClient.getConnectionManager().shutdown();
		}
		return baseType;
	}

	/**
	 * Unlike the two methods above, the parameters travel in a UTF-8 form-encoded body built by
	 * createHttpPost, which drops pairs whose value is null and already converts encoding failures
	 * to IllegalArgumentException.
	 */
	public BaseType doHttpPost(String url, Parser<? extends BaseType> parser,
			NameValuePair... nameValuePairs) throws RalnevanException,
			IOException {
		try {
			MLog.d(TAG, "doHttpPost: " + url);
			HttpPost httpPost = createHttpPost(url, nameValuePairs);
			BaseType baseType;
			CookieManager cookieManager = CookieManager.getInstance();
			setupCookie(cookieManager);
			String cookieStr = cookieManager
					.getCookie(GlobalVAR.COOKIE_DOMAIN);
			MLog.d(TAG, "wdp--doHttpPost url: " + url);
			// Only parameter names are collected for the log, each followed by a space, so values
			// never reach the log.
			String params = "";
			for (int i = 0; i < nameValuePairs.length; i++) {
				params = params + nameValuePairs[i].getName() + " ";
			}
			MLog.d(TAG, "wdp--doHttpPost params: " + params);
			httpPost.setHeader("Cookie", cookieStr);

			HttpResponse httpResponse = executeHttpRequest(httpPost);
			MLog.d(TAG, "executed HttpRequest for: "
					+ url);
			String contentData = "";
			switch (httpResponse.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				saveCookie();
				contentData = EntityUtils.toString(httpResponse.getEntity());
				MLog.i(TAG, "wdp--content length:"
						+ contentData.length());
				baseType = JSONUtils.consume(parser,
						contentData);
				break;
			case 302:
				saveCookie();
				contentData = EntityUtils.toString(httpResponse.getEntity());
				MLog.i(TAG, "wdp--content length:"
						+ contentData.length());
				baseType = JSONUtils.consume(parser,
						contentData);
				break;
			case 401:
				MLog.d(TAG, "wdp--HTTP Code: 401");
				httpResponse.getEntity().consumeContent();
				throw new RalnevanException(httpResponse.getStatusLine()
						.toString());
			case 404:
				MLog.d(TAG, "wdp--HTTP Code: 404");
				httpResponse.getEntity().consumeContent();
				throw new RalnevanException(httpResponse.getStatusLine()
						.toString());
			default:
				MLog.d(TAG,
						"wdp--Default case for status code reached: "
								+ httpResponse.getStatusLine().toString());
				httpResponse.getEntity().consumeContent();
				throw new RalnevanException(httpResponse.getStatusLine()
						.toString());
			}
			// The return runs inside the try, so the finally block still shuts down the connection
			// manager before the caller receives the result.
			return baseType;
		} finally {
			this.mHttpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Each non-null cookie is copied as "name=value" only, so path, expiry and other attributes
	 * from the response are not carried over. On API level 14 or higher the same pair is also set
	 * for API_SSL_SERVER. CookieSyncManager.getInstance expects CookieSyncManager.createInstance
	 * to have been called beforehand, and sync runs even when the store is empty.
	 */
	private void saveCookie() {
		List<Cookie> cookies = mHttpClient.getCookieStore().getCookies();
		CookieManager cookieManager = CookieManager.getInstance();
		if (!cookies.isEmpty()) {
			String cookieStr = "";
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				if (cookie != null) {
					cookieManager.setCookie(GlobalVAR.COOKIE_DOMAIN,
							cookie.getName() + "=" + cookie.getValue());
					if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
						cookieManager.setCookie(GlobalVAR.API_SSL_SERVER,
								cookie.getName() + "=" + cookie.getValue());
					}

					// cookieStr gathers only names, separated by ";", and is used just for the log
					// line below.
					cookieStr = cookieStr + cookie.getName();
					cookieStr = cookieStr + ";";
				}
			}
			MLog.d(TAG, "wdp--ResponseCookie: " + cookieStr);
		}
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Below API level 11 only COOKIE_DOMAIN receives the cookies. From level 11 on, COOKIE_DOMAIN
	 * is written a second time and API_SSL_SERVER once, so both hosts carry the same set.
	 */
	@SuppressWarnings("deprecation")
	private void setupCookie(CookieManager cookieManager) {
		writeCookie(cookieManager, GlobalVAR.COOKIE_DOMAIN);
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			writeCookie(cookieManager, GlobalVAR.COOKIE_DOMAIN);
			writeCookie(cookieManager, GlobalVAR.API_SSL_SERVER);
		}
	}

	/**
	 * Each setCookie call stores one cookie for the given domain. SP_SDK_GAME_ID falls back to a
	 * fixed value when Utility.isEmpty reports gameId as empty, but GAME_ID uses gameId as it is,
	 * so a null gameId is sent there as "GAME_ID=null;".
	 */
	private void writeCookie(CookieManager cookieManager, String domain) {
		if (Utility.isEmpty(GlobalVAR.gameId)) {
			cookieManager.setCookie(domain, "SP_SDK_GAME_ID=" + "12323");
		} else {
			cookieManager.setCookie(domain, "SP_SDK_GAME_ID=" + GlobalVAR.gameId);
		}
		cookieManager.setCookie(domain, "SP_SDK_NATIVE=" + "1");

		cookieManager.setCookie(domain, "AFF_CODE=" + GlobalVAR.affcode + ";");
		cookieManager.setCookie(domain, "VER=" + GlobalVAR.appVersion + ";");
		cookieManager.setCookie(domain, "GAME_ID=" + GlobalVAR.gameId + ";");
		cookieManager.setCookie(domain, "SP_MBGA_SDK_VER=" + GlobalVAR.sdkVersion + ";");
		cookieManager.setCookie(domain, "SP_SDK_TYPE=" + "Android" + ";");
		cookieManager.setCookie(domain, "SP_SDK_VERSION=" + "8" + ";");
		cookieManager.setCookie(domain, "SP_AF=" + GlobalVAR.affcode + ";");
	}

	/**
	 * Expired pooled connections are closed before executing. On IOException the request is
	 * aborted so its connection is freed, and the same exception is rethrown; runtime exceptions
	 * pass through without the abort.
	 */
	public HttpResponse executeHttpRequest(HttpRequestBase httpRequest)
			throws IOException {
		MLog.d(TAG,
				"executing HttpRequest for: "
						+ httpRequest.getURI().getHost()
						+ httpRequest.getURI().getPath());
		try {
			this.mHttpClient.getConnectionManager().closeExpiredConnections();
			return this.mHttpClient.execute(httpRequest);
		} catch (IOException e) {
			httpRequest.abort();
			throw e;
		}
	}

	/**
	 * Pairs (a,"1"), (b,null) and (c,"x y") produce the body "a=1&c=x+y", because stripNulls drops
	 * b and the form entity encodes a space as '+'.
	 */
	public HttpPost createHttpPost(String url,
			NameValuePair... nameValuePairs) {
		MLog.d(TAG, "creating HttpPost for: " + url);
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(stripNulls(nameValuePairs), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(
					"Unable to encode http parameters.");
		}
		MLog.d(TAG, "Created: " + httpPost);
		return httpPost;
	}

	/**
	 * Returns a POST connection prepared for multipart upload with 30-second connect and read
	 * timeouts and caching off. All settings are made before returning because request properties
	 * cannot be changed once the connection is connected. The caller must write the body with the
	 * same boundary, and this path uses neither mHttpClient nor the cookie setup.
	 */
	public HttpURLConnection createHttpURLConnectionPost(URL url,
			String boundary) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url
				.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type",
				"multipart/form-data;boundary=" + boundary);
		return conn;
	}

	/**
	 * Order is preserved and an empty array yields an empty list, which gives an empty form body;
	 * a null element itself would throw NullPointerException at getValue.
	 */
	private List<NameValuePair> stripNulls(NameValuePair... nameValuePairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < nameValuePairs.length; i++) {
			NameValuePair pair = nameValuePairs[i];
			if (pair.getValue() != null) {
				MLog.d(TAG, "Param: " + pair.getName());
				params.add(pair);
			}
		}
		return params;
	}

	/**
	 * Plain http is registered on port 80 and https on port 443 with the default socket factories.
	 * ThreadSafeClientConnManager lets the one client be used from several threads, and disabling
	 * redirects keeps 302 responses visible to the request methods.
	 */
	public static final DefaultHttpClient createHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		SocketFactory plainSocketFactory = PlainSocketFactory
				.getSocketFactory();
		schemeRegistry.register(new Scheme("http", plainSocketFactory, 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams httpParams = createHttpParams();
		HttpClientParams.setRedirecting(httpParams, false);
		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);
		return new DefaultHttpClient(connectionManager,
				httpParams);
	}

	/**
	 * Besides building a client, this sets the browser-compatible verifier as the process-wide
	 * default for HttpsURLConnection, which affects every such connection opened afterwards,
	 * including those from createHttpURLConnectionPost.
	 */
	private static final DefaultHttpClient createHttpsClient() {
		X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		SSLSocketFactory sslSocketFactory = SSLSocketFactory
				.getSocketFactory();
		sslSocketFactory.setHostnameVerifier(verifier);
		schemeRegistry.register(new Scheme("https",
				sslSocketFactory, 443));
		schemeRegistry.register(new Scheme("http", sslSocketFactory, 80));
		HttpParams httpParams = createHttpParams();
		HttpClientParams.setRedirecting(httpParams, false);
		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);
		DefaultHttpClient httpClient = new DefaultHttpClient(
				connectionManager, httpParams);
		HttpsURLConnection.setDefaultHostnameVerifier(verifier);
		return httpClient;
	}

	/**
	 * Connect and socket read timeouts are 30,000 ms and the socket buffer is 8192 bytes. Stale
	 * checking is off, so a pooled connection is not probed before it is reused.
	 */
	private static final HttpParams createHttpParams() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params,
				false);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		return params;
	}

	/**
	 * A compile-time constant, so the methods above can use it even though it is declared last.
	 */
	private static final String TAG = "RalnevanHttpClient";
}
