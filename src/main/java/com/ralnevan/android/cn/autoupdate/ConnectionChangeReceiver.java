package com.ralnevan.android.cn.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevan.android.utils.MLog;

/**
 * Tells its listener when Wi-Fi is connected. Registered in code for connectivity changes.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "ConnectionChangeReceiver";

	private IWifiConnected mIWifiConnected;

	public interface IWifiConnected {
		void wifiConnected();
	}

	public static void registerNetWorkChangeReceiver(Context context, ConnectionChangeReceiver receiver) {
		// This only registers the receiver; the caller must unregister it with the same context.
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void setIWifiConnected(IWifiConnected iWifiConnected) {
		mIWifiConnected = iWifiConnected;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null on devices without Wi-Fi.
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Fires on every connectivity broadcast while Wi-Fi is up, not just when Wi-Fi connects,
		// so the listener can be called more than once.
		if (wifi != null && wifi.isConnected()) {
			MLog.i(TAG, "WIFI On!");
			if (mIWifiConnected != null) {
				mIWifiConnected.wifiConnected();
			}
		}
	}
}
