package com.ralnevan.android.iab;

/**
 * Names and codes of the Market in-app billing (v2) protocol, plus the service actions this SDK
 * uses between BillingReceiver, PurchaseController and BillingService.
 */
public class Consts {
	// The response codes of the Market billing service.
	public enum ResponseCode {
		/**
		 * The ordinals are the Market's integer codes, so the order must never change. RESULT_OK
		 * is 0.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		// An unknown code counts as RESULT_ERROR.
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			// With seven values only 0 to 6 are valid, so 7 and -1 both give RESULT_ERROR.
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	// The states of an order in the signed purchase data.
	public enum PurchaseState {
		/**
		 * The ordinals are the integers found in the signed purchase data, so the order must stay
		 * as it is.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		// An unknown state counts as CANCELED.
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			// Only 0 to 2 are valid, so a state of 3 reads as CANCELED.
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	/**
	 * Sent as API_VERSION in every request bundle.
	 */
	public static final int BILLING_API_VERSION = 1;
	/**
	 * Bound together with MARKET_PACKAGE_NAME, so only the Market's service matches.
	 */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE_NAME = "com.android.vending";

	// Actions of this SDK's service (started by BillingReceiver and PurchaseController).
	public static final String ACTION_CONFIRM_NOTIFICATION = "com.ralnevan.android.iab.CONFIRM_NOTIFICATION";
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.ralnevan.android.iab.GET_PURCHASE_INFORMATION";

	// Broadcasts of the Market, received by BillingReceiver.
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// Intent extras.
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	// Keys of the request bundle sent to the Market.
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";

	// Keys of the response bundle.
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * Default when a response has no REQUEST_ID. Requests with this id are never kept in
	 * mSentRequests.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
