/*
 * Builds a "/_new_feed" web URL from the app id and a feed's title, content, image URL and link
 * text, then either opens it in the dashboard or, on the no-UI path, fetches it with an HTTP GET.
 * The GET path writes SDK cookies into the WebView CookieManager, copies them and the global user
 * agent into the request headers, and maps a 302 reply to onSuccess and any other status or I/O
 * failure to onError. The static mHttpClient is created anew for each request in
 * executeHttpRequest and shut down when requestUrl finishes.
 */
package com.ralnevan.android.social.cn;

import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.sydelix.account.http.RalnevanHttpClient;
import com.sydelix.account.utils.Utility;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.Feed;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class Feeds {
	private static final String TAG = "ActivityFeeds";
	
	/**
	 * Opens the feed URL in the dashboard. Encoding and SDK errors are only printed, so the caller
	 * gets no result. String.valueOf turns a null image URL or link text into the text "null"
	 * before encoding.
	 */
	public static void openActivityFeeds(Feed feed) {
		String app_id = Platform.getInstance().getAppId();
		try {
			// URLEncoder turns spaces into '+'. Replacing '+' with %20 keeps them as spaces for
			// decoders that do not treat '+' as a space, so "a b" becomes "a+b" and then "a%20b".
			String url = ServerConfig.getInstance().getWebUrl() + "/_new_feed?app_id=" + app_id + "&title="
					+ URLEncoder.encode(feed.getTitle(), "UTF-8").replaceAll("\\+", "%20") + "&content=" 
					+ URLEncoder.encode(feed.getContent(), "UTF-8").replaceAll("\\+", "%20") + "&image_url=" 
					+ URLEncoder.encode(String.valueOf(feed.getImageUrl()), "UTF-8").replaceAll("\\+", "%20") + "&link_text="
					+ URLEncoder.encode(String.valueOf(feed.getLinkText()), "UTF-8").replaceAll("\\+", "%20");
			MLog.d(TAG, "feed ===> url = " + url);
			Log.e(TAG, "feed ===> url = " + url);
			LaunchDashBoardItem.launchDashboardURL(url, false);
		} catch (SDKException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void openActivityFeedsWithoutUi(Feed feed, OnActivityFeedsComplete onComplete) {
		String app_id = Platform.getInstance().getAppId();
		String url;
		try {
			// Builds the same URL as openActivityFeeds with no_ui_flag=1 appended, then fetches it
			// directly instead of showing it and sends the outcome to onComplete.
			url = ServerConfig.getInstance().getWebUrl() + "/_new_feed?app_id=" + app_id + "&title="
					+ URLEncoder.encode(feed.getTitle(), "UTF-8").replaceAll("\\+", "%20") + "&content=" 
					+ URLEncoder.encode(feed.getContent(), "UTF-8").replaceAll("\\+", "%20") + "&image_url=" 
					+ URLEncoder.encode(String.valueOf(feed.getImageUrl()), "UTF-8").replaceAll("\\+", "%20") + "&link_text="
					+ URLEncoder.encode(String.valueOf(feed.getLinkText()), "UTF-8").replaceAll("\\+", "%20") + "&no_ui_flag=1";

			MLog.d(TAG, "feed ===> url = " + url);
			Log.e(TAG, url);
			requestUrl(url,onComplete);
		} catch (SDKException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Performs the GET and reports to onComplete. Only status 302 counts as success, so even a 200
	 * reply is reported as an error carrying the status line.
	 */
	private static void requestUrl(String url,OnActivityFeedsComplete onComplete){
		HttpGet request = null;

		try {
			request = new HttpGet(url);
			Log.e(TAG, URLEncoder.encode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}

		request.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);

		HttpResponse response;

		try {
			String cookieStr = null;

			// setupCookie must run before getCookie so that the header carries the freshly written
			// game, affiliate and version cookies for COOKIE_DOMAIN.
			final CookieManager cookieManager = CookieManager.getInstance();
			setupCookie(cookieManager);
			cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);

			MLog.d(TAG, "wdp--doHttpsGet url: " + url);
			// cookie values may hold session data, so only their presence is logged
			MLog.i(TAG, "wdp--cookieStr set:" + (cookieStr != null));

			request.setHeader("Cookie", cookieStr);

			response = executeHttpRequest(request);
			MLog.d(TAG, "executed HttpsGet for: " + request.getURI().toString());
			
			switch (response.getStatusLine().getStatusCode()) {
				case 302:
					Success(onComplete);
					break;
				default:
					MLog.d(TAG, "wdp--Default case for status code reached: " + response.getStatusLine().toString());
					Error(onComplete, " Default case for status code reached: " + response.getStatusLine().toString());
					break;
			}

		} catch (UnsupportedEncodingException e) {
			Error(onComplete,e.getMessage());
		} catch (IOException e) {
			Error(onComplete,e.getMessage());
		} finally {
			// Shuts down the client that executeHttpRequest stored in mHttpClient, so connections
			// are not kept from one request to the next.
			mHttpClient.getConnectionManager().shutdown();
		}
	}
	
	private static HttpResponse executeHttpRequest(HttpRequestBase httpRequest) throws IOException {
		HttpResponse response;
		MLog.d(TAG, "executing HttpRequest for: " + httpRequest.getURI().toString());

		// A new client replaces the static field on every call, and requestUrl later reads that
		// same field to shut it down.
		mHttpClient = RalnevanHttpClient.createHttpClient();

		try {
			mHttpClient.getConnectionManager().closeExpiredConnections();
			response = mHttpClient.execute(httpRequest);
		} catch (IOException e) {
			// Aborting releases the connection before the IOException is rethrown to requestUrl,
			// which turns it into an onError call.
			httpRequest.abort();
			throw e;
		}

		return response;
	}
	
	private static void setupCookie(CookieManager manager){
		writeCookie(manager,GlobalVAR.COOKIE_DOMAIN);
    	// On API level 14 and above, the same cookies are also written for API_SSL_SERVER.
    	if(Integer.parseInt(Build.VERSION.SDK) >= 14){
			writeCookie(manager,GlobalVAR.API_SSL_SERVER);
		}
	}
	
	private static void writeCookie(CookieManager cookieManager, String url) {
		// With an empty gameId, a fixed fallback id is written for SP_SDK_GAME_ID, while GAME_ID
		// below always uses gameId as it stands.
		if (Utility.isEmpty(GlobalVAR.gameId))
			cookieManager.setCookie(url, "SP_SDK_GAME_ID=" + "12323");
		else
			cookieManager.setCookie(url, "SP_SDK_GAME_ID=" + GlobalVAR.gameId);

		cookieManager.setCookie(url, "SP_SDK_NATIVE=" + "1");
		cookieManager.setCookie(url, "AFF_CODE=" + GlobalVAR.affcode + ";");
		cookieManager.setCookie(url, "VER=" + GlobalVAR.appVersion + ";");
		cookieManager.setCookie(url, "GAME_ID=" + GlobalVAR.gameId + ";");
		cookieManager.setCookie(url, "SP_SDK_TYPE=" + "Android" + ";");
		cookieManager.setCookie(url, "SP_SDK_VERSION=" + "8" + ";");
		cookieManager.setCookie(url, "SP_AF=" + GlobalVAR.affcode + ";");
	}
	
	/**
	 * Wraps the description in an Error object. With a null callback the failure is dropped
	 * silently.
	 */
	private static void Error(OnActivityFeedsComplete onComplete,String description){
		if(onComplete != null){
			com.ralnevan.android.Error err = new com.ralnevan.android.Error();
			err.setDescription(description);
			onComplete.onError(err);
		}
	}
	
	private static void Success(OnActivityFeedsComplete onComplete){
		if(onComplete != null){
			onComplete.onSuccess();
		}
	}
	
	/**
     * Callback interface when activity feeds completes
     *
     */
	public interface OnActivityFeedsComplete {
		/**
         * Called when activity feeds completes successfully.
         *
         */
        void onSuccess();
         /**
         * Called when activity feeds completes unsuccessfully.
         *
 		* @param error  The error object.
         */
        void onError(com.ralnevan.android.Error error);
	}
	
	/**
	 * Set per request by executeHttpRequest and shut down in requestUrl's finally block, and
	 * shared by all callers.
	 */
	private static DefaultHttpClient mHttpClient;
	private static final String USER_AGENT_HEADER = "User-Agent";
		
}
