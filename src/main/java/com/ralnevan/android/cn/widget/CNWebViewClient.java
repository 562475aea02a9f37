package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.cn.shortcut.ShortCutUtils;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public abstract class CNWebViewClient extends WebViewClient {

	// /////////////////////////////////////////////
	// Members

	private static final String TAG = "CNWebViewClient";

	/**
	 * Prefix that marks a URL as a command rather than a page. It is tested before any host check.
	 */
	protected static final String URL_COMMAND = "ngcore://";
	
	/**
	 * Milliseconds to wait for a command after the awaiting page finishes. A timer is still armed
	 * only if mTimeout is above zero.
	 */
	public static final int NGCOMMAND_TIMEOUT = 3000;

	private WebView mWebView;
	private final String mBaseHost;
	private String mUserAgent;

	private ProgressDialog m_pd;

	private boolean m_showProgress = true;

	// Receives host and realm of HTTP auth challenges.
	private JSONObject mOnAuthChallengeCallback = null;

	/**
	 * Page-load timeout in milliseconds. Zero means kickTimeoutTimer arms nothing, and the error,
	 * pause and expiry paths all set it back to zero.
	 */
	private int mTimeout = 0;
	/**
	 * Static, so every new client overwrites this text for all instances.
	 */
	private static String CONNECTION_ALERT_DIALOG_TITLE = null;
	private static String CONNECTION_ALERT_DIALOG_MESSAGE = null;
	private TimeoutHandler mTimeoutHandler = null;

	// Timer for ngcore command timeout.
	Handler mTimeoutTimerHandler = null;
	/**
	 * Runs on its own thread. Its task posts back through mTimeoutTimerHandler, and comparing that
	 * handler drops ticks from a cancelled timer.
	 */
	Timer mTimeoutTimer = null;
	
	// Flag of waiting for ngcore command result.
	private boolean mWaitingForNgCommand = false;

	// /////////////////////////////////////////////
	// Constructors

	public CNWebViewClient(final WebView webView) throws SDKException {
		mWebView = webView;
		mBaseHost = ServerConfig.getInstance().getWebHost();

		mUserAgent = mWebView.getSettings().getUserAgentString();
		MLog.v(TAG, "mUserAgent=" + mUserAgent);

		Activity activity = ActivityStorage.getInstance().getCurrent();
		m_pd = new ProgressDialog(activity);
		m_pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pd.setMessage(RalnevanResource.getInstance().getString("mbga_CNWebViewClient_progress"));
		m_pd.setCancelable(false);
		// The dialog stays unused until toggleProgressDialog(true).
		m_showProgress = false;

		// On platforms that honour the interface annotation, pages reach JSInterface as the
		// JavaScript object "jsi".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new JSInterface(), "jsi");
		}

		mTimeout = 0;
		
		CONNECTION_ALERT_DIALOG_TITLE = RalnevanResource.getInstance().getString("mbga_CNWebViewClient_error");
		CONNECTION_ALERT_DIALOG_MESSAGE = RalnevanResource.getInstance().getString("mbga_CNWebViewClient_message");
	}

	// /////////////////////////////////////////////
	// Overridden methods
        @Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
			String host, String realm) {
		MLog.v(TAG, "onReceivedHttpAuthRequest:" + host + ":" + realm);

		// Saved credentials for this host and realm are answered directly. Otherwise host and
		// realm are written into the callback object, if one is set, and the challenge fails.
		String[] cred = view.getHttpAuthUsernamePassword(host, realm);
		if (cred == null) {
			MLog.i(TAG, "Http Auth is required");
			if (mOnAuthChallengeCallback != null) {
				try {
					mOnAuthChallengeCallback.put("host", host);
					mOnAuthChallengeCallback.put("realm", realm);
				} catch (Exception e) {
					MLog.e(TAG, e.getMessage(), e);
				}
			}
			handler.cancel();
		} else {
			handler.proceed(cred[0], cred[1]);
		}
	}

        @Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = true;

		MLog.v(TAG, "#################CNVewViewClient::shouldOverrideUrlLoading#################");
		MLog.v(TAG, "webView.loadUrl=" + url);

		CookieManager cookieManager = CookieManager.getInstance();
		String baseUrl = mBaseHost;
		MLog.v(TAG, "CookieManager.getCookie(baseUrl + \"/\")=" + cookieManager.getCookie(baseUrl + "/"));
		MLog.v(TAG, "CookieManager.hasCookies()=" + cookieManager.hasCookies());

		// A command URL is always consumed, returning true, even when the page is not the SDK's
		// own or its handler throws, so the view never navigates to it.
		if (url != null && url.startsWith(URL_COMMAND)) {
			//
			// Execute ngcore://command, for the SDK's own pages only.
			//
			try {
				if (isOwnPage(view)) {
					handleNgcoreCommand(url);
				}
			} catch (SDKException e) {
				e.printStackTrace();
			}

			ret = true;
			MLog.v(TAG, "shouldOverrideUrlLoading return true `"
					+ url);
		} else {
			MLog.d(TAG, "!!!!!!!!!!!URL is not start with ngcore://,Url:" + url + "#################");
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			String base_domain = baseUrl;
			// A null host counts as the SDK's domain. With base host "example.com", the hosts
			// "example.com", "ssl.example.com", "sp.example.com" and "ssl.sp.example.com" load in
			// the view itself.
			if (host == null || (host.equals("" + base_domain) 
					|| host.equals("ssl."+base_domain) 
					|| host.equals("sp."+base_domain) 
					|| host.equals("ssl.sp."+base_domain))) {
				//
				// ignore Ralnevan domain.
				//
				MLog.v(TAG, "shouldOverrideUrlLoading return false" + url);
				ret = false;
			} else {
				// Any other host goes through loadUrl so that a failure resets state and shows the
				// alert. Returning true drops the original navigation.
				loadUrl(url);
			}
		}

		return ret;
	}

        @Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		MLog.v(TAG, "#########CNWebViewClient::onPageStarted=" + url);
		// Passes mTimeout itself, so nothing is armed while it is zero.
		kickTimeoutTimer(mTimeout);
		showProgressDialog();
		
		super.onPageStarted(view, url, favicon);
	}

        @Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Flushes the cookies after every page.
		CookieSyncManager.getInstance().sync();

		MLog.v(TAG, "###############CNWebViewClient::onPageFinished.url=" + url);

		disableProgressDialog();
		stopTimeoutTimer();
		// Callers set this flag before loading a page that answers with a command. After that page
		// finishes, the command gets a 3000 ms window, which handleNgcoreCommand cancels. Clearing
		// the flag stops the next finish from re-arming the timer.
		if (isWaitingForNgCommand()) {
			//
			// Keep waiting for the pending ngcore command.
			//
			kickTimeoutTimer(NGCOMMAND_TIMEOUT);
			setWaitingForNgCommand(false);
		}
	}

        @Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		MLog.e(TAG, "onReceivedError" + errorCode + ":" + description + ":"
				+ failingUrl);

		disableProgressDialog();
		stopTimeoutTimer();
		// Later loads arm no timer until setTimeout is called again.
		setTimeout(0);
		setWaitingForNgCommand(false);
	}

        @Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		MLog.d(TAG, "onReceivedSslError");
		// Every certificate error cancels the load instead of proceeding.
		handler.cancel();
	}

	/**
	 * Whether the page shown in the view is one of the SDK's own, on the web host or a host under it;
	 * command URLs from any other page are not run.
	 */
	protected boolean isOwnPage(WebView view) {
		String page = view.getUrl() == null ? null : Uri.parse(view.getUrl()).getHost();
		String base = Uri.parse("http://" + mBaseHost).getHost();
		return page != null && (page.equals(base) || page.endsWith("." + base));
	}

	// /////////////////////////////////////////////
	// Public methods

	public void toggleProgressDialog(boolean showProgress) {
		MLog.v(TAG, "showProgressDialog()");
		// Only guards showing; a dialog already visible is still dismissed when the load ends.
		m_showProgress = showProgress;
	}

	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	public void onClickBackButton() {
		mWebView.goBack();
	}

	public void onClickForwardButton() {
		if (mWebView.canGoForward()) {
			mWebView.goForward();
		}
	}

	public void onClickReloadButton() {
		mWebView.reload();
	}

	void showProgressDialog() {
		MLog.v(TAG, "showProgressDialog()");
		//
		// Caution!! RuntimeException : BadTokenException should be considered.
		//
		try {
			// The window token may be gone when the activity is closing, so those two exceptions
			// are swallowed and no dialog is shown.
			if (m_showProgress && m_pd != null && !m_pd.isShowing()) {
				m_pd.show();
			}
		} catch (WindowManager.BadTokenException e) {
		} catch (IllegalStateException e) {
		}
	}

	void disableProgressDialog() {
		MLog.v(TAG, "disableProgressDialog()");
		//
		// Caution!! RuntimeException : BadTokenException should be considered.
		//
		try {
			if (m_pd != null && m_pd.isShowing()) {
				m_pd.dismiss();
			}
		} catch (WindowManager.BadTokenException e) {
		}
	}

	void showConnectionAlertDialog() {
		showConnectionAlertDialog(null, null);
	}

	/**
	 * Any extra text goes on a new line under the stock message, and the handler runs when OK is
	 * pressed. With no current activity the message is only logged and the handler never runs.
	 */
	void showConnectionAlertDialog(String addiotnalMsg, TimeoutHandler handler) {
		String message = CONNECTION_ALERT_DIALOG_MESSAGE;
		if (addiotnalMsg != null) {
			message += "\n" + addiotnalMsg;
		}
		final TimeoutHandler onTimeout = handler;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (onTimeout != null) {
					onTimeout.onTimeout();
				}
			}

		};
		if(ActivityStorage.getInstance().getCurrent() != null){
			new AlertDialog.Builder(ActivityStorage.getInstance().getCurrent())
			.setTitle(CONNECTION_ALERT_DIALOG_TITLE)
			.setMessage(message)
			.setPositiveButton("OK", listener)
			.show();
		}else{
			MLog.e("CNWebViewClient", "showConnectionAlertDialog error " + message);
		}
		
	}

	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}
	
	public void setTimeoutHandler(TimeoutHandler handler) {
		mTimeoutHandler = handler;
	}

	public void loadUrl(String url) {
		try {
			MLog.v(TAG, "loadUrl.url="+url);
			mWebView.loadUrl(url);
		} catch (Exception e) {
			// Resets the same state as onReceivedError, then alerts the user.
			MLog.e(TAG, "loadUrl Error", e);

			disableProgressDialog();
			stopTimeoutTimer();
			setTimeout(0);
			setWaitingForNgCommand(false);

			showConnectionAlertDialog();
		}
	}

	public void onPause() {
		disableProgressDialog();
		stopTimeoutTimer();
		setTimeout(0);
		setWaitingForNgCommand(false);
	}
	
	public void onDestroy() {
		// Afterwards the navigation methods must not be used, since they dereference mWebView. The
		// timer task checks it for null.
		mWebView = null;
		m_pd = null;
	}
	
	// ////////////////////////////////////////////////
	// Timer handling
	//

	private synchronized void kickTimeoutTimer(int timeout) {
		MLog.d(TAG, "kick Webview timeout:" + timeout + "msec");
		// Only one timer exists at a time, and a new kick replaces the old one.
		if (mTimeoutTimer != null) {
			stopTimeoutTimer();
		}
		// Tests the field, not the argument. For example, with mTimeout at 0, a call with
		// NGCOMMAND_TIMEOUT arms nothing.
		if (mTimeout > 0) {
			// Created on the calling thread, so the timeout check runs back on that thread rather
			// than the Timer thread.
			final Handler timerHandler = new Handler();
			mTimeoutTimerHandler = timerHandler;
			mTimeoutTimer = new Timer(false);
			mTimeoutTimer.schedule(new TimerTask() {
				public void run() {
					timerHandler.post(new Runnable() {
						public void run() {
							// stopTimeoutTimer nulls this field and a new kick replaces it, so a
							// runnable posted by a cancelled timer returns here.
							if (mTimeoutTimerHandler != timerHandler) {
								return;
							}
							MLog.d(TAG, "Checking webview timeout.");
							// Progress below 100 means the page is still loading. A finished page
							// only gets the state reset.
							if (mWebView != null
									&& mWebView.getProgress() < 100) {
								MLog.w(TAG, "Webview timeout:"
										+ mWebView.getUrl());

								mWebView.stopLoading();
								showConnectionAlertDialog(null, mTimeoutHandler);
							}
							stopTimeoutTimer();
							setTimeout(0);
							setWaitingForNgCommand(false);
						}
					});
				}
			}, timeout);
		}
	}

	private synchronized void stopTimeoutTimer() {
		if (mTimeoutTimer != null) {
			mTimeoutTimer.cancel();
			// Drops the cancelled task from the queue. The fields are then nulled so a pending
			// post is ignored.
			mTimeoutTimer.purge();
			mTimeoutTimerHandler = null;
			mTimeoutTimer = null;
		}
	}
	
	public void setWaitingForNgCommand(boolean flag) {
		mWaitingForNgCommand = flag;
	}
	

	public boolean isWaitingForNgCommand() {
		return mWaitingForNgCommand;
	}

	// ////////////////////////////////////////////////
	// Process All NgCommands
	//

	void handleNgcoreCommand(String url) throws SDKException {
		handleNgcoreCommand(url,  null);
	}
	
	protected void handleNgcoreCommand(String url, Bundle intentBundle)
			throws SDKException {		
		MLog.v(TAG, "###########################handleNgcoreCommand command="	+ url);
		// An arriving command ends any wait, whether for a page or for a command.
		stopTimeoutTimer();
		setWaitingForNgCommand(false);

		// The first prefix that matches wins, so a prefix that begins with another prefix must be
		// tested before it. A command that matches nothing is ignored.
		if (url.startsWith(NgCommands.NGCOMMAND_SESSION_CALLBACK)) {
			handleSessionResponse(url);
		} else if (url.startsWith(NgCommands.NGCOMMAND_OAUTH_CALLBACK)) {
			handleTokenUpdateResponse(url);
		} else if (url.startsWith(NgCommands.NGCOMMAND_LOGIN_SESSION)) {
			handleSsoLoginResponse(url);
		} else if (url.startsWith(NgCommands.NGCOMMAND_LOGIN_CANCEL)) {
			handleLoginCancelResponse(url);
		} else if (url.startsWith(NgCommands.NGCOMMAND_OUT)) {
			handleOutgoingResponse(url);
		} else if (url.startsWith(NgCommands.NGCOMMAND_CAN_LAUNCH)) {
			handleLaunchingResponse(url);
		} else if (url.startsWith(NgCommands.NGCOMMAND_IAB_PURCHASE)) {
			handleInAppBillingResponse(url);
		} 
		else if (url.startsWith(NgCommands.NGCOMMAND_OPEN_WITH_NEW_VIEW)) {
			Uri uri = Uri.parse(url);
	        String urlParam = parseFragment(uri.getEncodedFragment()).get("url");
	        if (urlParam != null && isWebUrl(urlParam)) {
	            loadUrl(urlParam);
	        } else if (urlParam != null) {
	            MLog.w(TAG, "open_with_new_view ignored url:" + urlParam);
	        }
		} 
		else if (url.startsWith(NgCommands.NGCOMMAND_USERS_PICKED)) {
			handleUsersPickedResponse(url);
		} 
		else if (url.startsWith(NgCommands.NGCOMMAND_ADD_SHORTCUT)) {
			ShortCutUtils sUtils = new ShortCutUtils(ActivityStorage.getInstance().getCurrent());
			sUtils.addShortCut(1, true);
		}
	}
	
	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		return scheme != null
				&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	protected HashMap<String, String> parseFragment(String fragment) {
		HashMap<String, String> hash = new HashMap<String, String>();
		if (fragment == null)
			return hash;
		// Each pair must have exactly one "=" with text on both sides. "a=1&b&c=&d=x=y" yields
		// only a → "1", and a repeated name keeps its last value.
		String[] pairStrings = fragment.split("&");
		for (String s : pairStrings) {
			String[] array = s.split("=");
			// 直接略過等號前後無資料的情況
			if (array.length != 2)
				continue;
			hash.put(Uri.decode(array[0]), // 等號前為 name
					Uri.decode(array[1])); // 等號後為 value
		}
		return hash;
	}

	/**
	 * Each handler receives the full command URL and runs on the callback thread that delivered
	 * it.
	 */
	protected abstract void handleTokenUpdateResponse(String url)
			throws SDKException;

	protected abstract void handleSessionResponse(String url)
			throws SDKException;

	protected abstract void handleSsoLoginResponse(String url)
			throws SDKException;

	protected abstract void handleLoginCancelResponse(String url)
			throws SDKException;

	protected abstract void handleOutgoingResponse(String url)
			throws SDKException;

	protected abstract void handleLaunchingResponse(String url)
			throws SDKException;

	protected abstract void handleInAppBillingResponse(String url)
			throws SDKException;
	
	protected abstract void handleUsersPickedResponse(String url) 
			throws SDKException;
	
	// ////////////////////////////////////////////
	// JavaScript Interface Class
	//
	public class JSInterface {
		/**
		 * Reached from page script as jsi.log(...), and only on API 17 and up, where the object is
		 * registered.
		 */
		@JavascriptInterface
		public void log(String str) {
			MLog.v(TAG, "JSLog " + str);
		}
	}

	// ////////////////////////////////////////////
	// Timeout handler interface, called when the connection alert is
	// dismissed.
	//
	public interface TimeoutHandler {
		/**
		 * Runs when OK is pressed on the connection alert that a timeout shows.
		 */
		public void onTimeout();
	}
}
