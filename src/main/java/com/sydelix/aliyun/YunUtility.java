/*
 * Gathers account credentials when an instance is built. It reads an app key and a return package
 * and class from a bundled XML resource. Then, through reflection on the TYID classes, it checks
 * the device account's login state and either requests a token or starts a login screen. Results
 * land in instance fields that getYunInfo packs into JSON and the getters return. Every step runs
 * in the constructor and every exception is logged rather than thrown, so any field it could not
 * fill stays null.
 */
package com.sydelix.aliyun;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ralnevan.android.cn.RalnevanResource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class YunUtility {
	private static final String TAG = "YunUtility";
	/**
	 * Filled from the yun tag by initAppKey or later by setAppKey; the constructor stops early
	 * while it is null.
	 */
	private String appKey = null;
	private String tyidId = null;
	/**
	 * kp through nickName are written only when the token bundle reports the OK code; otherwise
	 * they stay null and getYunInfo emits empty strings for them.
	 */
	private String kp = null;
	private String token = null;
	private String secret = null;
	private String aliyunId = null;
	private String nickName = null;
	/**
	 * packageName and className name the activity put in the pending intent; doLogin does nothing
	 * unless both were found.
	 */
	private String packageName = null;
	private String className = null;

	public YunUtility(Activity activity) {
		Log.i(TAG,"@@YUNYunUtility");
		initAppKey(activity);
		// Without a key no token can be requested, so the TYID lookup is skipped entirely.
		if (appKey == null) {
			Log.i(TAG,"@@YUNYunUtility appkey is null");
			return;
		}
		// The TYID classes are loaded by name, so this class compiles without them; if one is
		// absent, ClassNotFoundException is caught and logged by the catch below.
		try {
			// 进行反射调用
			
			Class TYIDConstants_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDConstants");

			getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDException");

			Class TYIDManager_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDManager");

			Class TYIDManagerFuture_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDManagerFuture");

			Class TYIDManagerCallback_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDManagerCallback");

			Method get = TYIDManager_clazz.getDeclaredMethod("get", Context.class);

			// get is static, so invoke ignores the receiver argument and the Context is the only
			// real parameter.
			Object tyid = (Object) get.invoke(TYIDManager_clazz, activity);
			
			Log.i(TAG,""+tyid);
			
			if (tyid != null) {
				//判断用户是否已登录	
				Method getLoginState = TYIDManager_clazz.getMethod("getLoginState");
				int status = (Integer)getLoginState.invoke(tyid,null);
				
				Field CODE_ACCOUNT_LOGOUT = TYIDConstants_clazz.getDeclaredField("CODE_ACCOUNT_LOGOUT"); 
				Field CODE_ACCOUNT_INITIAL = TYIDConstants_clazz.getDeclaredField("CODE_ACCOUNT_INITIAL"); 

				
				
				Log.i(TAG,"@@YUNstatus"+status);
				Log.i(TAG,"@@YUNCODE_ACCOUNT_INITIAL.getInt(TYIDConstants_clazz)"+ CODE_ACCOUNT_INITIAL.getInt(TYIDConstants_clazz));
				Log.i(TAG,"@@YUNCODE_ACCOUNT_LOGOUT.getInt(TYIDConstants_clazz)"+ CODE_ACCOUNT_LOGOUT.getInt(TYIDConstants_clazz));
				//判断status是否是CODE_ACCOUNT_LOGOUT或CODE_ACCOUNT_INITIAL,如果是则跳转登录
				if (status == CODE_ACCOUNT_LOGOUT.getInt(TYIDConstants_clazz) || status == CODE_ACCOUNT_INITIAL.getInt(TYIDConstants_clazz)) {
					Log.i(TAG,"@@YUNnot login");
					doLogin(activity);
				} else {
					// 拉取kp
					// get SERVICE_ALIYUN
					Field SERVICE_ALIYUN = TYIDConstants_clazz.getDeclaredField("SERVICE_ALIYUN"); 
					Method getToken = TYIDManager_clazz.getDeclaredMethod("getToken",String.class, String.class, TYIDManagerCallback_clazz, Handler.class);
					// Slots 2 and 3, the callback and the Handler, are left null; the result is
					// read from the returned future instead.
					Object[] paras = new Object[4];
					paras[0] = SERVICE_ALIYUN.get(TYIDConstants_clazz);
					paras[1] = appKey;
					Object bundleFuture = getToken.invoke(tyid, paras);

					Method getResult = TYIDManagerFuture_clazz.getDeclaredMethod("getResult");
					Bundle bundle = (Bundle) getResult.invoke(bundleFuture,null);
					// 读取返回的Bundle包含状态码和相关值
					if (bundle != null) {

						Field KEY_CODE = TYIDConstants_clazz.getDeclaredField("KEY_CODE");   
						Field CODE_OK = TYIDConstants_clazz.getDeclaredField("CODE_OK");   
						Field KEY_KP = TYIDConstants_clazz.getDeclaredField("KEY_KP");   
						Field KEY_OAUTH_TOKEN = TYIDConstants_clazz.getDeclaredField("KEY_OAUTH_TOKEN");   
						Field KEY_OAUTH_SECRET = TYIDConstants_clazz.getDeclaredField("KEY_OAUTH_SECRET");   
						Field KEY_ALIYUNID = TYIDConstants_clazz.getDeclaredField("KEY_ALIYUNID"); 
						Field KEY_NICKNAME = TYIDConstants_clazz.getDeclaredField("KEY_NICKNAME");
						// Bundle keys are taken from TYIDConstants fields rather than written as
						// literals, so they follow whatever values the library defines.
						int code = bundle.getInt((String) KEY_CODE.get(TYIDConstants_clazz));
						// code值表示返回结果，根据code值不同需要做不同处理
						if (code == 40112    // 需要登录
								) {
							doLogin(activity);
						} else if (code == CODE_OK.getInt(TYIDConstants_clazz)         // 成功
								) {
							kp = bundle.getString((String) KEY_KP.get(TYIDConstants_clazz));
							token = bundle.getString((String) KEY_OAUTH_TOKEN.get(TYIDConstants_clazz));
							secret = bundle.getString((String) KEY_OAUTH_SECRET.get(TYIDConstants_clazz));
							aliyunId = bundle.getString((String) KEY_ALIYUNID.get(TYIDConstants_clazz));
							nickName = bundle.getString((String) KEY_NICKNAME.get(TYIDConstants_clazz));
							// When present, kp, token and secret are logged only as ***, while the
							// id and nickname are logged as they are.
							Log.i(TAG,"@@YUNkp:" + (kp != null ? "***" : null));
							Log.i(TAG,"@@YUNtoken:" + (token != null ? "***" : null));
							Log.i(TAG,"@@YUNsecret:" + (secret != null ? "***" : null));
							Log.i(TAG,"@@YUNaliyunId:" + aliyunId);
							Log.i(TAG,"@@YUNnickName:" + nickName);
						}

					} else {
						Log.i(TAG,"@@YUNbundle is null");
					}
				}

			} else {
				Log.i(TAG,"@@YUNtyid is null");
			}

		} catch (Exception e) {
			Log.i(TAG,"@@YUN " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a login Intent carrying a MAIN intent aimed at packageName/className, starts it,
	 * finishes the activity and calls System.exit(0). If either name is missing it returns with no
	 * action, and the constructor ends with null credentials.
	 */
	private void doLogin(Activity activity) {
		Log.i(TAG,"@@YUNdo login");
		if (packageName != null && className != null) {
			Intent intent = new Intent("com.aliyun.xiaoyunmi.action.AYUN_LOGIN", Uri.parse("yunmi://login/"));
			Intent pending = new Intent();
			pending.setClassName(packageName, className);// 包名/启动类名
			pending.setAction("android.intent.action.MAIN");
			intent.putExtra("pending_intent", pending);// 告诉登录服务，好跳转回来
			activity.startActivity(intent);
			activity.finish();
			System.exit(0);
			ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			am.killBackgroundProcesses(activity.getPackageName());
		}
	}

	/**
	 * Steps through the ralnevan_alliance XML until the first yun start tag, copies its three
	 * attributes and stops. If no yun tag exists, all three fields stay null, and an attribute
	 * missing from the tag also comes back null.
	 */
	private void initAppKey(Context context) {
		Log.i(TAG,"@@YUNdo initAppKey");
		XmlResourceParser xrp = RalnevanResource.getInstance().getXmlForParser("ralnevan_alliance");
		try {
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlResourceParser.START_TAG) {
					if (xrp.getName().equals("yun")) {
						appKey = xrp.getAttributeValue(null, "appkey");
						packageName = xrp.getAttributeValue(null, "packagename");
						className = xrp.getAttributeValue(null, "classname");
						Log.i(TAG,"@@YUNappkey:" + appKey);
						Log.i(TAG,"@@YUNpackageName:" + packageName);
						Log.i(TAG,"@@YUNclassName:" + className);
						break;
					}
				}
				xrp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG,"@@YUNdo initAppKey"+e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG,"@@YUNdo initAppKey"+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a flat JSON object of six values, each passed through filterEmptyString; for example,
	 * a null secret becomes "" and a nickname of " x1 " becomes "x1". Returns "" if any put throws
	 * JSONException.
	 */
	public String getYunInfo() {
		JSONObject yunJson = null;
		try {
			yunJson = new JSONObject();

			yunJson.put("kp", filterEmptyString(kp));
			yunJson.put("token", filterEmptyString(token));
			yunJson.put("secret", filterEmptyString(secret));
			yunJson.put("aliyunid", filterEmptyString(aliyunId));
			yunJson.put("nickname", filterEmptyString(nickName));
			yunJson.put("appkey", filterEmptyString(appKey));

		} catch (JSONException e) {
			return "";
		}
		return yunJson.toString();
	}

	public String getKp() {
		return kp;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}

	public String getAliyunId() {
		return aliyunId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setAliyunId(String aliyunId) {
		this.aliyunId = aliyunId;
	}

	/**
	 * Maps null to the empty string and trims everything else, so whitespace-only input also ends
	 * up empty.
	 */
	public String filterEmptyString(String str) {
		if (str == null) {
			return "";
		} else {
			return str.trim();
		}
	}

}
