/*
 * Reads one JSON configuration string and hands each ad network's settings to its utility: a
 * Facebook app ID, an OptiMad tracking ID and a metaps object. The parsed values are passed on
 * right away, and the Facebook ID is also kept in its singleton so doResume can resend the install
 * event and doClear can drop it.
 */
package com.sydelix.advertise;

import android.content.Context;

import com.sydelix.advertise.facebook.RalnevanFacebookUtility;
import com.sydelix.advertise.metaps.RalnevanMetapsUtility;
import com.sydelix.advertise.optimad.OptiMadTrackingCode;
import com.sydelix.advertise.optimad.OptiMadTrackingCodeListener;
import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanAdvertise {
	private static RalnevanAdvertise mAdvertiseBase = null;

	private RalnevanAdvertise() {

	}

	/**
	 * Lazily creates the single shared instance on first call.
	 */
	public static RalnevanAdvertise getInstance() {
		if (mAdvertiseBase == null) {
			mAdvertiseBase = new RalnevanAdvertise();
		}
		return mAdvertiseBase;
	}

	public void execute(Context ctx, String adString) {
		// Empty strings and the literal text "null" in any letter case are ignored, as are a null
		// context or string.
		if (ctx != null && adString != null && !adString.equals("") && !adString.equalsIgnoreCase("null")) {
			String facebookID = null;
			String optiMadID = null;
			JSONObject metapsObject = null;

			// Keys are read in order facebook, madhouse, metaps; a JSON error keeps any earlier
			// values, e.g. a non-object "metaps" still lets the Facebook and OptiMad IDs through.
			try {
				JSONObject jsonObject = new JSONObject(adString);
				if (jsonObject.has("facebook")) {
					facebookID = jsonObject.getString("facebook");
				}

				if (jsonObject.has("madhouse")) {
					optiMadID = jsonObject.getString("madhouse");
				}

				if (jsonObject.has("metaps")) {
					metapsObject = jsonObject.getJSONObject("metaps");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				MLog.w("RalnevanAdvertise", "Something wrong with ralnevan advertise string = " + adString);
			}

			// Each helper checks its own argument, so a config like {"facebook":"123"} runs only
			// the Facebook step.
			doFacebook(ctx, facebookID);

			doOptiMad(ctx, optiMadID);
			
			doMetaps(ctx, metapsObject);
		}
	}
	
	public void doClear(){
		// Only the Facebook app ID is cleared, which makes later doResume calls do nothing.
		RalnevanFacebookUtility.getInstance().clear();
	}

	private void doOptiMad(Context ctx, String optiMadID) {
		if (ctx != null && optiMadID != null && !optiMadID.equals("")) {
			OptiMadTrackingCode omtc = OptiMadTrackingCode.getInstance();
			// A new listener is attached each time tracking starts; it only logs the status code.
			RalnevanOptiMadListener optiMadListener = new RalnevanOptiMadListener();
			omtc.setTrackingListener(optiMadListener);
			omtc.startTracking(ctx, optiMadID);
		}
	}

	class RalnevanOptiMadListener implements OptiMadTrackingCodeListener {

		@Override
		public void onTrackingStatus(int status_code) {
			MLog.w("RalnevanAdvertise", "opti is set! status code is " + status_code);
		}

	}

	private void doFacebook(Context ctx, String facebookID) {
		if (ctx != null && facebookID != null && !facebookID.equals("")) {
			RalnevanFacebookUtility.getInstance().setAppId(facebookID);
			RalnevanFacebookUtility.getInstance().publishInstallAsync(ctx);
		}
	}

	private void doMetaps(Context ctx, JSONObject metapsObject) {
		if (ctx != null && metapsObject != null) {
			RalnevanMetapsUtility.getInstance().setAppObject(metapsObject);
			RalnevanMetapsUtility.getInstance().sendMetapsAction(ctx);
		}
	}
	
	//每次resume时候调用fb的打点
	public void doResume(Context ctx) {
		// Reuses the app ID stored by an earlier execute; without one this does nothing.
		RalnevanFacebookUtility.getInstance().publishInstallAsync(ctx);
	}
}
