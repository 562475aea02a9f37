/*
 * Holds a metaps settings object and uses it to send one action through the metaps SDK.
 * sendMetapsAction reads userID, appID and appSecret from the stored object and sends only when
 * all three are present.
 */
package com.sydelix.advertise.metaps;

import android.app.Activity;
import android.content.Context;

import com.ralnevan.android.utils.MLog;

import net.metaps.sdk.Factory;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanMetapsUtility {
	private static RalnevanMetapsUtility mMetapsUtility = null;

	/**
	 * Static, so a later setAppObject replaces the settings for every caller.
	 */
	private static JSONObject mMetapsObject = null;

	private RalnevanMetapsUtility() {

	}

	public static RalnevanMetapsUtility getInstance() {
		if (mMetapsUtility == null) {
			mMetapsUtility = new RalnevanMetapsUtility();
		}
		return mMetapsUtility;
	}

	public void setAppObject(JSONObject lineObject) {
		mMetapsObject = lineObject;
	}

	public JSONObject getAppObject() {
		return mMetapsObject;
	}

	public void sendMetapsAction(Context ctx) {
		if (ctx != null && mMetapsObject != null) {
			MLog.w("RalnevanAdvertise", "metaps object is set");
			
			String userID = null;
			String appID = null;
			String appSecret = null;
			
			// A JSON error on one key leaves it and any later keys null, which then blocks the
			// send below.
			try {
				
				if (mMetapsObject.has("userID")) {
					userID = mMetapsObject.getString("userID");
				}
				
				if (mMetapsObject.has("appID")) {
					appID = mMetapsObject.getString("appID");
				}
				
				if (mMetapsObject.has("appSecret")) {
					appSecret = mMetapsObject.getString("appSecret");
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				MLog.w("RalnevanAdvertise", "Something wrong with ralnevan advertise");
			}
			
			// Missing any one of the three values skips the send without logging.
			if (userID != null && appID != null && appSecret != null) {

				try {
					// The context must be an Activity; a ClassCastException here is caught and
					// logged like any SDK error.
					Factory.sendAction((Activity) ctx, userID, appID, appSecret, 0);
					MLog.w("RalnevanMetapsUtility", "metap is set!");
				} catch (Exception e) {
					MLog.i("RalnevanMetapsUtility", "@@metaps " + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

}
