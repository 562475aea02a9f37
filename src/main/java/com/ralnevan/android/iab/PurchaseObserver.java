package com.ralnevan.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.os.Handler;

import com.ralnevan.android.iab.BillingService.RequestPurchase;
import com.ralnevan.android.iab.BillingService.RestoreTransactions;
import com.ralnevan.android.iab.Consts.PurchaseState;
import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.utils.MLog;

/**
 * Receives the billing answers through ResponseHandler. The activity starts the Market's buy
 * page; the billing-support answer is posted on the handler's thread.
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";
	private final Activity mActivity;
	/**
	 * onBillingSupported runs on this handler's thread, so a handler made on the UI thread
	 * delivers it there.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
			ResponseCode responseCode);

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// The blank fill-in intent and zero flags leave the Market's buy intent unchanged. The
			// Activity context is needed to start it.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (SendIntentException e) {
			MLog.e(TAG, "error starting activity", e);
		}
	}

	void postBillingSupported(final boolean supported) {
		// Posted rather than called, so the answer arrives after the caller returns, even when the
		// check ran at once.
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}
}
