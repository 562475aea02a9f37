package com.renlelio.SecureCredential.agent.d;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Stand-in for the closed security SDK's device information (only the members SDKService calls):
 * manufacturer, model and the Android id of this device.
 */
public class SysInfo {
	private Context mContext;

	public SysInfo(Context context) {
		mContext = context;
	}

	public String getDeviceInfo() {
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return Build.MANUFACTURER + "|" + Build.MODEL + "|" + androidId;
	}
}
