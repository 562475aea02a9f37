/*
 * Reports push-notification events (received, notified, shown, clicked) and install referrers to a
 * statistics endpoint with simple GET requests. Each report builds a URL and calls requestUrl.
 * requestUrl creates a fresh HTTP client, attaches the user agent and the WebView cookies for the
 * cookie domain, runs the request, logs the status and shuts the client down. Network work runs on
 * the caller's thread, which is why the callers shown start a new thread.
 */
package com.sydelix.androidpn.client;

import android.webkit.CookieManager;

import com.sydelix.account.http.RalnevanHttpClient;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class NotificationCountRecord {
	private static final String NOTIFICATION_RECEIVED="http://stats.example/_statistic?_action=pn_received&pn_id=";
	
	private static final String NOTIFICATION_CENTER_NOTIFIED="http://stats.example/_statistic?_action=pn_notified&pn_id=";
	
	private static final String NOTIFICATION_BAR_SHOWED="http://stats.example/_statistic?_action=pn_showed&pn_id=";
	
	private static final String NOTIFICATION_BAR_CLICKED="http://stats.example/_statistic?_action=pn_clicked&pn_id=";
	
	private static final String INSTALL_REFERRER_TC = "/_send_rc?user_id=";
	
	private static final String TAG = "NotificationCountRecord";
	private static final String 	USER_AGENT_HEADER = "User-Agent";
	
	public static void requestNotificationReceived(String pn_id){
		try {
			// URLEncoder turns spaces into '+'; replacing that with "%20" turns an id of "a b"
			// into "a%20b".
			String preUrl = NOTIFICATION_RECEIVED+URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+", "%20");
			requestUrl(preUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void requestNotificationCenterNotified(String pn_id){
		try {
			String preUrl = NOTIFICATION_CENTER_NOTIFIED+URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+", "%20");
			requestUrl(preUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void requestNotificationBarShowed(String pn_id){
		try {
			String preUrl = NOTIFICATION_BAR_SHOWED+URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+", "%20");
			requestUrl(preUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void requestNotificationBarClicked(String pn_id){
		try {
			String preUrl = NOTIFICATION_BAR_CLICKED+URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+", "%20");
			requestUrl(preUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void requestInstallReferrer_tc(String urlHead,String reffer,String userId,String str,String sig)
	{
		// These parts are joined as given, without URL encoding, so the caller must pass values
		// that are already encoded.
		String preUrl = urlHead + INSTALL_REFERRER_TC + userId 
				 + "&str=" + str + "&sig=" + sig + "&SP_SDK_INSTALL_REFERRER=" + reffer;
		MLog.d(TAG, preUrl);
		requestUrl(preUrl);
	}
	
	private static void requestUrl(String url){
		
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		// Each request gets its own client, which the finally block shuts down.
		final DefaultHttpClient mHttpClient = RalnevanHttpClient.createHttpClient();
		try {			
			CookieManager cookieManager = CookieManager.getInstance();
			String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);

			MLog.d(TAG, "wdp--doHttpsGet url: "+url);
			MLog.i(TAG, "wdp--cookieStr present:"+(cookieStr != null));
			// A null cookie string is passed to setHeader as is.
			httpGet.setHeader("Cookie", cookieStr);

			HttpResponse response = executeHttpRequest(mHttpClient, httpGet);
			MLog.d(TAG, "executed HttpsGet for: " + httpGet.getURI().toString());

			// A 302 response is accepted silently; any other status is only logged.
			switch(response.getStatusLine().getStatusCode()){
			case HttpStatus.SC_MOVED_TEMPORARILY:
				break;
			default:
				MLog.d(TAG, "wdp--Default case for status code reached: "+response.getStatusLine().toString());
				break;
			}

		} catch (UnsupportedEncodingException e) {
			
		} catch (IOException e) {
			
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
	};
	
	private static HttpResponse executeHttpRequest(DefaultHttpClient mHttpClient,HttpRequestBase httpRequest) throws IOException {

		
		MLog.d(TAG, "executing HttpRequest for: " + httpRequest.getURI().toString());
		try {
			// Expired pooled connections are closed first, so the request does not reuse a stale
			// one.
			mHttpClient.getConnectionManager().closeExpiredConnections();
			HttpResponse response = mHttpClient.execute(httpRequest);
			return response;
		} catch (IOException e) {
			// The request is aborted to release its connection before the exception is rethrown to
			// requestUrl.
			httpRequest.abort();
			throw e;
		}
	}
}
