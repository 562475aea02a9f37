/*
 * Static helpers for common social UI actions. openFriendPicker, showBankUi and launchPortalApp
 * register their callback with CallbackRegistry and send a JSON request to
 * JNIProxy.sendSocialAPIRequest, with no region check. openUserProfile launches the dashboard
 * directly. The balance helpers build a region-specific button locally from ServerConfig's region
 * and the current activity held in ActivityStorage.
 */
package com.ralnevan.android.social.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

public final class Service {

	private static final String TAG = "Service";
	private static final String NAMESPACE = "Social.Common.Service";

	public interface OnDialogComplete {
		public void onDismiss();
	}

	public static void openUserProfile(String userId, OnDialogComplete onComplete) {
		// The current activity is passed for both of the first two arguments. onComplete must not
		// be null, since it is called without a check.
		LaunchDashBoardItem.launchDashboardWithUserPage(Ralnevan.getCurrentActivity(), Ralnevan.getCurrentActivity(), userId);
		// The profile opens without a dialog of its own, so the request is done once it is launched.
		onComplete.onDismiss();
	}

	public interface OnFriendPickerComplete {
		public void onPicked(ArrayList<String> friends);
		public void onInviteSent(ArrayList<String> friends);
		public void onDismiss();
	}

	public static void openFriendPicker(int maxFriendsToSelect, OnFriendPickerComplete onComplete) {
		CallbackRegistry callbackRegistry = CallbackRegistry.getInstance();
		// The callback is registered before the request is built so its id can be sent. On a
		// serialization or send error the failure is only logged and the callback is not invoked
		// here.
		int requestId = callbackRegistry.push(onComplete);
		try {
			JSONObject request = new JSONObject();
			request.put("request_id", Integer.toString(requestId));
			request.put("namespace", NAMESPACE);
			request.put("method", JNIProxy.SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER.ordinal());
			// The limit is sent as given, with no check on zero or negative values.
			request.put("max_friends", maxFriendsToSelect);
			MLog.v(TAG, "sending social api request:" + request.toString());
			JNIProxy.sendSocialAPIRequest(request.toString());
		} catch (Exception ex) {
			MLog.e(TAG, "json serialize error:", ex);
		}
	}

	public static void showBankUi(OnDialogComplete onComplete) {
		CallbackRegistry callbackRegistry = CallbackRegistry.getInstance();
		int requestId = callbackRegistry.push(onComplete);
		try {
			JSONObject request = new JSONObject();
			request.put("request_id", Integer.toString(requestId));
			request.put("namespace", NAMESPACE);
			request.put("method", JNIProxy.SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal());
			MLog.v(TAG, "sending social api request:" + request.toString());
			JNIProxy.sendSocialAPIRequest(request.toString());
		} catch (Exception ex) {
			MLog.e(TAG, "json serialize error:", ex);
		}
	}	

	public static BalanceButton getBalanceButton(Rect frame) {
		// A null frame becomes an empty Rect, all sides zero, before initialize is called.
		if(frame == null){
			frame = new Rect();
		}
		Ralnevan.Region region=null;
		try{
			// If the region cannot be read, the error is logged and null is returned, so callers
			// must handle a null button.
			region = ServerConfig.getInstance().getRegion();			
		}catch(SDKException e){
			MLog.e(TAG, "getBalanceButton error:", e);
			return null;
		}
		BalanceButton btn =null;
		Context ctx = ActivityStorage.getInstance().getCurrent(); 
		// JP gets a JPBalanceButton; TW and CN share the CNBalanceButton.
		switch (region) {
		case JP:
			btn=new JPBalanceButton(ctx);
			break;
		case TW: 
			btn=new CNBalanceButton(ctx);
			break;
		case CN:
			btn=new CNBalanceButton(ctx);
			break;
		default:
			break;
		}
		btn.initialize(frame);
		return btn;
	}
	
	//返回余额按钮的图片
	public static Bitmap getBalanceImage(Rect frame) {
		if (frame == null) {
			frame = new Rect();
		}
		Ralnevan.Region region = null;
		try {
			region = ServerConfig.getInstance().getRegion();
		} catch (SDKException e) {
			MLog.e(TAG, "getBalanceButton error:", e);
			return null;
		}
		BalanceButton btn = null;
		Context ctx = ActivityStorage.getInstance().getCurrent(); 
		// Builds the same region-dependent button as getBalanceButton and returns only its image
		// after initialize, so the button object itself is discarded.
		switch (region) {
		case JP:
			btn = new JPBalanceButton(ctx);
			break;
		case TW: 
			btn = new CNBalanceButton(ctx);
			break;
		case CN:
			btn = new CNBalanceButton(ctx);
			break;
		default:
			break;
		}
		btn.initialize(frame);
		return btn.getImage();
	}	
	
	//启动门户App的接口
	public static void launchPortalApp(OnDialogComplete onComplete) {
		CallbackRegistry callbackRegistry = CallbackRegistry.getInstance();
		int requestId = callbackRegistry.push(onComplete);
		try {
			JSONObject request = new JSONObject();
			request.put("request_id", Integer.toString(requestId));
			request.put("namespace", NAMESPACE);
			// Same request pattern as showBankUi; only the method number differs.
			request.put("method", JNIProxy.SocialAPIs.COMMON_SERVICE_LAUNCH_PORTAL_APP.ordinal());
			MLog.v(TAG, "sending social api request:" + request.toString());
			JNIProxy.sendSocialAPIRequest(request.toString());
		} catch (Exception ex) {
			MLog.e(TAG, "json serialize error:", ex);
		}
	}

}
