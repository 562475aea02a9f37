/*
 * Ties billing-service events back into this SDK. A non-OK response to a request this service sent
 * clears Billing.isPurchasing so a new purchase can start, and purchase state changes go to
 * PurchaseController as signed data plus signature.
 */
package com.ralnevan.android.iab;

import android.content.Intent;

import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.utils.MLog;

public class RalnevanBillingService extends BillingService {
	private static final String TAG = "RalnevanBillingService";

	@Override
	protected void checkResponseCode(long requestId, ResponseCode responseCode) {
		// Looked up before super runs; only a request found here lets a non-OK code clear
		// isPurchasing, and RESULT_OK leaves it as it is.
		BillingRequest request = getSentRequest(requestId);
		super.checkResponseCode(requestId, responseCode);
		if (request != null){
			if(responseCode != ResponseCode.RESULT_OK){
				String statusMessage = "failed:"+ responseCode.toString();
				if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				}
			}
			if(responseCode  != ResponseCode.RESULT_OK) {
				Billing.getInstance().isPurchasing = false;
			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		MLog.i(TAG, "Received start id " + startId + ": " + intent);
		// A null intent cannot be handled, so the service stops itself.
		if (intent == null) {
			MLog.w(TAG, "Stopping self service as null intent was received.");
			stopSelf();
			return;
		}
		super.onStart(intent, startId);
	}

	@Override
	protected void purchaseStateChanged(int startId, String signedData, String signature) {
		PurchaseController purchaseController = PurchaseController.getInstance();
        purchaseController.purchaseStateChanged(signedData, signature);
    }
}
