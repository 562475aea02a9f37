/*
 * Branches on the stored region: TW does nothing, while CN rebroadcasts the intent extras
 * explicitly to C2DMBaseReceiver and then reads pn_id from the NOTIFICATION_MESSAGE JSON to report
 * receipt.
 */
package com.sydelix.androidpn.client;

import com.ralnevan.android.utils.MLog;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards incoming push notification intents to C2DMBaseReceiver and
 * reports their receipt in the CN region.
 */
public class NotificationReceiver{
	
	public static final String TAG = "NotificationReceiver";
	
	public static void onReceive(Context context, Intent intent) {
		MLog.i(TAG, "onReceive");
		PreferencesUtils preferencesUtils = new PreferencesUtils(context);
		Ralnevan.Region region = Ralnevan.Region.fromString(preferencesUtils
				.getCommonString("XMPP_REGION"));
		if (region == Ralnevan.Region.TW) {

		} else if (region == Ralnevan.Region.CN) {
			Intent intent2 = new Intent(context, C2DMBaseReceiver.class);
			// The original extras are copied whole, so the receiver sees the same keys.
			intent2.putExtras(intent.getExtras());
			context.sendBroadcast(intent2);

			String intentExtrasOfReceivedMessage = intent2
					.getExtras().getString("NOTIFICATION_MESSAGE");
			if (intentExtrasOfReceivedMessage == null) {
				return;
			}
			JSONObject json;
			try {
				// A missing NOTIFICATION_MESSAGE returns above, so no receipt is reported for it.
				json = new JSONObject(intentExtrasOfReceivedMessage);
				// optString falls back to an empty string, so id is never null here; the empty and
				// non-digit checks below decide whether a report is sent.
				final String id = json.optString("pn_id", "");
				if (id != null && !TextUtils.isEmpty(id)&& TextUtils.isDigitsOnly(id)) {
					// The report does network I/O, so it runs on its own thread rather than the
					// calling one.
					new Thread(){
						public void run() {
							NotificationCountRecord.requestNotificationReceived(id);
						};
					}.start();					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
