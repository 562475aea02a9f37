/*
 * Fetches the menu-button configuration from the poll server with a synchronous GET and applies it
 * to shared static state. That state covers announcement settings, share settings and, when the
 * server reports an update, a rebuilt menu list with a bitmap per button. After a successful
 * rebuild it signals the menu bar's handler and starts message polling and the share popup through
 * NotifyHandler. When there is no update, or any step throws, the menu list is released instead.
 * All network calls inside run block until they finish.
 */
package com.ralnevan.android.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.webkit.CookieManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.dynamicmenubar.MenuResource;
import com.ralnevan.android.cn.widget.SharedUtil;
import com.ralnevan.android.utils.FileParse;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 向dashboard请求主按钮的个数及相应参数
 * 
 */
public class GetMenuListTask implements Runnable {
	private static String TAG = "GetMenuListTask";

	private static final String MENU_SERVER_PATH = "/_api_get_button_list?";
	/**
	 * Query parameters filled by the constructor. HashMap iteration order is unspecified, so the
	 * order of pairs in the query string can vary.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	public GetMenuListTask(String user_id, String app_id, String dev_id,
			String version, String aff_code) {
		params.put("user_id", user_id);
		params.put("app_id", app_id);
		params.put("dev_id", dev_id);
		params.put("version", version);
		params.put("aff_code", aff_code);
	}

	@Override
	public void run() {
		try {
			// Each pair is prefixed with '&' and substring(1) cuts the first one off. For example,
			// user_id=7 and app_id=3 give 'user_id=7&app_id=3' after the '?'.
			String paramStr = "";
			String url = "http://poll." + GlobalVAR.COOKIE_DOMAIN
					+ MENU_SERVER_PATH;
			if (null != params && !params.isEmpty()) {
				for (Map.Entry<String, String> entity : params.entrySet()) {
					paramStr += ("&" + entity.getKey() + "=" + entity
							.getValue());
				}
				url += paramStr.substring(1);
			}

			HttpConfig config0 = new HttpConfig(url, HttpConfig.NetMethod.SYNC,
					HttpConfig.HttpMethod.GET, HttpConfig.ResponseMethod.RP_STRING);

			/** 添加cookie **/
			CookieManager cookieManager = CookieManager.getInstance();
			String cookieDomain = GlobalVAR.COOKIE_DOMAIN;
			// The request carries the same cookies the WebView holds for this domain.
			String cookie = cookieManager.getCookie(cookieDomain);
			
			config0.addCookie(HttpConfig.CookieMethod.COOKIE_STRING, null, cookie);

			HttpUtils request = new HttpUtils();
			String response0 = request.startSyncForString(config0);
			
			/** 测试日志 **/
			MLog.d(TAG, response0);
			
			JSONObject json = new JSONObject(response0);
			JSONObject broadcastInitObject = json.optJSONObject("broadcast_init");
			
			// Called even when broadcast_init is absent, because initParams ignores a null object.
			AnnouncementQueue.initParams(broadcastInitObject);
			
			SharedUtil.ShareJSONStr = json.optString("share_channel", "");
			SharedUtil.SharePopUpURL = json.optString("invite_pop_url", "");
			
			// getInt throws if updated is missing, which lands in the catch and releases the menu
			// list.
			if (json != null && json.getInt("updated") == 1) {
				JSONArray objList = json.getJSONArray("button_list");

				// The list is replaced before the loop. Items go in in server order, which
				// LinkedHashMap preserves.
				DynamicMenuBarController.menuList = new LinkedHashMap<String, MenuResource>();

				RalnevanResource R = RalnevanResource.getInstance();

				for (int i = 0; i < objList.length(); i++) {
					JSONObject obj = objList.getJSONObject(i);
					MenuResource menu = new MenuResource();
					menu.setId(obj.getString("id"));
					menu.setUrl(obj.getString("link_url"));
					menu.setOpenType(obj.getInt("open_type"));
					menu.setBtnStatus(obj.getInt("btn_status"));

					FileParse.getInstance();
					String imgname = FileParse.getFileName(obj
							.getString("image_url"));
					MLog.d(TAG, "get img name  is " + imgname);
					// A nonzero id means the image is bundled as a drawable and is loaded locally;
					// zero means it is downloaded from image_url synchronously.
					int index = R.getDrawableForId(imgname);
					MLog.d(TAG, "get id is " + index);

					if (index != 0) {
						Bitmap bitmap = R.getBitmap(imgname);
						if (bitmap != null) {
							menu.setNormalImage(bitmap);
						} else {
							MLog.d(TAG, "get bitmap error");
						}
					} else {
						MLog.d(TAG,
								"load img from url ==> "
										+ obj.getString("image_url"));
						String url_ = obj.getString("image_url");
						HttpConfig config = new HttpConfig(url_,
								HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.GET,
								HttpConfig.ResponseMethod.RP_STREAM);

						HttpUtils request_ = new HttpUtils();
						Bitmap bitmap = BitmapFactory.decodeStream(request_
								.startSyncForStream(config));
						// If decoding fails, BitmapFactory returns null and the button is stored
						// without an image.
						menu.setNormalImage(bitmap);
					}
					DynamicMenuBarController.menuList.put(menu.getId(), menu);
				}

				if (DynamicMenuBarController.handlerRef != null ) {
					Handler handler = DynamicMenuBarController.handlerRef
							.get();
					if (handler != null ) {
						// The handler is held through a reference and may already be gone; message
						// 18 is sent only if it still exists.
						handler.sendEmptyMessage(18);
					}
				}
				
				// Reached only after a successful rebuild, so message polling starts once menuList
				// is populated, which GetMessageTask requires.
				NotifyHandler.getInstance().startGetMessage();
				
				NotifyHandler.getInstance().popUpShareDialog();
				
			} else {
				DynamicMenuBarController.releaseMenuList();
			}
		} catch (Exception e) {
			// Any failure, including a malformed response, leaves no menu list rather than a
			// partly built one.
			DynamicMenuBarController.releaseMenuList();
		}
	}
}
