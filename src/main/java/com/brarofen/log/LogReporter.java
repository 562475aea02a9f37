package com.brarofen.log;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * The pay SDK's analytics reporter. Each event is reported at once, with the device's UDID, as
 * one log line under the tag "LogReporter" (the SDK names no analytics server).
 */
public class LogReporter {
	private static final String TAG = "LogReporter";
	private static String sUdid;

	public static void setUDID(String udid) {
		sUdid = udid;
	}

	public static void onEventRealTime(Context context, String event, HashMap<String, String> data) {
		// Before setUDID the udid logs as "null". Nothing is queued or sent anywhere else.
		Log.i(TAG, event + " udid=" + sUdid + " " + data);
	}
}
