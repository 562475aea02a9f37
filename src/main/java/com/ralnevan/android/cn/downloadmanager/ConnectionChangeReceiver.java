/*
 * Reacts to connectivity broadcasts by recording in DmService.bWifiConnected whether Wi-Fi is up,
 * then passes message code 1002 to DmActivity.sendDmServiceMsg.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevan.android.utils.MLog;

class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "ConnectionChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = connectMgr.getActiveNetworkInfo();
		NetworkInfo wifiNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// The active network is read only for logging and does not affect the flag.
		if (activeNetwork != null) {
			String name = activeNetwork.getTypeName();
			MLog.i(TAG, "Active Network Type : "
					+ name);
		}

		// Wi-Fi is tested first, so it wins when mobile data is also connected. With neither
		// connected, the flag is left as is and no message is sent.
		if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
			MLog.d(TAG, "on wifi connected receive");
			MLog.i(TAG, "WIFI On!");
			DmService.bWifiConnected = true;
			DmActivity.sendDmServiceMsg(1002, "", 2);
		} else if (mobileNetInfo != null && mobileNetInfo.isConnected()) {

			MLog.i(TAG, "WIFI Off!");
			DmService.bWifiConnected = false;
			DmActivity.sendDmServiceMsg(1002, "", 2);
		}
	}

}
