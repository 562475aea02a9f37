package com.bralenix.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 工具类：设备信息、网络状态、日志和SHA-1摘要
 */
public class Tools {

	private Context mContext = null;

	public Tools(Context context) {
		this.mContext = context;
	}

	//手机IMSI，取不到时为null
	public String getImsi() {
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing phone-state permission is logged and gives null.
			return tm.getSubscriberId();
		} catch (SecurityException e) {
			MLogE("GCSDK", "getImsi: " + e.getMessage());
			return null;
		}
	}

	//手机IMEI，取不到时为null
	public String getImei() {
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (SecurityException e) {
			MLogE("GCSDK", "getImei: " + e.getMessage());
			return null;
		}
	}

	//WIFI是否打开
	public static boolean isWifiEnAbled(Context context) {
		// The WifiManager is taken from the application context. A null manager counts as Wi-Fi
		// off.
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return null != wm && wm.isWifiEnabled();
	}

	//是否有可用的网络连接
	public static boolean isNetWorkEnAbled(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == cm) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only a connected network counts; no active network gives false.
		return null != info && info.isConnected();
	}

	public static int getSDKVersionNumber() {
		return Build.VERSION.SDK_INT;
	}

	public static void MLogV(String tag, String msg) {
		// String.valueOf lets a null message log as "null", because Log would throw on null.
		Log.v(tag, String.valueOf(msg));
	}

	public static void MLogE(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	//SHA-1摘要，小写十六进制
	public static String getSHA(String data) throws NoSuchAlgorithmException {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		// getBytes uses the platform default charset, which is UTF-8 on Android. A null data
		// throws NullPointerException.
		sha.update(data.getBytes());
		byte[] b = sha.digest();
		StringBuilder builder = new StringBuilder();
		for (int n = 0; n < b.length; n++) {
			// Single-digit bytes get a leading zero, e.g. 0x0a gives "0a", so 20 bytes always make
			// 40 characters.
			String s = Integer.toHexString(b[n] & 0xFF);
			if (s.length() == 1) {
				builder.append("0");
			}
			builder.append(s);
		}
		return builder.toString();
	}
}
