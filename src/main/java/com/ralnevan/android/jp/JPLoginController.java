package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.jp.widget.SplashView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.UserAgentConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * JP login: the login pages run in a {@link JPLoginDialog}, whose ngcore commands come back to the
 * handle*Response methods here; the session goes to the native core through
 * JNIProxy.callNativeJPLogin with the JPLoginFunctions ordinals.
 */
public class JPLoginController extends LoginController {

	private static final String TAG = "JPLoginController";
	/**
	 * Sent as oauth_callback, so the auth page ends on an ngcore command rather than a web page.
	 */
	private static final String NGCOMMAND_OAUTH_CALLBACK = "ngcore:///oauth_callback";

	private JPLoginDialog mLoginDialog;
	private Credentials mCredentials;
	/**
	 * False until the first onResume, so that first resume does not update the token. Every later
	 * resume does.
	 */
	private boolean mHasCalledResume;

	public JPLoginController() throws SDKException {
		MLog.v(TAG, "constructor of JPLoginController called");
		// The dialog is bound to the activity that is current when the controller is built.
		mLoginDialog = new JPLoginDialog(ActivityStorage.getInstance().getCurrent());
		mCredentials = new Credentials();
		mHasCalledResume = false;
	}

	@Override
	public void setConsumerInfo(String key, String secret) {
		// The secret is masked in the log.
		MLog.v(TAG, "on setConsumerInfo(" + key + ",***)");
		mCredentials.setConsumerKey(key);
		mCredentials.setConsumerSecret(secret);
	}

	private void clearAuthToken() {
		MLog.d(TAG, "on clearAuthToken()");
		// Empty strings, not null, because updatingCredentialsInfo calls getToken().length().
		mCredentials.setToken("");
		mCredentials.setTokenSecret("");
	}

	@Override
	public void setAuthToken(String token, String tokenSecret, int expiresIn) {
		MLog.d(TAG, "on setAuthToken(" + token + ",***)");
		mCredentials.setToken(token);
		mCredentials.setTokenSecret(tokenSecret);
		// expiresIn is in seconds. Zero or less schedules no refresh.
		kickTokenUpdater(expiresIn); // sec
	}

	/**
	 * Asks the server for the login state in the hidden dialog; the page answers with
	 * ngcore:///session_callback (see handleSessionResponse).
	 */
	@Override
	public void checkLoginStatus() throws SDKException {
		MLog.d(TAG, "checking login status");
		// Cookies are set first, so the request already carries the SP_SDK_ device and game
		// values.
		setSDKCookies();
		String url = signUrl(ServerConfig.getInstance().getSslWebUrl() + "/_sdk_chk_and_auth", createOAuthParams(State.ON_LAUNCH));

		loadUrl(url, false, false, true, true);
	}

	/**
	 * Get Access Token
	 * 
	 * @param state
	 *            [in] the state for access token
	 * @throws SDKException
	 */
	public void getAccessToken(State state) throws SDKException {
		MLog.d(TAG, "getting access token");
		// The old token is dropped before the new one is requested.
		clearAuthToken();
		setSDKCookies();

		TreeMap<String, String> oauthParams = createOAuthParams(state);
		// Added before signUrl, so it is among the signed parameters.
		oauthParams.put("oauth_callback", NGCOMMAND_OAUTH_CALLBACK);
		String url = signUrl(ServerConfig.getInstance().getSslWebUrl() + "/_sdk_auth", oauthParams);

		// Hidden, with no timeout and no wait: the answer comes through the oauth_callback
		// command.
		loadUrl(url, false, false, false, false);
	}

	/**
	 * Update the Access Token
	 * 
	 * @param state
	 *            [in] the state for the request to update access token
	 * @throws SDKException
	 */
	public void updateAccessToken(State state) throws SDKException {
		MLog.d(TAG, "updating access token");
		setSDKCookies();
		String url = signUrl(ServerConfig.getInstance().getSslWebUrl() + "/_sdk_chk2", createOAuthParams(state));

		loadUrl(url, false, false, true, true);
	}

	/**
	 * The result is "url?" followed by the OAuth query, so url must not carry a query of its own.
	 */
	private String signUrl(String url, TreeMap<String, String> oauthParams) {
		OAuth oauth = new OAuth();
		oauth.setCredentials(mCredentials);
		oauth.completeRequest("GET", url, oauthParams);
		return url + "?" + oauth.getQueryStrings();
	}

	private static TreeMap<String, String> createOAuthParams(State state) {
		// query normalization
		TreeMap<String, String> oauthParams = new TreeMap<String, String>();
		// Both flags are always sent, empty when unset. Example: ON_RESUME gives on_launch="" and
		// on_resume="1".
		oauthParams.put("on_launch", (state == State.ON_LAUNCH) ? "1" : "");
		oauthParams.put("on_resume", (state == State.ON_RESUME) ? "1" : "");
		oauthParams.put("game_id", Platform.getInstance().getAppId());
		return oauthParams;
	}

	@Override
	public void setSDKCookies() {
		final String urlStr;
		try {
			urlStr = ServerConfig.getInstance().getSslWebUrl();
		} catch (SDKException e) {
			MLog.e(TAG, "ServerConfig is not initialized.", e);
			return;
		}
		final String domainStr = "." + Uri.parse(urlStr).getHost();
		// The device id leaves the device only as its SHA-1 hex.
		String positiveHashDeviceId = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
		String gameId = Platform.getInstance().getAppId();
		int buildVersion = Platform.getInstance().getAppVersion();
		UserAgentConfig ua_config = new UserAgentConfig();
		String bundle = Platform.getInstance().getCanonicalizedBundleIdentifier();
		String packageName = ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setCookie(urlStr, "SP_SDK_DEVICE_ID=" + positiveHashDeviceId + ";domain=" + domainStr);
		cookieManager.setCookie(urlStr, "SP_SDK_TYPE=" + ua_config.getTarget() + "-android" + ";domain=" + domainStr);
		cookieManager.setCookie(urlStr, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain=" + domainStr);
		cookieManager.setCookie(urlStr, "SP_SDK_GAME_ID=" + gameId + ";domain=" + domainStr);
		cookieManager.setCookie(urlStr, "SP_SDK_ANDROID_PACKAGE=" + packageName + ";domain=" + domainStr);
		// This cookie carries the package name. The canonicalized bundle identifier goes in the
		// next one.
		cookieManager.setCookie(urlStr, "SP_SDK_BUNDLE_IDENTIFIER=" + packageName + ";domain=" + domainStr);
		cookieManager.setCookie(urlStr, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + bundle + ";domain=" + domainStr);
		cookieManager.setCookie(urlStr, "SP_SDK_APP_IDENTIFIER=" + "android:" + packageName + ";domain=" + domainStr);
		cookieManager.setCookie(urlStr, "SP_SDK_A_ID=android_id;domain=" + domainStr);
		cookieManager.setCookie(urlStr, "SP_SDK_VERSION_CODE=" + buildVersion + ";domain=" + domainStr);

		String referrer = TrackingReceiver.getInstallReferrer(ActivityStorage.getInstance().getCurrent());
		// Set only when an install referrer has been recorded.
		if (referrer != null) {
			cookieManager.setCookie(urlStr, "SP_SDK_INSTALL_REFERRER=" + referrer + ";domain=" + domainStr);
		}
		// Syncs so the cookies are written before the next page load.
		CookieSyncManager.getInstance().sync();
		MLog.d(TAG, "setSDKCookies:" + cookieManager.getCookie(urlStr));
	}

	/**
	 * Expires every cookie of the SSL web URL, as a logout must.
	 */
	private void eraseSdkCookies() {
		final String urlStr;
		try {
			urlStr = ServerConfig.getInstance().getSslWebUrl();
		} catch (SDKException e) {
			MLog.e(TAG, "ServerConfig is not initialized.", e);
			return;
		}
		final String domainStr = "." + Uri.parse(urlStr).getHost();
		CookieManager cookieManager = CookieManager.getInstance();
		// getCookie gives "k1=v1; k2=v2", or null when there are none.
		String cookiesStr = cookieManager.getCookie(urlStr);
		MLog.d(TAG, "cookies pre:" + cookiesStr);
		if (cookiesStr != null) {
			for (String kvStr : cookiesStr.split(";")) {
				// Example: "SP_SDK_GAME_ID=12; x=y" yields the keys "SP_SDK_GAME_ID" and "x". Each
				// is rewritten with an expiry in the past.
				String key = kvStr.split("=")[0].trim();
				MLog.v(TAG, "removing:" + key);
				cookieManager.setCookie(urlStr, key + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT;domain=" + domainStr);
			}
		}
		// Drops the cookies that were just expired from the store.
		cookieManager.removeExpiredCookie();
		MLog.d(TAG, "cookies post:" + cookieManager.getCookie(urlStr));
	}

	/**
	 * Opens the login page of the SSL web URL in the login dialog.
	 */
	@Override
	synchronized public void showLoginDialog() throws SDKException {
		MLog.d(TAG, "showing login dialog");
		setSDKCookies();
		String url = ServerConfig.getInstance().getSslWebUrl() + "/_lg";

		// Visible with progress and timeout checked. The page itself drives what happens next.
		loadUrl(url, true, true, true, false);
	}

	synchronized public void dismissLoginDialog() {
		if (mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
		}
	}

	public void onLoginRequired() {
		try {
			JSONObject packet = new JSONObject();
			// The native core dispatches on JPLoginFunctions ordinals, so that enum's order must
			// match the native side.
			packet.put("method", JNIProxy.JPLoginFunctions.ON_LOGIN_REQUIRED.ordinal());
			String ret = JNIProxy.callNativeJPLogin(packet.toString());
			MLog.v(TAG, "onLoginRequired returns " + ret);
		} catch (Exception e) {
			// Every failure, JSON or native, is only logged.
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	@Override
	public void onLoginComplete(String userId) {
		dismissLoginDialog();
		// The user id reaches the native core and Platform before the token is requested.
		setUserId(userId);

		try {
			getAccessToken(State.ON_LOGIN);
		} catch (SDKException e) {
			MLog.e(TAG, "getAccessToken error:", e);
		}
	}

	public void onAlreadyLoggedIn(String userId) {
		// No setUserId here: handleSessionResponse has already set it when the URL had user_id.
		dismissLoginDialog();
		try {
			getAccessToken(State.ON_LOGIN);
		} catch (SDKException e) {
			MLog.e(TAG, "getAccessToken error:", e);
		}
	}

	public void parseCredentialsInfo(String credentials_info) {
		try {
			JSONObject packet = new JSONObject();
			packet.put("method", JNIProxy.JPLoginFunctions.PARSE_CREDENTIALS_INFO.ordinal());
			packet.put("credentials_info", credentials_info);

			JNIProxy.callNativeJPLogin(packet.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	public void parseAppInfo(String app_info) {
		try {
			JSONObject packet = new JSONObject();
			packet.put("method", JNIProxy.JPLoginFunctions.PARSE_APP_INFO.ordinal());
			packet.put("app_info", app_info);

			String ret = JNIProxy.callNativeJPLogin(packet.toString());
			MLog.v(TAG, "parseAppInfo returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Response Handler
	// ////////////////////////////////////////////////////////////////////////////////
	@Override
	public void handleSessionResponse(String url) throws SDKException {
		MLog.d(TAG, "handleSessionResponse(" + url + ")");
		Bundle urlBundle = UrlUtils.parseUrl(url);

		// user_id is applied whichever branch below runs.
		String playerId = urlBundle.getString("user_id");
		if (playerId != null) {
			setUserId(playerId);
		}

		// Only the first key present is acted on, in this order: please_login, login_complete,
		// credentialsInfo, already_login.
		if (urlBundle.containsKey("please_login")) {
			MLog.v(TAG, "please_login received");
			// With other_user the visible login page opens at sso=begin. Otherwise the native core
			// is told a login is needed.
			if (urlBundle.containsKey("other_user")) {
				String loginUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=begin";
				loadUrl(loginUrl, true, true, false, false);
			} else {
				onLoginRequired();
			}
		} else if (urlBundle.containsKey("login_complete")) {
			MLog.v(TAG, "login_complete: user_id=[" + playerId + "]");
			// playerId is null here when the URL had no user_id.
			onLoginComplete(playerId);
		} else if (urlBundle.containsKey("credentialsInfo")) {
			String credentialsInfo = urlBundle.getString("credentialsInfo");
			String appInfo = urlBundle.getString("appInfo");
			dismissLoginDialog();
			updatingCredentialsInfo(credentialsInfo, appInfo);
		} else if (urlBundle.containsKey("already_login")) {
			MLog.v(TAG, "already_login: user_id=[" + playerId + "]");
			onAlreadyLoggedIn(playerId);
		}
	}

	@Override
	public void handleTokenUpdateResponse(String url) {
		dismissLoginDialog();

		Bundle urlBundle = UrlUtils.parseUrl(url);

		String playerId = urlBundle.getString("user_id");
		if (playerId != null) {
			setUserId(playerId);
		}

		String token = urlBundle.getString("oauth_token");
		String tokenSecret = urlBundle.getString("oauth_token_secret");
		// oauth_expires_in must be present and numeric, or parseInt throws NumberFormatException.
		int tokenExpirationTimeSec = Integer.parseInt(urlBundle.getString("oauth_expires_in"));
		String appInfo = urlBundle.getString("app_info");

		MLog.v(TAG, "at handleTokenUpdateResponse:token" + token + ":tokenSecret:***:appInfo:" + appInfo);
		onTokenUpdated(token, tokenSecret, tokenExpirationTimeSec, appInfo);
	}

	@Override
	public void handleSsoLoginResponse(String url) throws SDKException {
		// SSO answers carry the same keys as session answers.
		handleSessionResponse(url);
	}

	/**
	 * Cancels the dialog, whose cancel listener reports LOGIN_DIALOG_ON_CANCEL to the native core.
	 */
	@Override
	public void handleLoginCancelResponse(String url) throws SDKException {
		// The cancel listener, not this method, reports to the native core.
		mLoginDialog.cancel();
	}

	@Override
	public void handleLaunchingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "handleLaunchingResponse urlBundle=" + urlBundle);
		// Without "url" the page gets no can_launch answer.
		if (!urlBundle.containsKey("url"))
			return;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlBundle.getString("url")));
		List<String> packageNameList = installedPackages(ActivityStorage.getInstance().getCurrent(), intent);
		String[] packageNames = packageNames(urlBundle);

		// 0 means none. Otherwise it is the 1-based position of the first listed package
		// installed. Example: "a:b:c" with only b installed gives can_launch(2). With no list, 1
		// when any app handles the URL.
		int canlaunch = 0;
		if (packageNames != null) {
			for (int i = 0; i < packageNames.length; ++i) {
				if (packageNameList.contains(packageNames[i])) {
					canlaunch = i + 1;
					break;
				}
			}
		} else if (packageNameList.size() > 0) {
			canlaunch = 1;
		}

		loadUrl("javascript:can_launch(" + canlaunch + ");", false, true, true, false);
	}

	@Override
	public void handleOutgoingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "handleOutgoingResponse urlBundle=" + urlBundle);
		if (!urlBundle.containsKey("url"))
			return;

		Activity activity = ActivityStorage.getInstance().getCurrent();
		String intentUrl = urlBundle.getString("url");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
		String scheme = intent.getScheme();

		// Example: app id 123 makes "ralnevan-jp-123" the scheme that completes the login without
		// launching anything.
		if (("ralnevan-jp-" + Platform.getInstance().getAppId()).equals(scheme)) {
			onLoginComplete(Platform.getInstance().getUserId());
			return;
		} else if ("ralnevan-jp".equals(scheme)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl + "&packageName=" + activity.getPackageName()));
		}
		MLog.d(TAG, "handleOutgoingResponse out intent=" + intent);

		List<String> packageNameList = installedPackages(activity, intent);
		String[] packageNames = packageNames(urlBundle);
		// With no list, any handling app is launched, and nothing is when none exists.
		if (packageNames == null) {
			if (packageNameList.size() > 0) {
				activity.startActivity(intent);
			}
			return;
		}
		// The first listed package that is installed wins, and the intent is pinned to it. If none
		// is installed, nothing is launched.
		for (String packageName : packageNames) {
			if (packageNameList.contains(packageName)) {
				MLog.d(TAG, "startActivity packageName=" + packageName);
				intent.setPackage(packageName);
				activity.startActivity(intent);
				return;
			}
		}
	}

	private static List<String> installedPackages(Activity activity, Intent intent) {
		// Flags 0 list every matching activity, not only those in the default category.
		List<ResolveInfo> installAppList = activity.getPackageManager().queryIntentActivities(intent, 0);
		MLog.d(TAG, "installAppList" + installAppList);
		List<String> packageNameList = new ArrayList<String>();
		for (ResolveInfo installInfo : installAppList) {
			packageNameList.add(installInfo.activityInfo.packageName);
		}
		return packageNameList;
	}

	private static String[] packageNames(Bundle urlBundle) {
		String packagesStr = urlBundle.getString("packages");
		if (packagesStr != null && packagesStr.length() > 0) {
			// Example: "a.b:c.d" gives ["a.b","c.d"]. Missing or empty gives null, which means no
			// restriction.
			return packagesStr.split(":");
		}
		return null;
	}

	private void setUserId(String userId) {
		try {
			JSONObject packet = new JSONObject();
			packet.put("method", JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
			packet.put("user_id", userId);

			String ret = JNIProxy.callNativeJPLogin(packet.toString());
			MLog.v(TAG, "setUserId returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}

		// Platform gets the id even when the native call failed.
		Platform.getInstance().setUserId(userId);
	}

	public void onTokenUpdated(String token, String token_secret, int tokenExpirationTimeSec, String appInfo) {
		try {
			JSONObject packet = new JSONObject();
			packet.put("method", JNIProxy.JPLoginFunctions.ON_TOKEN_UPDATED.ordinal());
			packet.put("token", token);
			packet.put("token_secret", token_secret);
			packet.put("expires_in", tokenExpirationTimeSec);
			packet.put("app_info", appInfo);

			String ret = JNIProxy.callNativeJPLogin(packet.toString());
			MLog.v(TAG, "onTokenUpdated returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * The native core answers PARSE_CREDENTIALS_INFO with ON_SET_AUTH_TOKEN (setAuthToken), so the
	 * token is known when this returns.
	 */
	public void updatingCredentialsInfo(String credentialsInfo, String appInfo) {
		MLog.v(TAG, "updating credentials info...");
		clearAuthToken();
		// With the switch off, the ON_SET_AUTH_TOKEN that the native core sends back sets the
		// token without starting the timer.
		patchToggleTokenUpdater(false);
		parseCredentialsInfo(credentialsInfo);
		patchToggleTokenUpdater(true);
		parseAppInfo(appInfo);
		// An empty token means the native core set none.
		if (mCredentials.getToken().length() == 0) {
			MLog.e(TAG, "No valid credential tokens.");
		} else {
			// A lifetime of 3600 seconds is passed, with empty app info.
			onTokenUpdated(mCredentials.getToken(), mCredentials.getTokenSecret(), 3600, "");
		}
	}

	@Override
	public Credentials getCredentials() {
		return mCredentials;
	}

	@Override
	public void onResume() {
		if (mHasCalledResume) {
			try {
				// updating access token. the state is valid state.
				updateAccessToken(State.ON_RESUME);
			} catch (SDKException e) {
				MLog.w(TAG, "updateAccessToken() failed.", e);
			}
		}
		mHasCalledResume = true;
	}

	@Override
	public void onPause() {
		// The timer starts again only on a later setAuthToken.
		stopTokenUpdater();
		mLoginDialog.onPause();
	}

	/*
	 * Token updater.
	 */
	Handler mTokenUpdaterHandler = null;
	Timer mTokenUpdateTimer = null;
	boolean mTokenUpdaterSwitch = true;

	private void patchToggleTokenUpdater(boolean updateSwitch) {
		this.mTokenUpdaterSwitch = updateSwitch;
	}

	private synchronized void kickTokenUpdater(int seconds) {
		// Returns when the updater is disabled or the lifetime is zero or negative.
		if (!mTokenUpdaterSwitch || seconds <= 0) {
			MLog.d(TAG, "kickTokenUpdater(" + seconds + ") called, but this is disabled.");
			return;
		}
		if (mTokenUpdateTimer != null) {
			stopTokenUpdater();
		}
		// new Handler() needs a Looper on the calling thread. The timer posts there, so
		// getAccessToken never runs on the Timer thread.
		mTokenUpdaterHandler = new Handler();
		mTokenUpdateTimer = new Timer(false);
		// refresh after three quarters of the token lifetime
		long msec = (long) (seconds * 1000 * 0.75);

		// Example: 3600 seconds gives 2,700,000 ms, so the first refresh comes after 45 minutes
		// and then every 45 minutes until stopped.
		mTokenUpdateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mTokenUpdaterHandler.post(new Runnable() {
					public void run() {
						try {
							MLog.d(TAG, "The access token updating now...");
							// DEFAULT sends both flags empty and clears the current token first.
							getAccessToken(State.DEFAULT);
						} catch (SDKException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, msec, msec);
	}

	private synchronized void stopTokenUpdater() {
		if (mTokenUpdateTimer != null) {
			MLog.d(TAG, "Stop tokenUpdater.");
			mTokenUpdateTimer.cancel();
			// purge drops the canceled tasks from the timer's queue.
			mTokenUpdateTimer.purge();
			mTokenUpdaterHandler = null;
			mTokenUpdateTimer = null;
		}
	}

	/*
	 * Splash screen.
	 */
	Handler mSplashHandler;
	View mSplashView = null;

	@Override
	public void showSplashScreen() {
		showSplashScreen(Platform.getInstance().getSplashLayoutId());
	}

	/**
	 * Lays the splash layout over the current activity; the platform listeners get
	 * onSplashComplete two seconds later.
	 */
	@Override
	public void showSplashScreen(int layoutId) {
		MLog.v(TAG, "showing splash screen");
		Activity activity = ActivityStorage.getInstance().getCurrent();
		mSplashView = new SplashView(activity, layoutId);
		// Laid over the existing content at full size.
		activity.addContentView(mSplashView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		mSplashHandler = new Handler();
		mSplashHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Fires two seconds after showing, whether or not the splash has been hidden.
				Platform.getInstance().onSplashComplete();
			}
		}, 2000);
	}

	@Override
	public void hideSplashScreen() {
		MLog.v(TAG, "hides splash screen");
		if (mSplashView != null) {
			// INVISIBLE keeps the view attached and in the layout.
			mSplashView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void logout() {
		String url;
		try {
			url = ServerConfig.getInstance().getSslWebUrl() + "/_logout";
		} catch (SDKException e) {
			e.printStackTrace();
			return;
		}

		loadUrl(url, false, true, true, false);

		// The local session is cleared right after the logout load is requested.
		deleteUserSession();
		eraseSdkCookies();
		// Erase every cookie first, then set the SP_SDK_ cookies again so later pages still carry
		// the device and game values.
		setSDKCookies();
	}

	private void deleteUserSession() {
		clearAuthToken();
		stopTokenUpdater();
		// An empty user id marks that no user is logged in.
		Platform.getInstance().setUserId("");

		try {
			JSONObject packet = new JSONObject();
			packet.put("method", JNIProxy.JPLoginFunctions.DELETE_USER_SESSION.ordinal());

			JNIProxy.callNativeJPLogin(packet.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	private void loadUrl(String url, boolean showWebView, boolean showProgress, boolean checkTimeout, boolean waitingForNgCommand) {
		MLog.d(TAG, "loading url:" + url);
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = showWebView;
		option.showProgress = showProgress;
		option.checkTimeout = checkTimeout;
		option.waitingForNgCommand = waitingForNgCommand;
		mLoginDialog.loadUrl(url, option);
	}

	private enum State {
		/**
		 * The state only selects the on_launch/on_resume flags. DEFAULT and ON_LOGIN send both
		 * empty.
		 */
		DEFAULT, ON_LOGIN, ON_LAUNCH, ON_RESUME
	}
}
