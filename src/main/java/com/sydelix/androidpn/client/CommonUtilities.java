/*
 * Registers the device with GCM: it picks a sender id from the server mode, then asks for
 * registration only when C2DMBaseReceiver holds no registration id yet.
 */
package com.sydelix.androidpn.client;

import com.ralnevan.android.utils.MLog;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Ralnevan;

public final class CommonUtilities {
	
	static final String TAG = "GCM-CommonUtilities";

    // Google project id
    static String SENDER_ID = null;

    public static void initializeGCMRegister(Context context, Ralnevan.ServerMode serverMode) {
    	try {
    		// A failed device check is only printed, so registration is still attempted.
    		GCMRegistrar.checkDevice(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	if (serverMode == Ralnevan.ServerMode.SANDBOX){
			SENDER_ID = "YOUR_SANDBOX_SENDER_ID";
		}else if (serverMode == Ralnevan.ServerMode.PRODUCTION){
			SENDER_ID = "YOUR_PRODUCTION_SENDER_ID";
		}else {
			SENDER_ID = "";
		}
    	String regId = C2DMBaseReceiver.getRegistrationId();
    	MLog.i(TAG, regId);
    	// An empty or null id starts registration; an existing id means no new request is sent.
    	if (TextUtils.isEmpty(regId)){
    		GCMRegistrar.register(context, SENDER_ID);
    	}
    }

}
