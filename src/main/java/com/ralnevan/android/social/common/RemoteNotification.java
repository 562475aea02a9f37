/*
 * Static entry point for push-notification features. Listener setup, payload extraction and
 * status-bar display go straight to C2DMBaseReceiver. The send call and the enabled get/set calls
 * each register their callback in CallbackRegistry and build a JSON request. That request carries
 * the id the registry returned, this namespace and a method number, and is passed as a string to
 * JNIProxy.sendSocialAPIRequest. These three request methods act only when GlobalVAR.REGION is CN
 * or TW.
 */
package com.ralnevan.android.social.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

public class RemoteNotification {

	private static final String TAG = "RemoteNotification";
	private static final String NAMESPACE = "Social.Common.RemoteNotification";

	/**
	 * Private constructor: the class offers only static methods and is never instantiated.
	 */
	private RemoteNotification() {
	}

	public static void setListener(RemoteNotificationListener listener) {
		C2DMBaseReceiver.setListener(listener);
	}

	public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
		return C2DMBaseReceiver.extractPayloadFromIntent(intent);
	}

	public static void displayStatusBarNotification(Context context, Intent intent) {
		C2DMBaseReceiver.displayStatusBarNotification(context, intent);
	}

	public static void send(String recipientId, final RemoteNotificationPayload payload, final OnSendComplete onComplete) {
		// Outside CN and TW the method returns without sending anything or calling onComplete.
		if(GlobalVAR.REGION == Ralnevan.Region.CN || GlobalVAR.REGION == Ralnevan.Region.TW) {
			// The callback is registered first so its id can go into the request. If building or
			// sending the request throws, the error is only logged and onComplete is not called
			// from here.
			int requestId = CallbackRegistry.getInstance().push(onComplete);
			try {
				JSONObject request = new JSONObject();
				request.put("request_id", Integer.toString(requestId));
				request.put("namespace", NAMESPACE);
				// The method is sent as the enum ordinal, so its wire value depends on the
				// constant's position in JNIProxy.SocialAPIs.
				request.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SEND.ordinal());
				request.put("recipientId", recipientId);
				// A null payload raises a NullPointerException here, which the broad catch below
				// turns into a log entry.
				request.put("payload", payload.toJsonObject());
				MLog.v(TAG, "sending social api request:" + request.toString());
				JNIProxy.sendSocialAPIRequest(request.toString());
			} catch (Exception ex) {
				Log.e(TAG, "json serialize error:", ex);
			}
		}
	}

	public static void getRemoteNotificationsEnabled(final OnGetRemoteNotificationsEnabledComplete onComplete) {
		if(GlobalVAR.REGION == Ralnevan.Region.CN || GlobalVAR.REGION == Ralnevan.Region.TW) {
			int requestId = CallbackRegistry.getInstance().push(onComplete);
			try {
				JSONObject request = new JSONObject();
				request.put("request_id", Integer.toString(requestId));
				request.put("namespace", NAMESPACE);
				// Same request shape as send, with no arguments beyond the id, namespace and
				// method number.
				request.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED.ordinal());
				MLog.v(TAG, "sending social api request:" + request.toString());
				JNIProxy.sendSocialAPIRequest(request.toString());
			} catch (Exception ex) {
				Log.e(TAG, "json serialize error:", ex);
			}
		}
	}

	public static void setRemoteNotificationsEnabled(boolean notificationsEnabled, final OnSetRemoteNotificationsEnabledComplete onComplete) {
		if(GlobalVAR.REGION == Ralnevan.Region.CN || GlobalVAR.REGION == Ralnevan.Region.TW) {
			int requestId = CallbackRegistry.getInstance().push(onComplete);
			try {
				JSONObject request = new JSONObject();
				request.put("request_id", Integer.toString(requestId));
				request.put("namespace", NAMESPACE);
				request.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED.ordinal());
				// The flag goes in as a JSON boolean under the key enabled.
				request.put("enabled", notificationsEnabled);
				MLog.v(TAG, "sending social api request:" + request.toString());
				JNIProxy.sendSocialAPIRequest(request.toString());
			} catch (Exception ex) {
				Log.e(TAG, "json serialize error:", ex);
			}
		}
	}

	// ------------------------------------------------------------------------
	// interface

	public interface RemoteNotificationListener {
		public void handleReceive(Context context, Intent intent);
	}
	
	public interface OnSendComplete {
		public void onSuccess(RemoteNotificationResponse response);
		public void onError(com.ralnevan.android.Error error);
	}
	
	public interface OnGetRemoteNotificationsEnabledComplete {
		public void onSuccess(boolean enabled);
		public void onError(com.ralnevan.android.Error error);
	}
	
	public interface OnSetRemoteNotificationsEnabledComplete {
		public void onSuccess();
		public void onError(com.ralnevan.android.Error error);
	}

	public interface OnUpdateRemoteNotificationTokenComplete {
		public void onSuccess();
		public void onError(com.ralnevan.android.Error error);
	}
	
}
