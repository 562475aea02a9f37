package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.android.iab.BillingService.RequestPurchase;
import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.utils.MLog;

/**
 * Hands BillingService's answers to the registered PurchaseObserver (the platform's). With no
 * observer registered the answers are dropped.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";

	/**
	 * One observer at a time. register replaces any previous one.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Only the current observer can unregister, so an older observer's late unregister leaves
		// a newer one in place.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	/**
	 * Posted, not called: the platform that starts the check learns the answer once its
	 * initialization has returned, even when the Market is already bound.
	 */
	static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	/**
	 * Starts the Market's buy page from the observer's activity.
	 */
	static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver == null) {
			MLog.d(TAG, "UI is not running");
			return;
		}
		sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	/**
	 * Only RequestPurchase results reach the observer. The other requests' response codes are only
	 * logged.
	 */
	static void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}
}
