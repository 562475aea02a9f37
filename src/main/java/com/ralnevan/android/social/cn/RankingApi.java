/*
 * Submits a finished game's score to the ranking server on a background thread and reports the
 * outcome through a listener. saveFinishData starts a worker thread. That thread calls
 * runSaveFinishData, which builds a GET request carrying the score, its hash, the app id and the
 * login consumer secret, and sends it with the web host's cookies. It then reads the redirect that
 * comes back, and the thread passes the boolean result to the listener. showFinishDataPage opens
 * the dashboard's save-finish-data page and makes no request itself.
 */
package com.ralnevan.android.social.cn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RankingApi {

	private static final String TAG = "Ranking";

	/**
	 * Both timeouts are in milliseconds, as HttpConnectionParams expects: 10 * 1000 = 10000 ms,
	 * which is ten seconds.
	 */
	private static final int CONNECTION_TIMEOUT_SEC = 10 * 1000;
	private static final int SOCKET_TIMEOUT_SEC = 10 * 1000;

	/**
	 * Invoked from the worker thread, not the caller's thread. The result is true only when the
	 * server's redirect confirms the score was sent.
	 */
	public static interface SaveFinishDataListner {
		public void ralnevanDidSaveFinishData(HashMap<String, String> finishData, boolean result);
	}

	public RankingApi() {
	}

	/**
	 * Returns at once; the listener is called later from the new thread.
	 */
	public void saveFinishData(Activity activity, Context context, HashMap<String, String> finishData,
			SaveFinishDataListner listner) {
		SaveFinishDataThread runner = new SaveFinishDataThread(activity, context, finishData, listner);
		runner.start();
	}

	public static void showFinishDataPage(Activity activity, Context context, HashMap<String, String> finishData) {
		LaunchDashBoardItem.launchDashboardWithSaveFinishDataPage(activity, context, finishData);
	}

	/**
	 * Returns true only for a 301, 302 or 307 response whose Location starts with the send-score
	 * command and carries a send_complete parameter. Every other status or location yields false,
	 * and transport failures become SDKException.
	 */
	private boolean runSaveFinishData(Activity activity, Context context, HashMap<String, String> finishData)
			throws SDKException {
		MLog.d(TAG, "finishData:" + finishData);
		String scoreNum = finishData.get("score");
		String scoreStr = finishData.get("score_str");
		String hashString = Utils.getScoreHashString(scoreNum);
		MLog.d(TAG, "hashString:" + hashString);
		String requestUrl = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(GlobalVAR.API_SERVER);
			sb.append("/_score_reg_sdk");
			sb.append("?_CODE=");
			sb.append(URLEncoder.encode("あ", "UTF-8"));
			sb.append("&game_id=");
			sb.append(Platform.getInstance().getAppId());
			sb.append("&score=");
			sb.append(scoreNum);
			sb.append("&score_str=");
			// Only score_str is URL-encoded; score and hash are appended raw, so they must already
			// be URL-safe.
			sb.append(URLEncoder.encode(scoreStr, "UTF-8"));
			sb.append("&chk=");
			sb.append(LoginController.getInstance().getCredentials().getConsumerSecret());
			sb.append("&hash=");
			sb.append(hashString);
			requestUrl = sb.toString();

		} catch (UnsupportedEncodingException e) {
			// nop
		}

		HttpParams httpParameters = new BasicHttpParams();
		// Redirects are turned off so the 3xx response and its Location header reach the checks
		// below instead of being followed.
		httpParameters.setBooleanParameter("http.protocol.handle-redirects", false);
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_SEC);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_SEC);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(requestUrl);
		String userAgent = GlobalVAR.userAgent;
		CookieManager cookieManager = CookieManager.getInstance();
		// Reuses the WebView cookies stored for the web host root, so this request carries the
		// same cookies as the dashboard pages.
		String cookieStr = cookieManager
				.getCookie(CNServerConfig.getInstance().getWebHost() + "/");
		request.setHeader("User-Agent", userAgent);
		request.setHeader("Cookie", cookieStr);
		MLog.d(TAG, "User-Agent:" + userAgent);
		MLog.d(TAG, "Cookie set:" + (cookieStr != null));
		HttpResponse response = null;
		try {
			response = client.execute(request);
		} catch (ClientProtocolException e) {
			throw new SDKException("saveFinishData request error", e);
		} catch (IOException e) {
			throw new SDKException("saveFinishData request error", e);
		}
		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();
		// Only redirects are treated as answers; a 200, for example, takes the else branch, logs a
		// warning and returns false.
		if (302 == statusCode || 301 == statusCode || 307 == statusCode) {
			String location = "";
			Header locationHeader = response.getFirstHeader("location");
			if (locationHeader != null) {
				location = locationHeader.getValue();
			}
			MLog.d(TAG, "response header=" + location);

			if (location != null && location.startsWith("ngcore://")) {
				if (location.startsWith(NgCommands.NGCOMMAND_SEND_SCORE)) {
					Bundle urlBundle = UrlUtils.parseUrl(location);
					MLog.d(TAG, "urlBundle=" + urlBundle);
					// A send-score redirect without send_complete falls through to false.
					if (urlBundle.containsKey("send_complete"))
						return true;
				} else {
					MLog.w(TAG, "invalid command=" + location);
					LaunchDashBoardItem.launchDashboardWithHomePage(activity, context);
				}
			}
		} else {
			MLog.w(TAG, "invalid http status code=" + status.getStatusCode());
		}
		return false;
	}

	private class SaveFinishDataThread extends Thread {
		private Activity activity;
		private Context context;
		private HashMap<String, String> finishData;
		private SaveFinishDataListner listner;

		public SaveFinishDataThread(Activity activity, Context context, HashMap<String, String> finishData,
				SaveFinishDataListner listner) {
			this.activity = activity;
			this.context = context;
			this.finishData = finishData;
			this.listner = listner;
		}

		@Override
		public void run() {
			boolean result = false;
			// Any Exception, including SDKException, is logged and leaves result false, so the
			// listener is still called with false when the request fails.
			try {
				result = runSaveFinishData(activity, context, finishData);
			} catch (Exception e) {
				MLog.e(TAG, "saveFinishData error", e);
			}
			listner.ralnevanDidSaveFinishData(finishData, result);
		}
	};

}
