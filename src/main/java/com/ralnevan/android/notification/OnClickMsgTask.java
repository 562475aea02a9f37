package com.ralnevan.android.notification;

import android.webkit.CookieManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

/**
 * Reports to the statistic endpoint that the menu bar icon was clicked.
 */
public class OnClickMsgTask implements Runnable {
	private static final String TAG = "OnClickMsgTask";

	@Override
	public void run() {
		// gameId and userid are read when the task runs, not when it is created.
		String path = GlobalVAR.API_SERVER + "/_statistic?_from=menubar&_action=icon_clicked"
				+ "&gid=" + GlobalVAR.gameId + "&uid=" + GlobalVAR.userid;
		HttpConfig config = new HttpConfig(path, HttpConfig.NetMethod.SYNC,
				HttpConfig.HttpMethod.POST, HttpConfig.ResponseMethod.RP_STRING);
		// Uses the cookies CookieManager holds for COOKIE_DOMAIN. With none, getCookie gives null
		// and HttpUtils sends no Cookie header.
		String cookieStr = CookieManager.getInstance().getCookie(GlobalVAR.COOKIE_DOMAIN);
		config.addCookie(HttpConfig.CookieMethod.COOKIE_STRING, null, cookieStr);

		// Blocks until the reply or the timeout, so run this off the main thread. A failure gives
		// null and is only logged.
		String result = new HttpUtils().startSyncForString(config);
		MLog.d(TAG, "icon click reported: " + result);
	}
}
