/*
 * Receives billing callbacks for an activity. Only onBillingSupported changes state: it resets all
 * four Billing flags and reports the support result to Platform. The purchase-state,
 * purchase-response and restore callbacks only log, because purchase data and failure handling go
 * through RalnevanBillingService.
 */
package com.ralnevan.android.iab;

import android.app.Activity;
import android.os.Handler;

import com.ralnevan.android.Platform;
import com.ralnevan.android.iab.BillingService.RequestPurchase;
import com.ralnevan.android.iab.BillingService.RestoreTransactions;
import com.ralnevan.android.iab.Consts.PurchaseState;
import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.utils.MLog;

public class RalnevanPurchaseObserver extends PurchaseObserver {
	private static final String TAG = "RalnevanPurchaseObserver";

	/**
	 * The activity and handler are passed unchanged to PurchaseObserver.
	 */
	public RalnevanPurchaseObserver(Activity activity, Handler handler) {
		super(activity, handler);
	}
	@Override
	public void onBillingSupported(boolean supported) {
		MLog.i(TAG, "onBillingSupported:"
				+ (supported ? "true" : "false"));
		//just reset my internal singleton status
		Billing.getInstance().isPurchasing = false;
		Billing.getInstance().isSending = false;
		Billing.getInstance().isPruchaseSuccess = false;
		Billing.getInstance().isOrphaned = false;
		// The flags are cleared before Platform is told, so a purchaseItem call made in response
		// to this notice passes the busy and orphaned checks.
		Platform.getInstance().onBillingSupported(supported);
	}

	/**
	 * Only logs; purchase data is handled through RalnevanBillingService.purchaseStateChanged.
	 */
	@Override
	public void onPurchaseStateChange(PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload) {
		
        MLog.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
                + purchaseState);
	}

	/**
	 * Only logs; on failure, isPurchasing is cleared in RalnevanBillingService.checkResponseCode,
	 * not here.
	 */
	@Override
	public void onRequestPurchaseResponse(RequestPurchase request,
			ResponseCode responseCode) {
		// Each outcome is logged with the product id; a user cancel differs from other failures
		// only in log level and text.
		MLog.i(TAG, request.mProductId + ": " + responseCode);
		if (responseCode == ResponseCode.RESULT_OK) {
			MLog.i(TAG, "purchase was successfully sent to server:"
					+ request.mProductId);
		} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
			MLog.i(TAG, "user canceled purchase:" + request.mProductId);
		} else {
			MLog.e(TAG, "purchase failed:" + request.mProductId);
		}

	}

	@Override
	public void onRestoreTransactionsResponse(RestoreTransactions request,
			ResponseCode responseCode) {
		// Both outcomes log at warn level, and no Billing flag changes here.
		if (responseCode == ResponseCode.RESULT_OK) {
			MLog.w(TAG, "completed RestoreTransactions request");
		} else {
			MLog.w(TAG, "RestoreTransactions error: " + responseCode);
		}
	}
}
