/*
 * Polls the server for button updates, a freeze status and broadcast messages, and applies them to
 * shared state. run temporarily permits network access on the current thread and posts a form
 * through getMsgGroup. It then passes the body to ParseData, refreshes the message button, asks
 * NotifyHandler to continue the loop and restores the thread policy. ParseData updates the status
 * and notice image of buttons already in the menu list, may launch the freeze screen, and turns
 * broadcast messages into Announcement items for AnnouncementQueue.
 */
package com.ralnevan.android.notification;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.CookieManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.dynamicmenubar.MenuResource;
import com.ralnevan.android.cn.userfreeze.UserFreezeActivity;
import com.ralnevan.android.utils.FileParse;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageTask implements Runnable {
	private static final String TAG = "MsgGroupHelper";

	public static final String MENUBAR_UPDATE_BTN_INFO = "/_update_btn_info";

	@SuppressLint("NewApi")
	@Override
	public void run() {
		StrictMode.ThreadPolicy old = null;
		// On API levels above 10, the thread policy is widened to allow network I/O for this run;
		// the previous policy is kept so it can be restored at the end.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			old = StrictMode.getThreadPolicy();
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old)
					.permitNetwork().build());
		}
		String url = "http://poll." + GlobalVAR.COOKIE_DOMAIN
				+ MENUBAR_UPDATE_BTN_INFO;
		// Any failure yields an empty string, which ParseData's JSONObject constructor rejects, so
		// nothing is applied.
		String resultStr = getMsgGroup(url);

		MLog.d(TAG, "doInBackground:" + resultStr);

		ParseData(resultStr);

		// Runs after ParseData so the button reflects the statuses just parsed.
		DynamicMenuBarController.setMsgButton();

		NotifyHandler.getInstance().loopGetMessage();

		if (android.os.Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(old);
		}
	}

	/**
	 * Returns the response body, or an empty string on any exception. The connection manager is
	 * shut down in every case.
	 */
	public String getMsgGroup(String url) {
		String msgGroup = "";

		HttpParams httpParameters = new BasicHttpParams();

		// Redirects are not followed, and both the connect and read timeouts are 30 seconds.
		httpParameters.setBooleanParameter("http.protocol.handle-redirects",
				false);
		final int TIME_OUT = 30000;

		HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);

		String userAgent = GlobalVAR.userAgent;
		try {
			/** 添加cookie **/
			CookieManager cookieManager = CookieManager.getInstance();
			String cookieDomain = GlobalVAR.COOKIE_DOMAIN;
			String cookie = cookieManager.getCookie(cookieDomain);

			httppost.setHeader("User-Agent", userAgent);
			httppost.setHeader("Cookie", cookie);

			MLog.d(TAG, "User-Agent:" + userAgent);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			MLog.d("@", "@post gameid:" + Platform.getInstance().getAppId());
			nameValuePairs
					.add(new BasicNameValuePair("app_id", Platform.getInstance()
							.getAppId()));
			nameValuePairs.add(new BasicNameValuePair("user_id", Platform
					.getInstance().getUserId()));
			// dev_id and version are fixed values here, whereas GetMenuListTask takes them from
			// its caller.
			nameValuePairs.add(new BasicNameValuePair("dev_id", "16"));
			nameValuePairs.add(new BasicNameValuePair("version", "0"));
			nameValuePairs.add(new BasicNameValuePair("aff_code",
					GlobalVAR.affcode));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response2 = httpclient.execute(httppost);
			msgGroup = EntityUtils.toString(response2.getEntity());
			MLog.i(TAG, "@" + msgGroup);
			nameValuePairs.clear();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return msgGroup;
	}

	public void ParseData(String resultStr) {

		try {
			MLog.d(TAG, "ParseData:" + resultStr);

			JSONObject jobject = new JSONObject(resultStr);

			// Button updates need result 1 and a menu list already built by GetMenuListTask.
			// Otherwise this part is skipped, but freeze and broadcast handling still run.
			if (jobject != null && jobject.getInt("result") == 1
					&& DynamicMenuBarController.menuList != null) {
				if (jobject.getInt("updated") == 1) {
					DynamicMenuBarController.isMsgUpdate = true;
				}
				
				JSONArray objList = jobject.getJSONArray("button_list");

				for (int i = 0; i < objList.length(); i++) {
					JSONObject obj = objList.getJSONObject(i);
					String key = obj.getString("id");
					MenuResource res = DynamicMenuBarController.menuList
							.get(key);
					// Ids not present in the current menu list are ignored.
					if (res != null) {
						int btn_status = obj.getInt("btn_status");
						res.setBtnStatus(btn_status);
						// Status 2 carries a notice image. It is fetched only when its file name
						// differs from the one already stored on the button.
						if (btn_status == 2) {
							String url = obj.getString("notice_img");
							FileParse.getInstance();
							String imgname = FileParse.getFileName(url);

							if (!imgname.equals(res.getNoticeImgName())) {
								RalnevanResource R = RalnevanResource.getInstance();
								int index = R.getDrawableForId(imgname);
								// A nonzero drawable id loads the bundled bitmap; otherwise the
								// image is downloaded synchronously from the notice URL.
								if (index != 0) {
									res.setNoticeImage(R.getBitmap(imgname));
									res.setNoticeImgName(imgname);
								} else {
									HttpConfig config = new HttpConfig(url,
											HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.GET,
											HttpConfig.ResponseMethod.RP_STREAM);

									HttpUtils request_ = new HttpUtils();
									Bitmap bitmap = BitmapFactory
											.decodeStream(request_
													.startSyncForStream(config));
									res.setNoticeImage(bitmap);
									res.setNoticeImgName(imgname);
								}
							}
						}
					}
				}
			}


			if (jobject.has("freeze_info")) {
				JSONObject freeze_info = jobject.optJSONObject("freeze_info");

				// Any value other than "0" marks the user frozen, including a missing status, for
				// which optString gives "".
				GlobalVAR.userFreeze = freeze_info.optString("freeze_status")
						.equals("0") ? false : true;

				// isLaunched keeps the freeze screen from being started again on later polls.
				if (GlobalVAR.userFreeze && !UserFreezeActivity.isLaunched) {
					Intent intent = new Intent(ActivityStorage.getInstance()
							.getCurrent(), UserFreezeActivity.class);
					if (freeze_info.has("freeze_message")) {
						String freeze_message = freeze_info
								.optString("freeze_message");
						// An empty message is not added as an extra.
						if (!freeze_message.equals("")) {
							intent.putExtra("freeze_message", freeze_message);
						}
					}
					ActivityStorage.getInstance().getCurrent()
							.startActivity(intent);
					UserFreezeActivity.isLaunched = true;
				}
			}

			// Broadcasts are queued only when the switch is on and the current activity is not a
			// RalnevanActivity.
			if (jobject != null && AnnouncementQueue.isSwitchStatus() && !(ActivityStorage.getInstance().getCurrent() instanceof RalnevanActivity)) {

				JSONArray MessageArray = jobject
						.optJSONArray("broadcast_message");

				if (MessageArray == null) {
					// With no array, show() is never called, so nothing new is displayed.
					return;
				}

				for (int i = 0; i < MessageArray.length(); i++) {
					JSONObject contentObject = MessageArray.optJSONObject(i);

					// A missing href defaults to null, and AnnouncementQueue hides the link button
					// for a null href.
					String href = contentObject.optString("href", null);
					href = Uri.decode(href);
					JSONArray arry = contentObject.optJSONArray("content");
					int s = arry.length();

					StringBuilder composedStr = new StringBuilder();
					// Each segment is wrapped in its color as a tag pair, using '#FFFFFFFF' when
					// color is absent. For example, color '#FFFF0000' with text 'Hi' becomes
					// '<#FFFF0000>Hi</#FFFF0000>'.
					for (int k = 0; k < s; k++) {
						JSONObject obj = arry.optJSONObject(k);
						if (obj != null) {
							String color = obj.optString("color", "#FFFFFFFF");
							String text = obj.optString("text");

							// Text from the first literal backslash-u-e sequence onward is
							// dropped.
							if (text.contains("\\ue")) {
								int index = text.indexOf("\\ue");
								text = text.substring(0, index).toString();
							}

							composedStr.append("<" + color + ">");
							composedStr.append(text);

							composedStr.append("</" + color + ">");
						}
					}

					Announcement announcement = new Announcement();
					announcement.setContent(composedStr.toString());
					announcement.setHref(href);

					AnnouncementQueue.getInstance().offer(announcement);
				}

				// show() is called once after the whole batch. If a popup is already up, the queue
				// drains through scrollFinished instead.
				AnnouncementQueue.getInstance().show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
