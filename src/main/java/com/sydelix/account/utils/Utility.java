/*
 * Static helpers for the account code: cleaning and validating strings, toasts and welcome
 * notifications, token storage on external storage, device and network identifiers, SMS sending,
 * and the Base64 and MD5 encodings used by signed requests. writeToken and readToken share one
 * file under GlobalVAR.TOKEN_PATH. Both are synchronized on the class, so a read cannot interleave
 * with a write. getToken goes through readToken each time, and request builders combine
 * toParamStr, buildBase64 and buildMD5.
 */
package com.sydelix.account.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.sydelix.account.model.Sso;
import com.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.Encrypt;
import com.ralnevan.android.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;

public final class Utility {
	private static final String TAG = "Utility";

	/*
	 * Convert null type character string into empty
	 */
	public static String toParamStr(String str) {
		// Besides replacing null with empty, it trims the value: "  abc " becomes "abc".
		String rtnStr = "";
		if (str != null) {
			rtnStr = str;
			rtnStr = rtnStr.trim();
		}
		return rtnStr;
	}

	/**
	 * True for null, "" or text made only of whitespace.
	 */
	public static boolean isEmpty(String str) {
		boolean rtnStatus = false;
		if (null == str || "".equals(str.trim()))
			rtnStatus = true;
		return rtnStatus;
	}

	public static void toast(Context context, String msg) {
		// Blank or null messages are dropped, so no empty toast appears.
		if (msg != null && !"".equals(msg.trim()))
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void toastOldUser(Activity activity) {
		// The layout is looked up by resource name. The toast is centred horizontally at the top,
		// 100 pixels down.
		View layout = RalnevanResource.getInstance()
				.getLayoutForView("mbga_toast");
		
		Toast toast = new Toast(activity);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 100);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	public static void toastWelcome(Activity activity, String nickName,
			boolean isModified) {
		SharedPreferences clientPrefs = activity.getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);
		// With no stored value the environment counts as SANDBOX. SANDBOX and RESERVED0 add the
		// modify-nickname hint, and PRODUCTION shows only the toast text. Any other value leaves
		// the payload without message or id.
		String env = clientPrefs.getString("XMP_ENV", "SANDBOX");
		RemoteNotificationPayload payload = new RemoteNotificationPayload();

		if (env.equals("SANDBOX") || env.equals("RESERVED0")) {
			payload.setMessage(nickName
					+ RalnevanResource.getInstance().getString(
							"mbga_WeakAccount_toast")
					+ RalnevanResource.getInstance().getString(
							"mbga_WeakAccount_modifyNick"));
			payload.setId("_id");
		} else if (env.equals("PRODUCTION")) {
			payload.setMessage(nickName
					+ RalnevanResource.getInstance().getString(
							"mbga_WeakAccount_toast"));
			payload.setId("_id");
		}
		// The payload is queued and its view scheduled only when GlobalVAR.nakedFlag is not "1".
		if (!GlobalVAR.nakedFlag.equals("1")) {
			NotifacationQueue.getInstance().offer(payload);
			NotifacationQueue.getInstance().scheduleView();

		}
	}

	/**
	 * Writes nothing unless both the token and the user id are non-blank and external storage is
	 * mounted. FileOutputStream without append replaces the whole file with sso.toString(). Any
	 * exception is printed and swallowed.
	 */
	public static synchronized void writeToken(Sso sso) {
		MLog.d(TAG, "wdp-- *****write Token");
		if (sso.getToken() == null || "".equals(sso.getToken().trim()))
			return;
		if (sso.getUserId() == null || "".equals(sso.getUserId().trim()))
			return;
		try {
			String pathDir = Environment.getExternalStorageDirectory()
					+ GlobalVAR.TOKEN_PATH;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File path = new File(pathDir);
				File f = new File(pathDir + "ralnevan.tn");
				// The directory is created before the file, because createNewFile cannot create a
				// file inside a missing directory.
				if (!path.exists()) {
					path.mkdirs();
				}
				if (!f.exists()) {
					f.createNewFile();
				}
				OutputStreamWriter osw = new OutputStreamWriter(
						new FileOutputStream(f));
				osw.write(sso.toString());
				osw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when the file is absent or reading throws. If storage is unmounted, it returns
	 * an empty Sso rather than null. Otherwise it returns a new Sso that is initialised only if
	 * the content is non-blank.
	 */
	public static synchronized Sso readToken() {
		Sso sso = null;
		String data;
		StringBuffer content = new StringBuffer();
		try {
			String pathDir = Environment.getExternalStorageDirectory()
					+ GlobalVAR.TOKEN_PATH;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File f = new File(pathDir + "ralnevan.tn");
				if (!f.exists()) {
					return sso;
				}
				InputStreamReader osw = new InputStreamReader(
						new FileInputStream(f));
				BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(f)));

				// Lines are appended without separators, so content spread over several lines
				// becomes one string.
				while ((data = br.readLine()) != null) {
					content.append(data);
				}
				osw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return sso;
		}
		sso = new Sso();
		if (content != null && !"".equals(content.toString().trim())) {
			sso.initialSso(content.toString().trim());
		}
		MLog.d(TAG, "wdp-- *****Read Token");
		return sso;
	}

	/**
	 * Gives "" when readToken finds no file, fails, or the Sso has no token.
	 */
	public static String getToken() {
		Sso sso = Utility.readToken();
		if (sso == null || sso.getToken() == null) {
			return "";
		}
		return sso.getToken();
	}

	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String telephonyId = tm.getDeviceId();
		// A null device id is turned into "" so callers never get null.
		if (telephonyId == null)
			telephonyId = "";
		return telephonyId;
	}

	public static String getIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String imsiId = tm.getSubscriberId();
		if (imsiId == null)
			imsiId = "";
		return imsiId;
	}

	public static String getSerialNo(Context context) {
		String serialnum = "";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			// Calls the hidden SystemProperties.get through reflection, with "unknown" as its
			// default. Any failure leaves serialnum as "".
			serialnum = (String) get.invoke(c, "ro.serialno", "unknown");
		} catch (Exception e) {
		}
		return serialnum;
	}

	public static String getAndroidId(Context context) {
		String androidId = "";
		try {
			// Any exception leaves androidId as "".
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		return androidId;
	}

	public static String getMac(Context context) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		String wifiId = wm.getConnectionInfo().getMacAddress();
		if (wifiId != null) {
			// Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; a null address
			// becomes "".
			wifiId = wifiId.replace(":", "");
		} else {
			wifiId = "";
		}
		return wifiId;
	}

	public static String getNetworkState(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			// Wi-Fi is checked before mobile, and CONNECTING counts as up. A phone on both
			// networks therefore reports "WIFI", and one with neither reports "Unknown".
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
				NetworkInfo.State wifi = conMan.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI).getState();
				if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
					return "WIFI";
				}
			}
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
				NetworkInfo.State mobile = conMan.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).getState();
				if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
					return "Mobile";
				}
			}
		}
		return "Unknown";
	}

	public static String getPlatformOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getPlatformOs() {
		return "Android";
	}

	public static int getDeviceId() {
		// A fixed value, the same on every device.
		return 16;
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}

	public static String getCarrier(Context context) {
		String carrier = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE))
				.getNetworkOperatorName();
		// An empty operator name, for example with no SIM, is reported as "unknown".
		if (carrier.length() == 0) {
			carrier = "unknown";
		}
		return carrier;
	}

	public static void sendSMS(final Context context, String phoneNumber,
			String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Both PendingIntents use request code 0 but different actions, so a receiver registered
		// for SMS_SENT or SMS_DELIVERED hears the send and delivery results.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
				new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
				new Intent(DELIVERED), 0);

		// Send the SMS message
		SmsManager sms = SmsManager.getDefault();
		try {
			// SmsManager throws IllegalArgumentException for an empty number or message; it is
			// swallowed, so the send silently does nothing.
			sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
		} catch (IllegalArgumentException e) {
		}
	}

	public static String getMessageContent(String imsi, String imei) {

		String paramsStr = "";
		paramsStr += "imsi=";
		paramsStr += Utility.toParamStr(imsi);
		paramsStr += "&imei=";
		paramsStr += Utility.toParamStr(imei);
		// Base64 padding '=' is replaced by ';'. Example: an encoding ending in "==" ends in ";;".
		paramsStr = Utility.buildBase64(paramsStr).replace('=', ';');
		return paramsStr;
	}

	public static boolean isUserName(String userName) {
		if (userName == null || "".equals(userName.trim()))
			return false;
		userName = userName.trim();
		// The trimmed name passes if it is all digits and exactly 11 characters long, or if it is
		// an e-mail address. Example: "12345678901" passes and "1234567890" fails.
		if ((RegExpValidator.IsNumber(userName) && userName.length() == 11)
				|| RegExpValidator.isEmail(userName)) {
			return true;
		} else {
			return false;
		}

	}

	public static boolean isNickName(String nickName) {
		if (nickName == null || "".equals(nickName.trim()))
			return false;
		return true;
	}

	public static boolean isPassword(String password) {
		if (password == null || "".equals(password.trim()))
			return false;
		// The length is checked on the untrimmed text, 6 to 20 inclusive. A six-character value
		// with a leading space, such as " abcde", passes.
		if (password.length() < 6 || password.length() > 20)
			return false;
		return true;
	}

	public static String buildMD5(String str) {
		Encrypt enc = Encrypt.getInstance();

		String originStr = enc.encryptMD5(str);
		// Keeps only the first 16 characters of the digest. A null digest or one shorter than 16
		// yields "".
		if (originStr == null || originStr.length() < 16)
			return "";
		originStr = originStr.substring(0, 16);
		
		return originStr;
	}

	public static String buildBase64(String str) {
		Encrypt enc = Encrypt.getInstance();
		// Returns whatever Encrypt produces, without changing it.
		String base64Str = enc.encryptBase64(str);

		return base64Str;
	}
}
