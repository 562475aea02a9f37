package com.sydelix.androidpn.client;

import com.ralnevan.android.utils.MLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.Date;

/**
 * Helpers for the push client: pulling the login session out of the WebView cookies for the XMPP
 * cookie domain, building the login user name from the app ID and that session, and keeping the
 * time of the last pushed notification in client_preferences. getLoginUsername builds on
 * getLoginCookie, which gives null when the domain has no cookies or parsing throws.
 */
public class Utility {
	public static final String APP_ID = "12345678";
	public static final String SERVER_URL = "games-platform.example";
	public static final String LOGIN_KEY = "SP_LOGIN";
	public static final String LOGIN_KEY_SB = "SP_LOGIN_SB";
	public static String cookie = "";

	public static String getLoginCookie(XmppManager xmppManager) {
		String rtn = null;
		String sessionStr = "";
		try{
			CookieManager cookieManager = CookieManager.getInstance();
			// Cookies arrive as one "name=value; name=value" string, or null when the domain has
			// none.
			String cookies = cookieManager.getCookie(xmppManager.getCookieDomain());
			MLog.i("pushdbg", "@@ getLoginCookie found:" + (cookies != null));

			if(cookies == null){
				return null;
			}
			String[] kv = cookies.split(";");
			String sessionStr_SB = null;
			for(String cookie : kv){
				// Names are trimmed and upper-cased before matching, so "sp_login" also counts; a
				// value holding "=" keeps only its part before that sign, and an entry with no "="
				// throws, which the catch turns into a null result.
				String[] couple = cookie.split("=");
				if(LOGIN_KEY.equals(couple[0].trim().toUpperCase()))
					sessionStr = couple[1];
				if(LOGIN_KEY_SB.equals(couple[0].trim().toUpperCase()))
					sessionStr_SB = couple[1];
			}
			// the sandbox login cookie takes precedence
			if(sessionStr_SB != null)
				sessionStr = sessionStr_SB;
			MLog.i("pushdbg", "@@ getLoginCookie session empty:" + isStringEmpty(sessionStr));
			if(!isStringEmpty(sessionStr)) {
				MLog.d("Utility", "session length:" + sessionStr.length());
				// Each "%2E" becomes "_", so "a%2Eb" gives "a_b".
				sessionStr = sessionStr.replace("%2E", "_");
				MLog.d("Utility", "session length:" + sessionStr.length());
			}
			rtn = sessionStr;
		}catch(Exception e){
		}
		return rtn;
	}

	public static String getLoginUsername(XmppManager xmppManager){
		// Gives "appId,session", e.g. "12345678,abc"; a null cookie shows up as the text "null".
		return xmppManager.getAppId()+","+getLoginCookie(xmppManager);
	}

	public static boolean isStringEmpty(String str) {
		// Whitespace-only strings count as empty.
		if (str == null || "".equals(str.trim())) {
			return true;
		}

		return false;
	}

    /**
     * 保存服务器推送下来的消息的时间。
     * @param context
     */
    public static void saveNotificationTime(Context context)
    {
    	SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);

    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	Date date = new Date();
    	// Stored as whole seconds since the epoch, so 1500 ms is saved as "1".
    	editor.putString("PUSH_NOTIFICATION_TIME",""+ (date.getTime() / 1000) );
    	editor.commit();
    }
    
    public static String getNotificationTime(Context context)
    {
    	SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
    	// Gives an empty string when no time has been saved yet.
    	String time = sharedPrefs.getString("PUSH_NOTIFICATION_TIME", "");
    	return time;
    }
}
