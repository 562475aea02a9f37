/*
 * Reads and stores push-service values through PreferencesUtils: the login cookie, the
 * notification app id and the poll domain. getLoginCookie takes the login value from the WebView
 * cookie store for GlobalVAR.COOKIE_DOMAIN. When that value is absent it falls back to the saved
 * preference, so a cookie seen once is still returned after the web cookie is gone.
 */
package com.sydelix.androidpn.client;

import com.ralnevan.android.utils.MLog;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.PreferencesUtils;

public class PushUtility{
	public static final String TAG = "PushUtility";
	public static final String SHARED_PREFERENCE_NAME = "push_service_preferences";
	public static final String COOKIE_LOGIN_KEY = "SP_LOGIN";
	public static final String LOGIN_COOKIE = "RALNEVAN_LOGIN_COOKIE";
	public static final String NOTIFICATION_APPID = "NOTIFICATION_APPID";
	public static final String POLL_DOMIAN = "RALNEVAN_POLL_DOMAIN";
	public static String getLoginCookie(Context context) {
		String cookie = "";
		try {
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			String cookieStr = cookieManager
					.getCookie(GlobalVAR.COOKIE_DOMAIN);
			if (cookieStr == null) {
				cookieStr = "";
			}
			// Each "name=value" pair is split out, and its name is trimmed and upper-cased before
			// matching, so "a=1; sp_login=XYZ" gives cookie "XYZ" and the last matching pair wins.
			// A matching name with no "=" throws on tempar[1], and the catch below resets cookie
			// to empty.
			String[] temp = cookieStr.split(";");
			for (String ar1 : temp) {
				String[] tempar = ar1.split("=");
				if (COOKIE_LOGIN_KEY.equals(tempar[0].trim().toUpperCase())) {
					cookie = tempar[1];
				}
			}
			MLog.d(TAG, "@@ getLoginCookie:" + (TextUtils.isEmpty(cookie) ? "empty" : "found"));
		} catch (Exception e) {
			cookie = "";
		}
		String s = getLoginCookiePreference(context);
		// A fresh cookie replaces the saved one. With no cookie the saved value is returned, and
		// when both are empty the result is the empty string.
		if(TextUtils.isEmpty(cookie)){
			if(TextUtils.isEmpty(s)){
				s = cookie;
			}else{
				saveLoginCookiePreference(context,s);
			}
		}else{
			s = cookie;
			saveLoginCookiePreference(context,s);
		}
		return s;
	}
	public static String getNotificationAppId(Context context){
		PreferencesUtils util = new  PreferencesUtils(context);
		String s = util.getCommonString("XMPP_APPID");
		MLog.d(TAG, "@@ getNotificationAppId:" + s);
		return s;
	}
	public static void saveLoginCookiePreference(Context context,String loginCookie){
		// Empty or null values are never written, so these setters cannot clear a stored cookie or
		// domain.
		if(!TextUtils.isEmpty(loginCookie)){
			PreferencesUtils util = new  PreferencesUtils(context);
			util.setCommonString(LOGIN_COOKIE, loginCookie);
			MLog.d(TAG, "------" + "saveLoginCookie");
		}
	}
	public static String getLoginCookiePreference(Context context){
		PreferencesUtils util = new  PreferencesUtils(context);
		String s = util.getCommonString(LOGIN_COOKIE);
		MLog.d(TAG, "------" + "getLoginCookie"+ ":"+ (TextUtils.isEmpty(s) ? "empty" : "found"));
		return s;
	}
	public static void savePollDomainPreference(Context context, String domain){
		if(!TextUtils.isEmpty(domain)){
			PreferencesUtils util = new  PreferencesUtils(context);
			util.setCommonString(POLL_DOMIAN, domain);
			MLog.d(TAG, "------" + "savePollDomain"+ ":"+ domain);
		}
	}
	public static String getPollDomainPreference(Context context){
		PreferencesUtils util = new  PreferencesUtils(context);
		String s = util.getCommonString(POLL_DOMIAN);
		MLog.d(TAG, "------" + "getPollDomain"+ ":"+ s);
		return s;
	}
}
