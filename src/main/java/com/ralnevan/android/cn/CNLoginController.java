/*
 * Runs the login and session flow for the CN region by loading signed URLs through a
 * CNLoginProcess and parsing the URLs that come back. Requests are built by getAccessToken,
 * updateAccessToken, logout and loginBySsoToken, and each goes through loadUrl. Responses arrive
 * in the handle*Response methods, which decode query parameters with UrlUtils and pass user ids,
 * tokens and app info to native code as JSON packets through JNIProxy. A shared Credentials object
 * holds the consumer key and secret plus the current token, and both OAuth requests are signed
 * from it. setAuthToken starts a Timer that refreshes the token, and onPause and deleteUserSession
 * stop it.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.cn.autoupdate.ForceUpgradeModel;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.jp.JPRemoteNotificationToken;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.UserAgentConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several entry points are empty overrides, so calls to dismissLoginDialog or showLoginDialog from
 * the handlers below do nothing here.
 */
public class CNLoginController extends LoginController {

	private static final String TAG = "CNLoginController";
	/**
	 * Created in the constructor and dropped by releaseResource; loadUrl rebuilds it on demand, so
	 * code must not assume it is non-null outside loadUrl.
	 */
	private CNLoginProcess mLoginProcess;

	/**
	 * Stays the same instance for the controller's lifetime and is handed out by getCredentials,
	 * so callers see token changes made here.
	 */
	private Credentials mCredentials;
	/**
	 * False until the first onResume finishes; only later onResume calls send a token refresh.
	 */
	private boolean mHasCalledResume;
	/**
	 * Raised by parseFeedbacks when the server asks for a notification token update, and lowered
	 * once a token packet has been sent for TW or CN.
	 */
	private boolean mIsPendingUpdateToken;

	public CNLoginController() throws SDKException {
		MLog.v(TAG, "constructor of CNLoginController called");
		try {
			// A failure here is only printed and leaves mLoginProcess null; loadUrl then retries
			// the construction.
			mLoginProcess = new CNLoginProcess(ActivityStorage.getInstance().getCurrent().getApplicationContext());
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mCredentials = new Credentials();
		mHasCalledResume = false;
		mIsPendingUpdateToken = false;
	}

	@Override
	public void showSplashScreen(int layoutXmlId) {
	}

	/**
	 * The key and secret must be set before getAccessToken or updateAccessToken, because OAuth
	 * signs with them.
	 */
	@Override
	public void setConsumerInfo(String key, String secret) {
		MLog.v(TAG, "on setConsumerInfo(" + key + ",***)");
		mCredentials.setConsumerKey(key);
		mCredentials.setConsumerSecret(secret);
	}

	/**
	 * Empties the token pair so the next getAccessToken request is signed with the consumer
	 * credentials only.
	 */
	private void clearAuthToken() {
		MLog.d(TAG, "on clearAuthToken()");
		mCredentials.setToken("");
		mCredentials.setTokenSecret("");
	}

	/**
	 * expiresIn is in seconds and must be positive, because kickTokenUpdater turns it into a Timer
	 * period and Timer rejects a period of zero or less.
	 */
	@Override
	public void setAuthToken(String token, String tokenSecret, int expiresIn) {
		MLog.d(TAG, "on setAuthToken(" + token + ",***)");
		mCredentials.setToken(token);
		mCredentials.setTokenSecret(tokenSecret);
		// Runs on every new token, so the push registration is re-sent whenever the session token
		// changes.
		this._updateRemoteNotificationToken();
		kickTokenUpdater(expiresIn); // sec
	}

	@Override
	public void checkLoginStatus() throws SDKException {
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
		// The old token is cleared first, so the signature does not depend on a token that is
		// being replaced.
		clearAuthToken();
		setSDKCookies();

		String httpMethod = "GET";
		// Goes to the SSL web host, unlike updateAccessToken, which uses GlobalVAR.API_SERVER.
		String url = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_auth";

		OAuth oauth = new OAuth();

		TreeMap<String, String> oauthParams = createOAuthParams(state);
		// oauth_callback is added after the shared parameters; the TreeMap keeps it in sorted
		// position, between game_id and on_launch.
		oauthParams.put("oauth_callback", NgCommands.NGCOMMAND_OAUTH_CALLBACK);
		oauth.setCredentials(mCredentials);
		oauth.completeRequest(httpMethod, url, oauthParams);

		// completeRequest adds the signature fields to the parameters, so the query string is read
		// only after signing.
		url += ("?" + oauth.getQueryStrings());

		// Runs hidden, with no timeout check and no wait for an NgCommand; the result comes back
		// through the response handlers.
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = false;
		option.checkTimeout = false;
		option.waitingForNgCommand = false;
		loadUrl(url, option);
	}

	/**
	 * Update the Access Token
	 * 
	 * @param state
	 *            [in] the state for the request to update access token
	 * @throws SDKException
	 */
	public void updateAccessToken(State state) throws SDKException {
		// Keeps the current token, unlike getAccessToken, so the server can check the existing
		// session.
		MLog.d(TAG, "getting access token");
		setSDKCookies();

		final String ACCESSTOKEN = "/_sdk_chk2";
		String httpMethod = "GET";

		String url = GlobalVAR.API_SERVER + ACCESSTOKEN;

		OAuth oauth = new OAuth();
		
		// Uses the same sorted parameter set as getAccessToken, minus oauth_callback.
		TreeMap<String, String> oauthParams = createOAuthParams(state);
		oauth.setCredentials(mCredentials);
		oauth.completeRequest(httpMethod, url, oauthParams);

		url += ("?" + oauth.getQueryStrings());

		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = false;
		// Turns on the timeout check and waits for an NgCommand, unlike getAccessToken.
		option.checkTimeout = true;
		option.waitingForNgCommand = true;
		loadUrl(url, option);
	}

	/**
	 * Each flag is "1" only for its matching state. ON_RESUME gives on_launch="" and
	 * on_resume="1", while DEFAULT and ON_LOGIN send both flags as empty strings. The keys stay
	 * sorted as game_id, on_launch, on_resume.
	 */
	private static TreeMap<String, String> createOAuthParams(State state) {
		// query normalization
		TreeMap<String, String> OAuthParams_SortedMap = new TreeMap<String, String>();
		OAuthParams_SortedMap.put("on_launch", (state == State.ON_LAUNCH) ? "1" : "");
		OAuthParams_SortedMap.put("on_resume", (state == State.ON_RESUME) ? "1" : "");
		OAuthParams_SortedMap.put("game_id", Platform.getInstance().getAppId());
		return OAuthParams_SortedMap;
	}

	@Override
	public void setSDKCookies() {
		// The device id goes into the cookie only as a SHA-1 hex digest.
		String positiveHashDeviceId =  Crypt.sha1Hex(Platform.getInstance().getDeviceId());
		String gameId = Platform.getInstance().getAppId();
		int buildVersion = Platform.getInstance().getAppVersion();


		// The same server string serves as both the cookie URL and its domain attribute;
		// eraseSdkCookie uses the same pair, so the two must stay in step.
		final String urlStr = GlobalVAR.API_SSL_SERVER;
		final String domainStr = GlobalVAR.API_SSL_SERVER; // String
		UserAgentConfig ua_config = new UserAgentConfig();
		String bundle = Platform.getInstance().getCanonicalizedBundleIdentifier();
		CookieManager cookieManager = CookieManager.getInstance();

		// Each setCookie call stores one name=value pair, with the domain attribute appended after
		// a semicolon.
		cookieManager.setCookie(urlStr, "SP_SDK_DEVICE_ID=" + positiveHashDeviceId + ";domain=" + domainStr);

		cookieManager.setCookie(urlStr, "SP_SDK_TYPE=" + ua_config.getTarget() + "-android" + ";domain=" + domainStr);

		cookieManager.setCookie(urlStr, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain=" + domainStr);

		cookieManager.setCookie(urlStr, "SP_SDK_GAME_ID=" + gameId + ";domain=" + domainStr);

		String packageName = ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();
		cookieManager.setCookie(urlStr, "SP_SDK_ANDROID_PACKAGE=" + packageName + ";domain=" + domainStr);
		// The package name is sent under both the Android and generic bundle cookie names, while
		// the canonicalized bundle identifier gets its own cookie.
		cookieManager.setCookie(urlStr, "SP_SDK_BUNDLE_IDENTIFIER=" + packageName + ";domain=" + domainStr);
		cookieManager.setCookie(urlStr, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + bundle + ";domain=" + domainStr);
		cookieManager.setCookie(urlStr, "SP_SDK_APP_IDENTIFIER=" + "android:" + packageName + ";domain=" + domainStr);
		// The value here is the literal text android_id, not a looked-up id.
		cookieManager.setCookie(urlStr, "SP_SDK_A_ID=android_id;domain=" + domainStr);
		cookieManager.setCookie(urlStr, "SP_SDK_VERSION_CODE=" + buildVersion + ";domain=" + domainStr);

		// No referrer cookie is written when none is stored, so an older one set earlier may still
		// be present.
		String referrer = TrackingReceiver.getInstallReferrer(ActivityStorage.getInstance().getCurrent());
		if (referrer != null) {
			cookieManager.setCookie(urlStr, "SP_SDK_INSTALL_REFERRER=" + referrer + ";domain=" + domainStr);
		}
		// Syncs the cookie store so the values are in place before the web process loads the next
		// URL.
		CookieSyncManager.getInstance().sync();
		MLog.d(urlStr, "@@@---setSDKCookies:" + cookieManager.getCookie(urlStr));

	}

	@Override
	synchronized public void showLoginDialog() throws SDKException {
	}

	synchronized public void dismissLoginDialog() {
	}

	/**
	 * Pauses, then destroys the process and drops it; the null check makes a second call a no-op.
	 */
	public void releaseResource() {
		if (mLoginProcess != null) {
			mLoginProcess.onPause();
			mLoginProcess.onDestroy();
			mLoginProcess = null;
		}
	}

	/**
	 * Tells native code that the user must log in; only the method number is sent.
	 */
	public void onLoginRequired() {
		try {
			JSONObject packet = new JSONObject();
			// Native code receives the enum's ordinal, so reordering JPLoginFunctions changes the
			// numbers it sees.
			packet.put("method", JNIProxy.JPLoginFunctions.ON_LOGIN_REQUIRED.ordinal());
			String ret = JNIProxy.callNativeCNLogin(packet.toString());
			MLog.v(TAG, "onLoginRequired returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * The completion object is kept in CallbackRegistry under a numeric id, and that id is sent as
	 * request_id so the reply can be matched to onComplete.
	 */
	private static void _updateToken(JPRemoteNotificationToken notificationToken, OnUpdateRemoteNotificationTokenComplete onComplete) {
		int id = CallbackRegistry.getInstance().push(onComplete);

		try {
			JSONObject packet = new JSONObject();
			// The id is sent as a string, not a number.
			packet.put("request_id", Integer.toString(id));
			packet.put("namespace", "Social.Common.RemoteNotification");
			packet.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_UPDATE_TOKEN.ordinal());
			packet.put("token", notificationToken.toJsonObject());

			MLog.v(TAG, "sending social api request:" + packet.toString());
			JNIProxy.sendSocialAPIRequest(packet.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Builds a push-token record for the current region and sends it. An empty registration id
	 * only logs and sends nothing.
	 */
	private void _updateRemoteNotificationToken() {
		final String registrationId = C2DMBaseReceiver.getRegistrationId();
		mIsPendingUpdateToken = true;

		// With an empty registration id this branch is skipped even for CN, although the CN record
		// does not use that id.
		if (registrationId.length() > 0 && mIsPendingUpdateToken) {
			String uid = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
			
			Ralnevan.Region region;
			try {
				region = ServerConfig.getInstance().getRegion();
			} catch (SDKException e) {
				MLog.e(TAG, "getBalanceButton error:", e);
				return;
			}
			// TW sends the C2DM registration id with type "GCM" and a "tw." prefixed app key, for
			// example "tw.ralnevan.dena_db.g" followed by the app id.
			if(region == Ralnevan.Region.TW){
				JPRemoteNotificationToken notificationToken = new JPRemoteNotificationToken(registrationId, uid, "tw.ralnevan.dena_db.g"
						+ Platform.getInstance().getAppId(), "GCM");

				_updateToken(notificationToken, new OnUpdateRemoteNotificationTokenComplete());
				MLog.v(TAG, "Sending registration id to send to the server.");
				mIsPendingUpdateToken = false;
			}
			else if(region == Ralnevan.Region.CN){
				// CN sends GlobalVAR.mac instead of the registration id, with type "C2DM" and a
				// "cn." prefixed key.
				JPRemoteNotificationToken notificationToken = new JPRemoteNotificationToken(GlobalVAR.mac, uid, "cn.ralnevan.dena_db.g"
						+ Platform.getInstance().getAppId(), "C2DM");

				_updateToken(notificationToken, new OnUpdateRemoteNotificationTokenComplete());
				MLog.v(TAG, "Sending registration id to send to the server.");
				mIsPendingUpdateToken = false;
			}
			else if(region == Ralnevan.Region.JP){
				
			}
		} else {
			// The log shows why nothing was sent; the pending flag is printed alongside the id
			// length.
			MLog.v(TAG, "registration_id length=" + registrationId.length() + " isPendingUpdateToken=" + mIsPendingUpdateToken);
		}
	}

	/**
	 * Only logs the outcome; a failed update is not retried from here.
	 */
	public class OnUpdateRemoteNotificationTokenComplete implements RemoteNotification.OnUpdateRemoteNotificationTokenComplete {
		private static final String TAG = "RemoteNotificationOnUpdateTokenComplete";

		@Override
		public void onSuccess() {
			MLog.d(TAG, "WB07-- Updated remote notification token.");
		}

		@Override
		public void onError(com.ralnevan.android.Error error) {
			MLog.e(TAG, error.toString());
		}
	}

	/**
	 * Stores the user id both natively and in Platform, then asks for a fresh access token as
	 * ON_LOGIN. A failure is only logged.
	 */
	@Override
	public void onLoginComplete(String userId) {
		dismissLoginDialog();
		setUserId(userId);

		try {
			getAccessToken(State.ON_LOGIN);
		} catch (SDKException e) {
			MLog.e(TAG, "getAccessToken error:", e);
		}
	}

	/**
	 * Does not set the user id; handleSessionResponse has already done so when user_id was in the
	 * URL.
	 */
	public void onAlreadyLoggedIn(String userId) {
		dismissLoginDialog();
		try {
			getAccessToken(State.ON_LOGIN);
		} catch (SDKException e) {
			MLog.e(TAG, "getAccessToken error:", e);
		}
	}

	/**
	 * Passes the raw credentials string to native code without reading the return value.
	 */
	public void parseCredentialsInfo(String credentials_info) {
		try {
			JSONObject packet = new JSONObject();
			packet.put("method", JNIProxy.JPLoginFunctions.PARSE_CREDENTIALS_INFO.ordinal());
			packet.put("credentials_info", credentials_info);

			JNIProxy.callNativeCNLogin(packet.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	public void parseAppInfo(String app_info) {
		try {
			JSONObject packet = new JSONObject();
			packet.put("method", JNIProxy.JPLoginFunctions.PARSE_APP_INFO.ordinal());
			packet.put("app_info", app_info);

			String ret = JNIProxy.callNativeCNLogin(packet.toString());
			MLog.v(TAG, "parseAppInfo returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Expects a JSON array of objects. One entry of type remote_notification_token_update raises
	 * the pending flag, and entries without type are skipped.
	 */
	private void parseFeedbacks(String feedbacks) {
		try {
			JSONArray array = new JSONArray(feedbacks);
			for (int i = 0; i < array.length(); ++i) {
				// A non-object element throws a ClassCastException, which the catch below reports;
				// the elements after it are then not checked.
				JSONObject obj = (JSONObject) array.get(i);
				if (obj.has("type")) {
					if (obj.getString("type").equals("remote_notification_token_update"))
						mIsPendingUpdateToken = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Response Handler
	// ////////////////////////////////////////////////////////////////////////////////
	@Override
	public void handleSessionResponse(String url) throws SDKException {
		// The branches below are checked in order, and only the first matching key is handled:
		// please_login, then login_complete, then credentialsInfo, then already_login.
		MLog.d(TAG, "#################CNLoginController::handleSessionResponse(" + url + ")###############");
		Bundle urlBundle = UrlUtils.parseUrl(url);

		MLog.v(TAG, "urlBundle=" + urlBundle);

		// The user id and feedbacks are applied before any branch, so each branch sees the updated
		// Platform user id.
		String playerId = urlBundle.getString("user_id");
		if (playerId != null) {
			setUserId(playerId);
		}

		String feedbacks = urlBundle.getString("feedbacks");
		if (feedbacks != null) {
			parseFeedbacks(feedbacks);
		}

		if (urlBundle.containsKey("please_login")) {
			MLog.d(TAG, "####---please_login---####");
			MLog.v(TAG, "please_login received");
			// If other_user is present, an SSO login page is shown in a visible web view;
			// otherwise native code is told a login is needed.
			if (urlBundle.containsKey("other_user")) {
				String loginUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=begin";
				LoadUrlOption option = new LoadUrlOption();
				option.showWebView = true;
				option.showProgress = true;
				option.checkTimeout = false;
				option.waitingForNgCommand = false;
				loadUrl(loginUrl, option);
			} else {
				onLoginRequired();
			}
		} else if (urlBundle.containsKey("login_complete")) {
			// playerId may be null here if the URL had login_complete without user_id.
			MLog.v(TAG, "login_complete: user_id=[" + playerId + "]");
			onLoginComplete(playerId);
		} else if (urlBundle.containsKey("credentialsInfo")) {
			MLog.v(TAG, "updating credentials info...");
			String credentialsInfo = urlBundle.getString("credentialsInfo");
			String appInfo = urlBundle.getString("appInfo");
			// The token is emptied first so the check below shows whether parsing the credentials
			// set a new one.
			mCredentials.setToken("");
			mCredentials.setTokenSecret("");

			// While the switch is off, kickTokenUpdater returns without scheduling, so no refresh
			// timer is started during the credential parse.
			patchToggleTokenUpdater(false);
			parseCredentialsInfo(credentialsInfo);
			patchToggleTokenUpdater(true);
			parseAppInfo(appInfo);

			dismissLoginDialog();

			// The token is forwarded only if it is non-empty after parsing, with a fixed lifetime
			// of 3600 seconds and empty app info.
			if (mCredentials.getToken().length() == 0) {
				MLog.e(TAG, "No valid credential tokens.");
			} else {
				// We continue.
				onTokenUpdated(mCredentials.getToken(), mCredentials.getTokenSecret(), 3600, "");
			}
		} else if (urlBundle.containsKey("already_login")) {
			MLog.v(TAG, "already_login: user_id=[" + playerId + "]");
			dismissLoginDialog();
			MLog.v(TAG, "already_login received");
			onAlreadyLoggedIn(playerId);
		}

	}

	@Override
	public void handleTokenUpdateResponse(String url) {
		// Reads user_id, oauth_token, oauth_token_secret, oauth_expires_in and app_info from the
		// URL and forwards the token data to native code.
		dismissLoginDialog();

		Bundle urlBundle = UrlUtils.parseUrl(url);

		String playerId = urlBundle.getString("user_id");
		if (playerId != null) {
			setUserId(playerId);
		}

		String token = urlBundle.getString("oauth_token");
		String tokenSecret = urlBundle.getString("oauth_token_secret");
		// If oauth_expires_in is missing or not numeric, parseInt throws NumberFormatException,
		// which this method does not catch.
		int tokenExpirationTimeSec = Integer.parseInt(urlBundle.getString("oauth_expires_in"));
		String appInfo = urlBundle.getString("app_info");

		MLog.v(TAG, "at handleTokenUpdateResponse:token" + token + ":tokenSecret:***:appInfo:" + appInfo);
		onTokenUpdated(token, tokenSecret, tokenExpirationTimeSec, appInfo);
	}

	@Override
	public void handleSsoLoginResponse(String url) throws SDKException {
		// SSO responses carry the same keys as session responses, so the same handler is used.
		handleSessionResponse(url);

	}

	@Override
	public void handleLoginCancelResponse(String url) throws SDKException {
		dismissLoginDialog();
	}

	@Override
	public void handleLaunchingResponse(String url) {
		// Answers the page through javascript:can_launch(n). n is the 1-based position of the
		// first listed package that can handle the URL, or 0 if none can.
		MLog.d(TAG, "###############CNLoginController::handleLaunchingResponse(" + url + ")###########");
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "!!!!!!##########urlBundle=" + urlBundle + "##############!!!!!!!!!!!!!!!");

		// Without a url parameter nothing is loaded, so the page gets no can_launch reply.
		if (!urlBundle.containsKey("url"))
			return;

		String intentUrl = urlBundle.getString("url");

		Uri data = Uri.parse(intentUrl);
		Intent data_intent = new Intent(Intent.ACTION_VIEW, data);

		// Collects the packages whose activities can handle a VIEW intent for the URL.
		List<ResolveInfo> installAppList = ActivityStorage.getInstance().getCurrent().getPackageManager().queryIntentActivities(data_intent, 0);
		MLog.d(TAG, "installAppList" + installAppList);
		List<String> packageNameList = new ArrayList<String>();
		for (ResolveInfo installInfo : installAppList) {
			packageNameList.add(installInfo.activityInfo.packageName);
		}

		// packages is a colon-separated list in order of preference.
		String[] packageNames = null;
		if (urlBundle.containsKey("packages")) {
			String packagesStr = urlBundle.getString("packages");
			if (packagesStr != null && packagesStr.length() > 0) {
				packageNames = packagesStr.split(":");
			}
		}

		int canlaunch = 0;
		if (packageNames != null) {
			for (int i = 0; i < packageNames.length; ++i) {
				MLog.d(TAG, "!!!!!!!!##########packageName=" + packageNames[i] + "###########!!!!!!!!!!");
				if (packageNameList.contains(packageNames[i])) {
					// Example: packages="a:b" with only b able to handle the URL gives
					// canlaunch=2.
					canlaunch = i + 1;
					break;
				}
			}
		} else {
			// With no package list, n is 1 if any installed app can handle the URL and 0
			// otherwise.
			if (packageNameList.size() > 0)
				canlaunch = 1;
		}

		String callback = "javascript:can_launch(" + canlaunch + ");";
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = true;
		option.checkTimeout = true;
		option.waitingForNgCommand = false;
		loadUrl(callback, option);
	}

	@Override
	public void handleOutgoingResponse(String url) {
		// Opens the url parameter in another app, or ends login when the scheme points back to
		// this app.
		MLog.d(TAG, "##################CNLoginController::handleOutgoingResponse(" + url + ")###################");
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		if (!urlBundle.containsKey("url"))
			return;

		Activity activity = ActivityStorage.getInstance().getCurrent();
		String intentUrl = urlBundle.getString("url");
		Uri data = Uri.parse(intentUrl);
		Intent data_intent = new Intent(Intent.ACTION_VIEW, data);

		String appId = Platform.getInstance().getAppId();

		// A ralnevan-cn-<appId> scheme finishes login with the user id already in Platform and
		// starts no activity.
		if (data_intent.getScheme().equals("ralnevan-cn-" + appId)) {
			try {
				LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
			} catch (SDKException e) {
				e.printStackTrace();
			}
			return;
		} else if (data_intent.getScheme().equals("ralnevan-cn")) {
			// For the plain ralnevan-cn scheme, this app's package name is appended as an extra
			// query parameter. The "&" join assumes the URL already has a query.
			data = Uri.parse(intentUrl + "&packageName=" + activity.getPackageName());
			data_intent = new Intent(Intent.ACTION_VIEW, data);
		}
		MLog.d(TAG, "!!!!!!!!!!!!!###########handleNgcoreCommand out uri=" + data);
		MLog.d(TAG, "!!!!!!!!!!!!!###########handleNgcoreCommand out intent=" + data_intent);

		// The package list is built from the intent as rewritten above, so the appended parameter
		// is included in the lookup.
		List<ResolveInfo> installAppList = activity.getPackageManager().queryIntentActivities(data_intent, 0);
		MLog.d(TAG, "installAppList" + installAppList);
		List<String> packageNameList = new ArrayList<String>();
		for (ResolveInfo installInfo : installAppList) {
			packageNameList.add(installInfo.activityInfo.packageName);
			MLog.d(TAG, " packageNameList.add(" + installInfo.activityInfo.packageName);
		}

		String[] packageNames = null;

		if (urlBundle.containsKey("packages")) {
			String packagesStr = urlBundle.getString("packages");
			if (packagesStr != null && packagesStr.length() > 0) {
				packageNames = packagesStr.split(":");
			}
		}

		// With no package list, the implicit intent is started only if some app can handle it;
		// otherwise nothing happens.
		if (packageNames == null) {
			if (packageNameList.size() > 0) {
				activity.startActivity(data_intent);
			}
			return;
		} else {
			for (int i = 0; i < packageNames.length; ++i) {
				MLog.d(TAG, "startActivity packageName=" + packageNames[i]);
				if (packageNameList.contains(packageNames[i])) {
					MLog.d(TAG, "startActivity packageName found");
					// The intent is pinned to the first listed package that is installed; if none
					// match, no activity starts.
					data_intent.setPackage(packageNames[i]);
					activity.startActivity(data_intent);
					return;
				}
			}
		}
	}

	/**
	 * Native code is updated first; Platform is updated even if building or sending the packet
	 * fails.
	 */
	private void setUserId(String userId) {
		try {
			JSONObject packet = new JSONObject();
			packet.put("method", JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
			packet.put("user_id", userId);

			String ret = JNIProxy.callNativeCNLogin(packet.toString());
			MLog.v(TAG, "setUserId returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}

		Platform.getInstance().setUserId(userId);
	}

	/**
	 * Sends the token, secret, lifetime in seconds and app info to native code, which returns a
	 * string that is only logged.
	 */
	public void onTokenUpdated(String token, String token_secret, int tokenExpirationTimeSec, String appInfo) {
		try {
			JSONObject packet = new JSONObject();
			packet.put("method", JNIProxy.JPLoginFunctions.ON_TOKEN_UPDATED.ordinal());
			packet.put("token", token);
			packet.put("token_secret", token_secret);
			packet.put("expires_in", tokenExpirationTimeSec);
			packet.put("app_info", appInfo);

			String ret = JNIProxy.callNativeCNLogin(packet.toString());
			MLog.v(TAG, "onTokenUpdated returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Returns the live object, not a copy, so callers see later token changes.
	 */
	@Override
	public Credentials getCredentials() {
		return mCredentials;
	}

	@Override
	public void onPause() {
		// The timer is only rescheduled by a later kickTokenUpdater call.
		this.stopTokenUpdater();
	}

	/*
	 * Token updater.
	 */
	Handler mTokenUpdaterHandler = null;
	/**
	 * Non-null only while a refresh schedule is active; stopTokenUpdater checks it before
	 * cancelling.
	 */
	Timer mTokenUpdateTimer = null;
	/**
	 * When false, kickTokenUpdater ignores calls; it is turned off only while credential info is
	 * being parsed.
	 */
	boolean mTokenUpdaterSwitch = true;

	private void patchToggleTokenUpdater(boolean updateSwitch) {
		this.mTokenUpdaterSwitch = updateSwitch;
	}

	/**
	 * Replaces any existing schedule with one that calls getAccessToken(DEFAULT) repeatedly, with
	 * the first run and each gap equal to three quarters of the given seconds.
	 */
	private synchronized void kickTokenUpdater(int seconds) {
		if (!mTokenUpdaterSwitch) {
			MLog.d(TAG, "kickTokenUpdater() called, but this is disabled.");
			return;
		}
		if (mTokenUpdateTimer != null) {
			stopTokenUpdater();
		}
		// The Handler binds to the calling thread's Looper, so the refresh runs on that thread
		// rather than the Timer thread; calling from a thread without a Looper throws.
		mTokenUpdaterHandler = new Handler();
		mTokenUpdateTimer = new Timer(false);
		// refresh after three quarters of the token lifetime
		long msec = (long) (seconds * 1000 * 0.75);

		// Example: 3600 seconds gives 3600 × 1000 × 0.75 = 2,700,000 ms, so the first refresh
		// comes after 45 minutes and repeats every 45 minutes. seconds × 1000 is computed in int
		// arithmetic before scaling.
		mTokenUpdateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mTokenUpdaterHandler.post(new Runnable() {
					public void run() {
						try {
							MLog.d(TAG, "The access token updating now...");
							getAccessToken(State.DEFAULT);
						} catch (SDKException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, msec, msec);
	}

	/**
	 * Cancels the timer and clears both references so a later kick starts clean. It is safe to
	 * call when nothing is scheduled.
	 */
	private synchronized void stopTokenUpdater() {
		if (mTokenUpdateTimer != null) {
			MLog.d(TAG, "Stop tokenUpdater.");
			mTokenUpdateTimer.cancel();
			mTokenUpdateTimer.purge();
			mTokenUpdaterHandler = null;
			mTokenUpdateTimer = null;
		}
	}

	
	
	/**
	 * Created in showSplashScreen to post the splash-complete call.
	 */
	Handler mSplashHandler;
	/**
	 * Null until showSplashScreen runs; hideSplashScreen checks for that.
	 */
	View mSplashView = null;

	@Override
	public void showSplashScreen() {
		MLog.v(TAG, "showing splash screen");

		// Inflates the splash layout, scales the bitmap to a square fitting the shorter screen
		// side, adds it over the activity content, and reports completion after 2000 ms.
		mSplashView = RalnevanResource.getInstance().getLayoutForView("ralnevan_splash");
		try {
			CNServerConfig config = (CNServerConfig) CNServerConfig.getInstance();
			ImageView splashImg = (ImageView) mSplashView.findViewById(RalnevanResource.getInstance().getId("splash_imageview"));

			Bitmap bmp = RalnevanResource.getInstance().getBitmap("ralnevan_splash");
			DisplayMetrics dm = new DisplayMetrics();
			ActivityStorage.getInstance().getCurrent().getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			// Example: a 720×1280 display gives max=720, so the bitmap is scaled to 720×720.
			int max = screenWidth < screenHeight ? screenWidth : screenHeight;
			bmp = CNSlideDialog.zoomAndRotateImageBySize(bmp, max, max, 0);
			splashImg.setImageBitmap(bmp);
			splashImg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			// A sandbox server mode is marked on the splash with the text SANDBOX.
			if (config.getServerMode() == Ralnevan.ServerMode.SANDBOX) {
				TextView infoText = (TextView) mSplashView.findViewById(RalnevanResource.getInstance().getId("splash_textview"));
				infoText.setText("SANDBOX");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Runs even if image setup failed above, so the splash view is still added.
		ActivityStorage.getInstance().getCurrent()
				.addContentView(mSplashView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		mSplashHandler = new Handler();
		// Completion is signalled on a fixed delay, whether or not the image loaded.
		mSplashHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Platform.getInstance().onSplashComplete();
			}
		}, 2000);
	}

	@Override
	public void hideSplashScreen() {
		MLog.v(TAG, "hides splash screen");
		// The splash stays visible while a forced upgrade is active.
		if (!ForceUpgradeModel.isForced && mSplashView != null)
			mSplashView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Splits the cookie header into a name-to-value map. A pair without "=" maps to "", and a pair
	 * whose value contains "=" splits into more than two parts and is left out.
	 */
	private static HashMap<String, String> getUrlCookies(String urlStr) {
		CookieManager cookieManager = CookieManager.getInstance();

		String cookiesStr = cookieManager.getCookie(urlStr);
		HashMap<String, String> kvs = new HashMap<String, String>();
		if (cookiesStr != null) {
			String[] cookiesKvStr = cookiesStr.split(";");

			for (String kvStr : cookiesKvStr) {
				String[] kv = kvStr.split("=");
				// Example: "A=1; B" gives {A:"1", B:""}.
				if (kv.length == 1) {
					kvs.put(kv[0].trim(), "");
				}
				if (kv.length == 2) {
					kvs.put(kv[0].trim(), kv[1].trim());
				}
			}
		}
		return kvs;
	}

	/**
	 * Expires every SDK-host cookie by rewriting it with an epoch date, then has the CookieManager
	 * drop expired entries.
	 */
	public static void eraseSdkCookie() {
		final String urlStr = GlobalVAR.API_SSL_SERVER;
		final String domainStr = GlobalVAR.API_SSL_SERVER; // String
		CookieManager cookieManager = CookieManager.getInstance();
		MLog.d(TAG, "cookies pre:" + cookieManager.getCookie(urlStr));

		HashMap<String, String> cookies = getUrlCookies(urlStr);
		Set<String> keys = cookies.keySet();
		for (String key : keys) {
			MLog.v(TAG, "removing:" + key);
			// Uses the same URL and domain as setSDKCookies, so the rewrite targets the same
			// cookies.
			cookieManager.setCookie(urlStr, key + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT;domain=" + domainStr);

		}
		cookieManager.removeExpiredCookie();
		MLog.d(TAG, "cookies post:" + cookieManager.getCookie(urlStr));
	}

	/**
	 * Sends the logout request, then clears the local session without waiting for the server's
	 * reply.
	 */
	@Override
	public void logout() {
		String url;
		try {
			url = ServerConfig.getInstance().getSslWebUrl() + "/_logout";
		} catch (SDKException e) {
			e.printStackTrace();
			return;
		}

		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = true;
		option.checkTimeout = true; // timeout check
		option.waitingForNgCommand = false;
		loadUrl(url, option);

		// Clears the token, stops refreshes and empties the user id before the cookies are reset.
		deleteUserSession();
		eraseSdkCookie();
		// Device and game cookies are written again right after erasure, so the next request still
		// carries them.
		setSDKCookies();
	}

	/**
	 * Intent extra key for API-call bundles; onResume removes it after logging.
	 */
	static final String EXTRA_KEY = "RALNEVAN_API_CALL";

	/**
	 * Handles an SSO return URI first; otherwise refreshes the token on every resume after the
	 * first.
	 */
	@Override
	public void onResume() {
		Activity activity = ActivityStorage.getInstance().getCurrent();
		Intent intent = activity.getIntent();

		MLog.d(TAG, "onResume() intent=" + intent);
		MLog.d(TAG, "onResume() data=" + intent.getDataString());

		Bundle extras = intent.getExtras();

		MLog.d(TAG, "Invoking intent=" + intent.toString());
		MLog.d(TAG, "Intent data=" + intent.getDataString());
		MLog.d(TAG, "Intent extras=" + intent.getExtras());

		// Logs each extra; a null extra value would throw from toString here.
		if (extras != null) {
			for (String key : intent.getExtras().keySet()) {
				MLog.d(TAG, key + ":" + intent.getExtras().get(key).toString());
			}
		}

		if (extras != null) {
			MLog.d(TAG, "onResume() uri=" + extras.getString("uri"));
			try {
				if (extras.getString("uri") != null) {
					URI uri = new URI(extras.getString("uri"));
					// The uri extra is removed so a later resume with the same intent does not
					// repeat the SSO login.
					intent.removeExtra("uri");
					String query = uri.getQuery();
					Map<String, String> qmap = getQueryMap(query);
					// A missing token parameter gives null, which Uri.encode passes through to the
					// login URL.
					loginBySsoToken(qmap.get("token"));
					// Returns before the resume flag is set, so an SSO resume sends no token
					// refresh.
					return;
				}
			} catch (Exception ex) {
				MLog.e(TAG, "failed to get token", ex);
			}
		}

		// The bundle is only logged and then removed.
		Bundle bundle = intent.getBundleExtra(EXTRA_KEY);

		if (bundle != null) {
			// TODO: implement other API bundle
			MLog.w(TAG, "NOT IMPLEMENTED YET!  onResume() bundle=" + bundle.toString());
			intent.removeExtra(EXTRA_KEY);
		}

		// The first resume follows launch, so only later ones send a token refresh with ON_RESUME.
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

	/**
	 * Loads the SSO end URL with the token percent-encoded, in a visible web view.
	 */
	private void loginBySsoToken(String ssoToken) {
		String url;
		try {
			url = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=end&token=" + Uri.encode(ssoToken);
		} catch (SDKException e) {
			e.printStackTrace();
			return;
		}
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = true;
		option.showProgress = true;
		option.checkTimeout = false;
		option.waitingForNgCommand = false;
		loadUrl(url, option);
	}

	/**
	 * Splits a query on "&" and "=" without decoding. "token=abc&x" gives {token:"abc", x:""}. A
	 * null query throws, which onResume's catch logs.
	 */
	private static Map<String, String> getQueryMap(String query) {
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			String name = param.split("=")[0];
			// Only the part between the first and second "=" is kept, so "a=b=c" maps a to "b".
			String value = param.split("=").length > 1 ? param.split("=")[1] : "";
			map.put(name, value);
		}
		return map;
	}

	/**
	 * Every request from this class goes through here, so a released process is rebuilt before
	 * use.
	 */
	private void loadUrl(String url, LoadUrlOption option) {
		MLog.d(TAG, "loading url:" + url);
		if (mLoginProcess == null) {
			// releaseResource (Ralnevan.onStop) dropped it; the next login call needs a new one.
			try {
				mLoginProcess = new CNLoginProcess(ActivityStorage.getInstance().getCurrent().getApplicationContext());
			} catch (SDKException e) {
				MLog.e(TAG, "CNLoginProcess error:", e);
				return;
			}
		}
		this.mLoginProcess.loadUrl(url, option);
	}

	/**
	 * Clears the local session state and then tells native code to delete its copy.
	 */
	private void deleteUserSession() {
		mCredentials.setToken("");
		mCredentials.setTokenSecret("");

		stopTokenUpdater();
		// Platform's user id becomes an empty string rather than null.
		Platform.getInstance().setUserId("");

		try {
			JSONObject packet = new JSONObject();
			packet.put("method", JNIProxy.JPLoginFunctions.DELETE_USER_SESSION.ordinal());

			JNIProxy.callNativeCNLogin(packet.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Runs the same parse steps as the credentialsInfo branch of handleSessionResponse, but keeps
	 * the existing token and always forwards it, even when empty.
	 */
	public void updatingCredentialsInfo(String credentialsInfo, String appInfo) {
		MLog.v(TAG, "updating credentials info...");
		patchToggleTokenUpdater(false);
		parseCredentialsInfo(credentialsInfo);
		patchToggleTokenUpdater(true);
		parseAppInfo(appInfo);
		onTokenUpdated(mCredentials.getToken(), mCredentials.getTokenSecret(), 3600, "");
	}

	/**
	 * Chooses which flag createOAuthParams sets; only ON_LAUNCH and ON_RESUME set one.
	 */
	private enum State {
		DEFAULT, ON_LOGIN, ON_LAUNCH, ON_RESUME, ON_INIT
	}
}
