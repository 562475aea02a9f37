package com.ralnevan.android.bank;

import android.util.Log;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.SocialAPIs;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * Static entry point for inventory lookups, sent through the same native request channel as Debit.
 */
public final class Inventory {
	
	private static final String TAG = "Inventory";
	private static final String NAMESPACE = "Bank.Inventory";

	public interface OnGetItemComplete {
		/**
		 * OnSuccessDelegate.
		 * @param itemData ItemData
		 */
		void onSuccess(ItemData itemData);
		/**
		 * OnErrorDelegate.
		 * @param error Error
		 */
		void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Get item object through item id.
	 *
	 * @param 
	 * itemId   item id to retrieve item object
	 * @param 
	 * listener OnCompleteListener that handles the response
	 */
	public static void getItem(String itemId, OnGetItemComplete listener) {
		// Registered first; if building the JSON fails, the error is only logged and the listener
		// never hears back.
		int nativeRequestID = CallbackRegistry.getInstance().push(listener);
		
		try {
			JSONObject jObj = new JSONObject();
				
			jObj.put("request_id", Integer.toString(nativeRequestID));
			jObj.put("namespace", NAMESPACE);
			// The enum ordinal is the wire value, so the order of SocialAPIs must match the native
			// side.
			jObj.put("method", SocialAPIs.BANK_INVENTORY_GET_ITEM.ordinal());
			jObj.put("item_id", itemId);
			
			MLog.v(TAG, "sending social api request:" + jObj.toString());
		
	        JNIProxy.sendSocialAPIRequest(jObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:" + e.getMessage());
		}
	}
}
