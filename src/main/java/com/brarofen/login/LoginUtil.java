/*
 * Runs account login, session check, logout and image download against the pay service over HTTP.
 * login posts the email and an MD5 of the password into a new cookie store, copies the wdj_auth
 * cookie value into the result, then asks for a token with the same store. authLogin and logout
 * instead build a store holding one wdj_auth cookie from a saved value. Each returns the server's
 * JSON; returnCode is added only when its "error" field is 0. urlBitMap is a separate blocking
 * fetch that RegisterActivity uses for captcha images.
 */
package com.brarofen.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brarofen.util.HttpUtil;
import com.brarofen.util.MD5;
import com.brarofen.util.SLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

/**用户登录的逻辑相关*/
public class LoginUtil {
	/**
	 * Result codes for the returnCode key; in this class only LOGIN_SUCCESS and LOGIN_OUT_SUCCESS
	 * are ever set, so the rest are for callers.
	 */
	public static final int LOGIN_SUCCESS = 1;
	public static final int LOGIN_ERROR_COOKIE = 2;
	public static final int LOGIN_ERROR_USERNOTFOUD = 3;
	public static final int LOGIN_ERROR_PASSWORD = 4;
	public static final int LOGIN_ERROR_CAPTCHA = 5;
	public static final int LOGIN_ERROR_NEEDCAPTCHA = 6;
	public static final int LOGIN_ERROR_NEEDUSER = 7;
	public static final int LOGIN_ERROR_NEEDPASSWORD = 8;
	public static final int LOGIN_ERROR_INTERNET = 9;//网络链接错误
	public static final int LOGIN_ERROR_SERVER = 10;//向服务器发送信息上的错误
	public static final int LOGIN_ERROR_UTIL = 11;//本地相关错误
	public static final int LOGIN_OUT_SUCCESS = 12;
	public static final int LOGIN_USER_CANCEL = 13;//用户自己点了取消

	/**
	 * Key, not value: the name under which a result code is put into the returned JSON.
	 */
	public static final String returnCode = "returnCode";

	private static final String loginUrl = "https://account.payservice.example/v1/payservice/login.json";
	private static final String logoutUrl = "https://account.payservice.example/v1/payservice/logout.json";
	private static final String onlineUrl = "https://account.payservice.example/v1/payservice/online.json";
	private static final String tokenUrl = "https://pay.payservice.example/api/uid/token";
	private static final String checkTokenUrl = "https://pay.payservice.example/api/uid/check";
	
	/**
	 * 不带验证码登录
	 */
	public static JSONObject login(String username, String password) throws Exception {
		// Same as the three-argument login with a null captcha.
		return login(username, password, null);
	}
	
	/**
	 * 不做任何操作，直接返回 true。
	 */
	static boolean loginOut(JSONObject info) {
		return true;
	}

	/**
	 * 更新令牌信息
	 * @param json
	 * @param cookieStore
	 */
	public static void addToken(JSONObject json, CookieStore cookieStore){
		try{
			// The cookie store sends the session cookies from the preceding login or online
			// request; the whole response body is taken as the token.
			String token = HttpUtil.post(tokenUrl, null, cookieStore);
			SLog.w("LoginToken", "length:" + token.length());
			// A body containing a space counts as an error text: it is stored with an ErrorToken
			// prefix and cut to 256 chars, so a 300-char body keeps its first 256. Any exception
			// is only logged, leaving json without a "token" key.
			if(token.contains(" ")){
				json.put("token", "ErrorToken:"+token.substring(0,Math.min(256, token.length())));
			}else{
				json.put("token", token);
			}
		}catch(Exception e){
			SLog.e("LoginUtil", e);
		}
	}

	/**
	 * 实现帐户登录验证: 发送 email 和经过 MD5 的 password, captcha 目前未使用.
	 * 登录成功时结果中会加入 wdj_auth 和 token.
	 */
	public static JSONObject login(String username, String password, String captcha) throws Exception {
		Map<String, String> taskParams = new HashMap<String, String>();
		taskParams.put("email", username);
		taskParams.put("password", MD5.get(password));
		// A fresh store gathers the cookies set by the login response and is then reused for the
		// token request.
		CookieStore cookieStore = new BasicCookieStore();
		String res = HttpUtil.post(loginUrl, taskParams, cookieStore);
		Log.i("LoginResult", res);
		JSONObject loginInfo = new JSONObject(res);
		// getInt throws if "error" is missing, so the caller gets an exception. A non-zero error
		// returns the server JSON unchanged, with no returnCode and no token.
		if (loginInfo.getInt("error")==0) {
			loginInfo.put(LoginUtil.returnCode,LoginUtil.LOGIN_SUCCESS);
			Log.i("cookies:", "size:" + cookieStore.getCookies().size());
			// A successful login that yields no cookies throws instead of returning, since the
			// token request needs them.
			if(cookieStore.getCookies().size()==0){
				throw new Exception("Your device is not support cookie!");
			}
			for (Cookie cookie : cookieStore.getCookies()) {
				Log.i("cookies:", cookie.getName());
				// If several cookies are named wdj_auth, the last one in the store wins.
				if (cookie.getName().equals("wdj_auth")){
					loginInfo.put("wdj_auth", cookie.getValue());
				}
			}
			//	登陆成功，加入 token 更新
			addToken(loginInfo, cookieStore);
		}
		Log.i("loginInfo", "error:" + loginInfo.optInt("error"));
		return loginInfo;
	}
	
	
	/**
	 * 登出。
	 */
	static JSONObject logout(String wdj_auth) throws Exception {
		// The session is rebuilt from the saved cookie value, with domain and path set so the
		// client sends it to the logout host.
		CookieStore cookieStore = new BasicCookieStore();
		BasicClientCookie cookie = new BasicClientCookie("wdj_auth", wdj_auth);
		cookie.setDomain(".payservice.example");
		cookie.setPath("/");
		cookieStore.addCookie(cookie);
		String res = HttpUtil.post(logoutUrl, null, cookieStore);
		JSONObject json = new JSONObject(res);
		// returnCode is added only on error 0; otherwise the server's JSON goes back as is.
		if (json.getInt("error")==0) {
			json.put(LoginUtil.returnCode,LoginUtil.LOGIN_OUT_SUCCESS);
		}
		return json;
	}
	
	/**
	 * 用已有的 wdj_auth 检查在线状态，成功时更新 token。
	 */
	public static JSONObject authLogin(String wdj_auth) throws Exception {
		// A null value would give a nameless session, so it is refused before any request.
		if(wdj_auth==null){
			throw new Exception("wdj_auth is null");
		}
		CookieStore cookieStore = new BasicCookieStore();
		BasicClientCookie cookie = new BasicClientCookie("wdj_auth", wdj_auth);
		cookie.setDomain(".payservice.example");
		cookie.setPath("/");
		cookieStore.addCookie(cookie);
		String res = HttpUtil.post(onlineUrl, null, cookieStore);
		JSONObject json = new JSONObject(res);
		if (json.getInt("error")==0) {
			SLog.i("authLogin","OK:"+json);
			// The token is fetched before returnCode is set, and a token failure does not undo the
			// success code.
			addToken(json, cookieStore);
			json.put(LoginUtil.returnCode,LoginUtil.LOGIN_SUCCESS);
		}
		// The given wdj_auth is put back in every result, success or not, so the caller keeps it.
		json.put("wdj_auth", wdj_auth);
		return json;
	}
	
	/**
	 * Blocking network call that Android refuses on the main thread, so it is run from a worker
	 * thread; returns whatever BitmapFactory decodes from the stream.
	 */
	public static Bitmap urlBitMap(String URL) throws IOException {
		URL myFileUrl = new URL(URL);
		HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		conn.setDoInput(true);
		conn.connect();
		InputStream is = conn.getInputStream();
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		is.close();
		return bitmap;
	}
}
