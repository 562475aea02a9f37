/*
 * Drives account login and logout through the pay SDK and hands the result to the caller's
 * listener. initial must be called first: it stores the listener and redirect URL on the shared
 * instance and reads the app id and key from the alliance XML resource. It then initializes
 * PayConfig and starts the login. On success the user's fields become a parameter map for the
 * listener; on failure the listener gets false and null.
 */
package com.sydelix.wdj;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import com.sydelix.alliance.RalnevanAllianceLoginCompleteListener;
import com.sydelix.alliance.RalnevanAllianceLogoutCompleteListener;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.cn.RalnevanResource;
import com.brarofen.login.AccountHelper;
import com.brarofen.paydef.LoginCallBack;
import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouAccount;
import com.brarofen.paysdk.PayConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class WdjUtility {

	private static final String TAG = "WdjUtility";
	private static WdjUtility wdjUtil = null;
	private String mAppID = null;
	private String mAppKey = null;
	/**
	 * Set in initial and read by the login callback when it fires, so a later initial call
	 * replaces the listener that a pending login reports to.
	 */
	private RalnevanAllianceLoginCompleteListener mListener = null;
	private String mRedirectUrl = null;
	private Activity act = null;
	
	private static final String checkTokenUrl="https://pay.brarofen.com/api/uid/check";
	
	WandouAccount account = new AccountHelper();
	
	private WdjUtility() {
	}

	public static WdjUtility getInstance() {

		if (wdjUtil == null) {
			wdjUtil = new WdjUtility();
		}

		return wdjUtil;
	}

	public void initial(Activity activate, String redirectUrl,
			RalnevanAllianceLoginCompleteListener listener) {

		// Without an activity or a listener, nothing is stored and no callback is made.
		if (activate == null) {
			MLog.e(TAG, "activity is null!");
			return;
		}

		if (listener == null) {
			MLog.e(TAG, "listener is null!");
			return;
		}

		mListener = listener;
		mRedirectUrl = redirectUrl;

		act = activate;

		RalnevanResource.getInstance().initialize(activate);
		XmlResourceParser xrp = RalnevanResource.getInstance()
				.getAllianceParser();
		// Walks the parser events to the first start tag named "wdj" and reads its appid and
		// appkey attributes. A document without that tag leaves both null.
		try {
			// Loop until end of XML file
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				// Check the current event type
				if (xrp.getEventType() == XmlResourceParser.START_TAG) {
					// Check the tag name
					if (xrp.getName().equals("wdj")) {
						mAppID = xrp.getAttributeValue(null, "appid");
						mAppKey = xrp.getAttributeValue(null, "appkey");
						break;
					}
				}
				xrp.next();
			}
		} catch (XmlPullParserException e) {
			MLog.i(TAG, e.getMessage());
			// A parse or read error reports a failed login to the listener.
			listener.onLoginComplete(false, null);
			return;
		} catch (IOException e) {
			MLog.i(TAG, e.getMessage());
			listener.onLoginComplete(false, null);
			return;
		}

		MLog.i(TAG, "@appid:" + mAppID);
		MLog.i(TAG, "@appkey:" + (mAppKey == null ? "null" : "set"));

		// A missing or empty id or key ends here, with no login and no call to the listener.
		if (mAppID == null || mAppID.equals("")
				|| (mAppKey == null || mAppKey.equals(""))) {
			return;
		} else{
		// The app id must be numeric. It is parsed to a long for PayConfig.init, which runs before
		// doLogin.
		long appid = Long.parseLong(mAppID);
		PayConfig.init(act, appid, mAppKey);
		MLog.w(TAG, "doLogin!");
		account.doLogin(act, new LoginCallBack() {
			@Override
			public void onSuccess(User user, int loginWay) {
				MLog.i(TAG, "login success:+" + user);
				MLog.i(TAG,
						"checkTokenUrl: " + checkTokenUrl +"?"
				+ "uid=" + user.getUid());
				// login type 4 requires a role to be created
                if (loginWay == 4) {
                    account.createRole(act.getApplicationContext(), user, "gameZone", "roleName");
                }
                // The map always holds redirectUrl and from; uin, username and token are added
                // only when present. The token is URL-encoded as UTF-8, so "a b+c" becomes
                // "a+b%2Bc".
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("redirectUrl", mRedirectUrl);
                if(user.getUid()!=null){
                	params.put("uin", Long.toString(user.getUid()));
                }
                if(user.getNick()!=null && !user.getNick().equals("")){
                	params.put("username", user.getNick());
                }
                if(user.getToken()!=null && !user.getToken().equals("")){
                	try {
						params.put("token", URLEncoder.encode(user.getToken(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						MLog.i(TAG, e.getMessage());
					}
                }
                params.put("from", "weak");
				mListener.onLoginComplete(true, params);
			}

			@Override
			public void onError(int errCode, String error) {
				MLog.e(TAG, error);
				mListener.onLoginComplete(false, null);
			}
		});
		}
	}
	
	public void logout(Activity act, 	final RalnevanAllianceLogoutCompleteListener listener){
		// Only a successful logout reaches the listener, with true and null; an error is just
		// logged.
		account.doLogout(act, new LoginCallBack() {
			@Override
			public void onSuccess(com.brarofen.paydef.User user, int loginWay) {
				MLog.i(TAG, "logout success: " + user);
				listener.onLogoutComplete(true, null);
			}
						
			@Override
			public void onError(int errCode, String error) {
				MLog.e(TAG, error);
			}
		});
	}
}
