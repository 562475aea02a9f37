package com.brarofen.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarofen.paydef.LoginCallBack;
import com.brarofen.paydef.MSG;
import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouAccount;
import com.brarofen.paysdkimpl.Config;
import com.brarofen.paysdkimpl.NetCallBack;
import com.brarofen.paysdkimpl.WandouPayImpl;
import com.brarofen.util.AppConf;
import com.brarofen.util.SLog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The centre of the pay account login. doLogin keeps the callback and opens LoginActivity; the
 * screen sends its result (the login reply, or the cancel) to accountHelperHandler, which ends in
 * the callback. doLogout ends the session on the account server, getUser reads the stored login
 * and createRole registers a game role with the pay server.
 */
public class AccountHelper implements WandouAccount {
	private static final String TAG = "AccountHelper";

	/** Receives LoginActivity's result messages; act is the login screen while it is open. */
	public static AccountHandler accountHelperHandler;
	/** The callback of the login in progress. */
	public static LoginCallBack usercallback;

	private AppConf conf = new AppConf(LoginActivity.SP_NAME, Context.MODE_PRIVATE);

	public static class AccountHandler extends Handler {
		public WeakReference<Activity> act;

		AccountHandler(Activity activity) {
			// The main looper makes the results reach the callback on the UI thread.
			super(Looper.getMainLooper());
			// A weak reference lets the closed login screen be collected.
			act = new WeakReference<Activity>(activity);
		}

		/**
		 * A login success carries the login reply as JSON (member, wdj_auth, token); a cancel
		 * carries "USER_CANCEL_LOGIN".
		 */
		@Override
		public void handleMessage(Message msg) {
			SLog.i(TAG, "login result " + msg.what);
			// With no login started, the result is dropped.
			LoginCallBack callback = usercallback;
			if (callback == null) {
				return;
			}
			switch (msg.what) {
			case LoginActivity.MSG_NORMAL_LOGIN_SUCCESS:
			case LoginActivity.MSG_REGISTER_LOGIN_SUCCESS:
				try {
					// The success code goes to the callback so that a normal login can be told
					// from a register login. A reply without member, uid, username or email ends
					// as a server error carrying the raw reply.
					callback.onSuccess(toUser(new JSONObject(msg.obj.toString())), msg.what);
				} catch (JSONException e) {
					SLog.e(TAG, e);
					callback.onError(LoginUtil.LOGIN_ERROR_SERVER, "" + msg.obj);
				}
				break;
			case LoginActivity.MSG_USER_CANCELED:
				callback.onError(LoginUtil.LOGIN_USER_CANCEL, "" + msg.obj);
				break;
			default:
				// Any other code reaches the callback as its error code.
				callback.onError(msg.what, "" + msg.obj);
				break;
			}
		}
	}

	/** The user of a login reply: the member's uid, username as nick, email as username, and the token. */
	static User toUser(JSONObject login) throws JSONException {
		JSONObject member = login.getJSONObject("member");
		User user = new User();
		user.setUid(member.getLong("uid"));
		user.setNick(member.getString("username"));
		user.setUsername(member.getString("email"));
		// The token is optional; a reply without one gives null.
		user.setToken(login.optString("token", null));
		return user;
	}

	/** Rebuilds the handler that receives the login screen's results, for the given callback. */
	public void setHandler(Activity activity, LoginCallBack lcb) {
		usercallback = lcb;
		accountHelperHandler = new AccountHandler(activity);
	}

	@Override
	public void doLogin(Activity activity, LoginCallBack lcb) {
		doLogin(activity, false, lcb);
	}

	/**
	 * Opens the login screen. A saved login (wdj_auth) is offered first: with confirm_login set,
	 * the screen's login button checks the saved session with the account server instead of
	 * sending a password. pendingIntent marks a login asked for by a pending action (a pay), which
	 * its caller starts again.
	 */
	@Override
	public void doLogin(Activity activity, boolean pendingIntent, LoginCallBack lcb) {
		SLog.i(TAG, "doLogin pendingIntent:" + pendingIntent);
		// The handler and callback are set before the screen starts, so its results have somewhere
		// to go.
		setHandler(activity, lcb);
		String auth = conf.get(activity, LoginActivity.KEY_AUTH);
		// A saved auth shorter than 4 characters counts as none, and confirm_login is stored as
		// null.
		conf.put(activity, AppConf.KEY_CONFIRM_LOGIN, auth != null && auth.length() >= 4 ? "true" : null);
		Intent intent = new Intent();
		intent.setClass(activity, LoginActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Ends the session on the account server; when it answers success, the stored login is
	 * dropped and the callback gets onSuccess with the user that was logged in.
	 */
	@Override
	public void doLogout(Context context, final LoginCallBack lcb) {
		// The application context keeps the background thread from holding the activity.
		final Context ctx = context.getApplicationContext();
		final String auth = conf.get(ctx, LoginActivity.KEY_AUTH);
		// The user is read before the store is cleared, so onSuccess still gets the user who was
		// logged in.
		final User user = conf.getUser(ctx);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				JSONObject res = null;
				try {
					res = LoginUtil.logout(auth);
				} catch (Exception e) {
					SLog.e(TAG, "logout", e);
				}
				// Success needs both the logout return code and loginOut(res). A failed request
				// leaves res null and reports a network error.
				final boolean ok = res != null
						&& res.optInt(LoginUtil.returnCode) == LoginUtil.LOGIN_OUT_SUCCESS
						&& LoginUtil.loginOut(res);
				final String info = res == null ? MSG.NETWORK_ERROR : res.optString("msg");
				// Clearing the store and calling back both happen on the main thread.
				handler.post(new Runnable() {
					public void run() {
						if (ok) {
							// The stored login is cleared even when there is no callback.
							conf.put(ctx, "cur_user", null);
							conf.put(ctx, LoginActivity.KEY_AUTH, null);
							conf.put(ctx, AppConf.KEY_CONFIRM_LOGIN, null);
						}
						if (lcb == null) {
							return;
						}
						if (ok) {
							lcb.onSuccess(user, LoginUtil.LOGIN_OUT_SUCCESS);
						} else {
							lcb.onError(LoginUtil.LOGIN_ERROR_SERVER, info);
						}
					}
				});
			}
		}).start();
	}

	/** The stored user with its token, or null when no one is logged in (or before PayConfig.init). */
	@Override
	public User getUser() {
		Context ctx = Config.getApplicationContext();
		if (ctx == null) {
			SLog.w(TAG, "getUser before PayConfig.init");
			return null;
		}
		User user = conf.getUser(ctx);
		if (user != null) {
			// A cur_user that does not parse is logged, and the user is returned without a token.
			try {
				user.setToken(new JSONObject(conf.get(ctx, "cur_user")).optString("token", null));
			} catch (JSONException e) {
				SLog.e(TAG, e);
			}
		}
		return user;
	}

	/** Registers the user's game role with the pay server; the answer is only logged. */
	@Override
	public void createRole(Context context, User user, String role_id, String role_name) {
		Context ctx = context.getApplicationContext();
		final JSONObject content = new JSONObject();
		try {
			content.put("appkey_id", conf.get(ctx, AppConf.appkey));
			content.put("uid", user.getUid());
			content.put("role_id", role_id);
			content.put("role_name", role_name);
			content.put("wdj_auth", conf.get(ctx, LoginActivity.KEY_AUTH));
		} catch (JSONException e) {
			SLog.e(TAG, e);
			return;
		}
		// The callbacks run on the main looper, and the answer only reaches the log.
		WandouPayImpl.netPost(new Handler(Looper.getMainLooper()), WandouPayImpl.createRoleUrl,
				content.toString(), conf.get(ctx, AppConf.secretkey), new NetCallBack() {
					public void onSuccess(String response) {
						SLog.i(TAG, "createRole: " + response);
					}

					public void onError(Exception e) {
						SLog.w(TAG, "createRole: " + e);
					}
				});
	}
}
