package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.net.Uri;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.JNIProxy.JPLoginFunctions;
import com.ralnevan.android.JNIProxy.NativeFunctions;
import com.ralnevan.android.JNIProxy.NativeToJavaFunctions;

/**
 * Stand-in for libralnevan, the SDK's native core, and for the platform servers behind it. The
 * JNI library stubs/native/ralnevan.c hands every native call of JNIProxy to the static methods
 * here. It keeps what the real core keeps: the host table of the region's servers (pointing at
 * the stand-in server on this machine), the platform listeners, the session (user id and OAuth
 * token) and the social platform; it answers the Java side through JNIProxy.callJava and
 * JNIProxy.onCompleteSocialAPIRequest with the keys their handlers read.
 */
public class NativeCore {
	public static final String SDK_VERSION = "1.0.0";

	private static JSONObject sHostConfig;
	private static final Map<String, String> sListeners = new LinkedHashMap<String, String>();
	private static final Map<String, String> sConfirmDelegates = new LinkedHashMap<String, String>();
	private static final LinkedList<String> sPending = new LinkedList<String>();
	private static int sNextHandle = 0;
	private static int sRegion = -1;
	private static String sUserId;
	private static String sToken;
	private static String sTokenSecret;
	private static SocialPlatform sPlatform;

	/** The host table that the GET_*_URL requests answer: every server is the stand-in server. */
	public static synchronized JSONObject hostConfig() {
		if (sHostConfig == null) {
			String url = StandInServer.url(StandInServer.HOST);
			sHostConfig = new JSONObject();
			try {
				sHostConfig.put("webHost", StandInServer.HOST + ":" + StandInServer.port());
				sHostConfig.put("webUrl", url);
				sHostConfig.put("sslWebUrl", url);
				sHostConfig.put("iabApiUrl", url);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return sHostConfig;
	}

	/** One entry of the host table: webHost, webUrl, sslWebUrl or iabApiUrl. */
	public static String url(String key) {
		try {
			return hostConfig().getString(key);
		} catch (JSONException e) {
			throw new IllegalArgumentException(key, e);
		}
	}

	/** The social and bank platform behind the core, made on first use. */
	public static synchronized SocialPlatform platform() {
		if (sPlatform == null) {
			sPlatform = new SocialPlatform();
		}
		return sPlatform;
	}

	/** Forgets the session and the listeners, as a new process of the game would. */
	public static synchronized void reset() {
		sListeners.clear();
		sConfirmDelegates.clear();
		sPending.clear();
		sRegion = -1;
		sUserId = null;
		sToken = null;
		sTokenSecret = null;
		sHostConfig = null;
		sPlatform = null;
	}

	public static String userId() {
		return sUserId;
	}

	public static String callNative(String message) {
		try {
			JSONObject json = new JSONObject(message);
			NativeFunctions method = NativeFunctions.values()[json.getInt("method")];
			switch (method) {
			case GET_SDK_VERSION:
				return SDK_VERSION;
			case IS_DEBUG_BUILD:
				return "false";
			case REQUEST_INITIALIZE: {
				sRegion = json.getInt("region");
				JSONObject init = call(NativeToJavaFunctions.INITIALIZE_JAVA);
				init.put("region", sRegion);
				init.put("server_mode", json.getInt("server_mode"));
				init.put("consumer_key", json.getString("consumer_key"));
				init.put("consumer_secret", json.getString("consumer_secret"));
				init.put("app_id", json.getString("app_id"));
				JNIProxy.callJava(init.toString());
				return "";
			}
			case ADD_PLATFORM_LISTENER: {
				String handle = "listener-" + (++sNextHandle);
				synchronized (sListeners) {
					sListeners.put(handle, json.getString("request_id"));
				}
				return handle;
			}
			case REMOVE_PLATFORM_LISTENER:
				synchronized (sListeners) {
					sListeners.remove(json.getString("pointer"));
				}
				return "";
			case CHECK_LOGIN_STATUS:
				if (sRegion == Ralnevan.Region.JP.ordinal()) {
					LoginController.getInstance().checkLoginStatus();
				} else {
					JNIProxy.checkLoginStatus();
				}
				return "";
			case SHOW_LOGIN_DIALOG:
				LoginController.getInstance().showLoginDialog();
				return "";
			case SHOW_LOGOUT_DIALOG: {
				String delegate = "logout-" + json.getString("request_id");
				sConfirmDelegates.put(delegate, json.getString("request_id"));
				JSONObject dialog = call(NativeToJavaFunctions.SHOW_CONFIRM_YES_NO_DIALOG);
				dialog.put("title", "Logout");
				dialog.put("message", "Log out of " + (sUserId == null ? "this device" : sUserId) + "?");
				dialog.put("yes_text", "Yes");
				dialog.put("no_text", "No");
				dialog.put("delegate", delegate);
				JNIProxy.callJava(dialog.toString());
				return "";
			}
			case CONFIRM_DIALOG_ON_CLICK_YES:
			case CONFIRM_DIALOG_ON_CLICK_NO:
			case CONFIRM_DIALOG_ON_CLICK_OK: {
				String requestId = sConfirmDelegates.remove(json.getString("delegate"));
				if (requestId != null) {
					boolean yes = method == NativeFunctions.CONFIRM_DIALOG_ON_CLICK_YES;
					if (yes) {
						deleteSession();
						JNIProxy.callJava(call(NativeToJavaFunctions.ON_LOGOUT).toString());
					}
					JSONObject answer = call(yes ? NativeToJavaFunctions.ON_LOGOUT_SUCCESS : NativeToJavaFunctions.ON_LOGOUT_CANCEL);
					answer.put("request_id", requestId);
					JNIProxy.callJava(answer.toString());
				}
				return "";
			}
			case LOGIN_WITH_USERNAME_AND_PASSWORD: {
				String[] oauth = AccountServer.login(json.getString("username"), json.getString("password"));
				if (oauth == null) {
					JSONObject error = new JSONObject();
					error.put("code", 401);
					error.put("description", "wrong username or password");
					sendToListeners(NativeToJavaFunctions.ON_LOGIN_ERROR, error);
				} else {
					// the new session goes to the login controller as a login page's session command hands it over
					JSONObject credentials = new JSONObject();
					credentials.put("token", oauth[0]);
					credentials.put("token_secret", oauth[1]);
					credentials.put("expires_in", AccountServer.EXPIRES_IN);
					JSONObject params = new JSONObject();
					params.put("user_id", json.getString("username"));
					params.put("credentialsInfo", credentials.toString());
					ssoResponse(params);
				}
				return "";
			}
			case LOGIN_DIALOG_ON_ERROR: {
				JSONObject error = json.optJSONObject("error");
				sendToListeners(NativeToJavaFunctions.ON_LOGIN_ERROR, error == null ? new JSONObject() : error);
				return "";
			}
			case LOGIN_DIALOG_ON_CANCEL:
				sendToListeners(NativeToJavaFunctions.ON_LOGIN_CANCEL, new JSONObject());
				return "";
			case WEBVIEW_DIALOG_ON_NG_COMMAND:
			case CN_PORTAL_ON_NG_COMMAND:
				if (NgCommands.NGCOMMAND_LOGIN_SESSION.endsWith("/" + json.getString("command"))) {
					ssoResponse(json.getJSONObject("params"));
				} else {
					queue(platform().onDialog(json.getString("command"), json.optJSONObject("params")));
				}
				return "";
			case WEBVIEW_DIALOG_ON_ERROR: {
				// the page did not load: its request ends with the error, and the player is told
				JSONObject error = json.getJSONObject("error");
				JSONObject answer = platform().onDialogError(error);
				if (answer != null) {
					queue(answer);
					JSONObject dialog = call(NativeToJavaFunctions.SHOW_CONFIRM_DIALOG);
					dialog.put("title", "Error");
					dialog.put("message", "The page could not be loaded (" + error.optInt("code") + " " + error.optString("description") + ").");
					dialog.put("ok_text", "OK");
					dialog.put("delegate", "error-" + answer.getString("request_id"));
					JNIProxy.callJava(dialog.toString());
				}
				return "";
			}
			case WEBVIEW_DIALOG_ON_DISMISS:
				queue(platform().onDialog(null, null));
				return "";
			case LAUNCH_PORTAL_APP_ON_DISMISS:
			case OPEN_USER_PROFILE_ON_DISMISS:
				queueAll(platform().onPortalDialogDismissed(json.getString("callback")));
				return "";
			case ON_PAUSE:
			case ON_STOP:
			case ON_RESTART:
				// the game's tick stops and starts with it; answers wait in the queue for the next tick
				return "";
			case ON_RESUME:
				// the login controller checks the session again and takes what the relaunch intent carries
				JNIProxy.callJava(call(NativeToJavaFunctions.ON_RESUME_LOGIN).toString());
				return "";
			case GET_WEB_HOST:
				return url("webHost");
			case GET_WEB_URL:
				return url("webUrl");
			case GET_SSL_WEB_URL:
				return url("sslWebUrl");
			case GET_IAB_API_URL:
				return url("iabApiUrl");
			case SET_HOST_CONFIG: {
				JSONObject config = new JSONObject(json.getString("config"));
				JSONObject table = hostConfig();
				for (Iterator<?> keys = config.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					table.put(key, config.getString(key));
				}
				return "";
			}
			default:
				return "";
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("malformed message: " + message, e);
		} catch (SDKException e) {
			throw new IllegalStateException("no login controller: " + message, e);
		}
	}

	public static String callNativeCNLogin(String message) {
		return login(message);
	}

	public static String callNativeJPLogin(String message) {
		return login(message);
	}

	private static String login(String message) {
		try {
			JSONObject json = new JSONObject(message);
			JPLoginFunctions method = JPLoginFunctions.values()[json.getInt("method")];
			switch (method) {
			case ON_TOKEN_UPDATED: {
				sToken = json.getString("token");
				sTokenSecret = json.getString("token_secret");
				JSONObject answer = call(NativeToJavaFunctions.ON_SET_AUTH_TOKEN);
				answer.put("token", sToken);
				answer.put("token_secret", sTokenSecret);
				answer.put("expires_in", json.optInt("expires_in", 3600));
				JNIProxy.callJava(answer.toString());
				loginCompleteIfReady();
				return "";
			}
			case SET_USER_ID: {
				String userId = json.getString("user_id");
				if (!userId.equals(sUserId)) {
					// Another player's session starts: its token comes with ON_TOKEN_UPDATED.
					deleteSession();
					sUserId = userId;
				}
				return "";
			}
			case ON_LOGIN_REQUIRED:
				sendToListeners(NativeToJavaFunctions.ON_LOGIN_REQUIRED, new JSONObject());
				return "";
			case PARSE_CREDENTIALS_INFO: {
				JSONObject credentials = new JSONObject(json.getString("credentials_info"));
				JSONObject answer = call(NativeToJavaFunctions.ON_SET_AUTH_TOKEN);
				answer.put("token", credentials.getString("token"));
				answer.put("token_secret", credentials.getString("token_secret"));
				answer.put("expires_in", credentials.optInt("expires_in", 3600));
				JNIProxy.callJava(answer.toString());
				return "";
			}
			case DELETE_USER_SESSION:
				deleteSession();
				return "";
			default:
				return "";
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("malformed message: " + message, e);
		}
	}

	/** A login is complete when the session's user gets a token. */
	private static void loginCompleteIfReady() throws JSONException {
		if (sUserId != null && sToken != null && sToken.length() > 0) {
			JSONObject answer = new JSONObject();
			answer.put("user_id", sUserId);
			sendToListeners(NativeToJavaFunctions.ON_LOGIN_COMPLETE, answer);
			// receipts kept from a purchase that the order server did not take are sent again in the session
			JNIProxy.callJava(call(NativeToJavaFunctions.CHECK_ORPHANED_RECEIPT).toString());
		}
	}

	/** A session command (ngcore:///login_session with its parameters) for the login controller. */
	private static void ssoResponse(JSONObject params) throws JSONException {
		StringBuilder url = new StringBuilder(NgCommands.NGCOMMAND_LOGIN_SESSION);
		for (Iterator<?> keys = params.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			url.append(url.indexOf("?") < 0 ? '?' : '&').append(Uri.encode(key)).append('=').append(Uri.encode(params.getString(key)));
		}
		JSONObject answer = call(NativeToJavaFunctions.HANDLE_SSO_RESPONSE);
		answer.put("url", url.toString());
		JNIProxy.callJava(answer.toString());
	}

	private static void deleteSession() {
		sUserId = null;
		sToken = null;
		sTokenSecret = null;
	}

	private static JSONObject call(NativeToJavaFunctions method) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("method", method.ordinal());
		return json;
	}

	private static void sendToListeners(NativeToJavaFunctions method, JSONObject fields) throws JSONException {
		List<String> requestIds;
		synchronized (sListeners) {
			requestIds = new ArrayList<String>(sListeners.values());
		}
		for (String requestId : requestIds) {
			JSONObject json = new JSONObject(fields.toString());
			json.put("method", method.ordinal());
			json.put("request_id", requestId);
			JNIProxy.callJava(json.toString());
		}
	}

	public static void tick() {
		String answer;
		while ((answer = poll()) != null) {
			JNIProxy.onCompleteSocialAPIRequest(answer);
		}
	}

	private static synchronized String poll() {
		return sPending.poll();
	}

	public static void sendSocialAPIRequest(String message) {
		try {
			queue(platform().handle(new JSONObject(message), sUserId));
		} catch (JSONException e) {
			throw new IllegalArgumentException("malformed request: " + message, e);
		}
	}

	private static void queueAll(List<JSONObject> answers) {
		for (JSONObject answer : answers) {
			queue(answer);
		}
	}

	/** Answers go out on the next tick, as the real core's do. */
	private static synchronized void queue(JSONObject answer) {
		if (answer != null) {
			sPending.add(answer.toString());
		}
	}
}
