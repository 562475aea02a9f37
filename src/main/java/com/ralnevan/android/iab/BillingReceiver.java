package com.ralnevan.android.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.utils.MLog;

/**
 * Receives the Market's billing broadcasts and hands them to RalnevanBillingService: a
 * notification becomes a GET_PURCHASE_INFORMATION request, signed data and response codes go on
 * with their own action. Declared in the manifest for the three Market actions.
 */
public class BillingReceiver extends BroadcastReceiver {
	private static final String TAG = "BillingReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		MLog.i(TAG, "Received action: " + action);
		Intent service;
		if (Consts.ACTION_NOTIFY.equals(action)) {
			// IN_APP_NOTIFY carries only a notification id. The signed order data must be fetched
			// with GET_PURCHASE_INFORMATION.
			service = new Intent(Consts.ACTION_GET_PURCHASE_INFORMATION);
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)
				|| Consts.ACTION_RESPONSE_CODE.equals(action)) {
			service = new Intent(action);
		} else {
			MLog.w(TAG, "unexpected action: " + action);
			return;
		}
		service.setClass(context, RalnevanBillingService.class);
		// All extras are copied, so the notification id, signed data, signature or request id
		// reach the service under the Market's own keys.
		service.putExtras(intent);
		context.startService(service);
	}
}
