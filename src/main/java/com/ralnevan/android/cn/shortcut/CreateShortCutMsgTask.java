/*
 * Reports a shortcut-creation event to the statistics endpoint. The POST is synchronous and runs
 * on whatever thread runs this task, with the game id, user id and the given type in the query and
 * the WebView cookies for the cookie domain attached.
 */
package com.ralnevan.android.cn.shortcut;

import android.webkit.CookieManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;

public class CreateShortCutMsgTask implements Runnable {
	private String CREATE_SC_MESSAGE_PATH = GlobalVAR.API_SERVER
			+ "/_statistic?_from=shortcut"
			+ "&_action=shortcut_created";			//shortcut statistic message path

	private int type;

	public CreateShortCutMsgTask(int type){
		this.type = type;
	}
	@Override
	public void run() {
		CREATE_SC_MESSAGE_PATH += "&gid="+GlobalVAR.gameId+"&uid="+GlobalVAR.userid;
		sendCreateSCMessage(CREATE_SC_MESSAGE_PATH+"&type="+type);
	}
	
	public String sendCreateSCMessage(String path) {
		HttpConfig config = new HttpConfig(path,
				HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.POST,
				HttpConfig.ResponseMethod.RP_STRING);
		//set cookie
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
		
		config.addCookie(HttpConfig.CookieMethod.COOKIE_STRING, null,cookieStr);

		HttpUtils httpUtils = new HttpUtils();
		// Blocks until the response arrives; run ignores the returned string.
		String result = httpUtils.startSyncForString(config);
		return result;
	}
	
}
