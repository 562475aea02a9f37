package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.android.iab.Consts.ResponseCode;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the Market billing service (in-app billing v2). The platform creates one with new and
 * setContext to check support and request purchases; the system starts one (the manifest's
 * RalnevanBillingService) for the Market broadcasts that BillingReceiver forwards and for
 * PurchaseController's CONFIRM_NOTIFICATION. The binding and the requests are shared by both.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	/**
	 * Null until onServiceConnected, and again after a disconnect or a RemoteException. Every
	 * request checks it before calling.
	 */
	private static IMarketBillingService mService;
	// Requests waiting for the binding to the Market.
	private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	// Requests sent to the Market, by request id, until their response code arrives.
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * The start id tells stopSelf which start commands are done. Requests the platform makes
	 * directly use -1.
	 */
	abstract class BillingRequest {
		private final int mStartId;
		protected long mRequestId;

		public BillingRequest(int startId) {
			mStartId = startId;
		}

		public int getStartId() {
			return mStartId;
		}

		/**
		 * Runs the request now if the Market is bound, else queues it and binds. False when the
		 * Market cannot be bound.
		 */
		public boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}
			// Queued only when the bind has started. onServiceConnected drains the queue.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		public boolean runIfConnected() {
			if (mService != null) {
				try {
					mRequestId = run();
					MLog.d(TAG, "request id: " + mRequestId);
					// Requests without a request id (-1) are not kept, because no RESPONSE_CODE
					// broadcast can be matched to them.
					if (mRequestId >= 0) {
						mSentRequests.put(mRequestId, this);
					}
					return true;
				} catch (RemoteException e) {
					// After a RemoteException this returns false, so runRequest binds again and
					// queues the request.
					onRemoteException(e);
				}
			}
			return false;
		}

		protected void onRemoteException(RemoteException e) {
			MLog.w(TAG, "remote billing service crashed", e);
			// Cleared so that the next request binds again instead of calling the dead binder.
			mService = null;
		}

		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(ResponseCode responseCode) {
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		protected void logResponseCode(String method, Bundle response) {
			// Unknown codes are logged as RESULT_ERROR.
			ResponseCode responseCode = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
			MLog.d(TAG, method + " received " + responseCode);
		}
	}

	/**
	 * The answer goes to the observer's onBillingSupported; the request gets no request id.
	 */
	class CheckBillingSupported extends BillingRequest {
		public CheckBillingSupported() {
			// A start id of -1 means runPendingRequests never calls stopSelf because of this
			// request.
			super(-1);
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			Bundle response = mService.sendBillingRequest(request);
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			MLog.i(TAG, "CheckBillingSupported response code: " + ResponseCode.valueOf(responseCode));
			// Only RESULT_OK, the Market's code 0, counts as supported.
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK.ordinal());
			// The answer is already handled here, so the request is not tracked in mSentRequests.
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/**
	 * Opens the Market's buy page. Its result comes later as a RESPONSE_CODE broadcast, and a
	 * completed order as IN_APP_NOTIFY.
	 */
	class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			super(-1);
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			// No PendingIntent means the Market gave no buy page. The invalid id keeps the request
			// out of mSentRequests.
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				MLog.e(TAG, "Error with requestPurchase");
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			// The blank Intent is the fill-in intent for startIntentSender, so it adds nothing to
			// the Market's intent.
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			// This id is matched against the later RESPONSE_CODE broadcast in checkResponseCode.
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * Tells the Market that the orders of these notifications are handled, so it stops sending
	 * them again.
	 */
	class ConfirmNotifications extends BillingRequest {
		final String[] mNotifyIds;

		public ConfirmNotifications(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			logResponseCode("confirmNotifications", response);
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * Asks for the signed order data of notifications; it comes as a PURCHASE_STATE_CHANGED
	 * broadcast carrying the nonce sent here.
	 */
	class GetPurchaseInformation extends BillingRequest {
		long mNonce;
		final String[] mNotifyIds;

		public GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			// Security keeps the nonce until the signed PURCHASE_STATE_CHANGED answer that carries
			// it arrives.
			mNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			// A rerun after binding again generates a fresh nonce, so the unsent one is dropped.
			Security.removeNonce(mNonce);
		}
	}

	/**
	 * The request type of PurchaseObserver.onRestoreTransactionsResponse; nothing in the SDK sends
	 * a restore request.
	 */
	class RestoreTransactions {
	}

	/**
	 * The system needs a public no-arg constructor to create the manifest's service.
	 */
	public BillingService() {
		super();
	}

	public void setContext(Context context) {
		// Gives an instance made with new a base context, so bindService and getPackageName work
		// without the system starting it.
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing binds to this service. It is used only through startService.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The default onStartCommand calls onStart, so every startService intent arrives here with
		// its start id.
		handleCommand(intent, startId);
	}

	private void handleCommand(Intent intent, int startId) {
		String action = intent.getAction();
		MLog.i(TAG, "handleCommand() action: " + action);
		if (Consts.ACTION_CONFIRM_NOTIFICATION.equals(action)) {
			String[] notifyIds = intent.getStringArrayExtra(Consts.NOTIFICATION_ID);
			new ConfirmNotifications(startId, notifyIds).runRequest();
		} else if (Consts.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
			String notifyId = intent.getStringExtra(Consts.NOTIFICATION_ID);
			// IN_APP_NOTIFY carries a single id, but the Market request takes an array.
			new GetPurchaseInformation(startId, new String[] { notifyId }).runRequest();
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			String signedData = intent.getStringExtra(Consts.INAPP_SIGNED_DATA);
			String signature = intent.getStringExtra(Consts.INAPP_SIGNATURE);
			purchaseStateChanged(startId, signedData, signature);
		} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			// A missing response code counts as RESULT_ERROR, and a missing request id (-1)
			// matches no sent request.
			int responseCodeIndex = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
			checkResponseCode(requestId, ResponseCode.valueOf(responseCodeIndex));
		}
	}

	private boolean bindToMarketBillingService() {
		try {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
			// Pinned to the Market package, so no other app can answer the bind.
			intent.setPackage(Consts.MARKET_PACKAGE_NAME);
			// True only means the bind has started. The binder arrives later in
			// onServiceConnected.
			if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
				return true;
			}
			MLog.e(TAG, "Could not bind to service.");
		} catch (SecurityException e) {
			MLog.e(TAG, "Security exception: " + e);
		}
		return false;
	}

	/**
	 * False when the request could not be started; otherwise the answer comes through
	 * ResponseHandler to the observer's onBillingSupported.
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	/**
	 * The signed order data of a PURCHASE_STATE_CHANGED; RalnevanBillingService overrides it to
	 * hand the data to PurchaseController.
	 */
	protected void purchaseStateChanged(int startId, String signedData, String signature) {
	}

	/**
	 * Hands the response code to the request it answers and forgets the request.
	 */
	protected void checkResponseCode(long requestId, ResponseCode responseCode) {
		// The map is static and shared by every instance. The entry is removed below even when no
		// request matched.
		BillingRequest request = mSentRequests.get(requestId);
		if (request != null) {
			MLog.d(TAG, request.getClass().getSimpleName() + ": " + responseCode);
			request.responseCodeReceived(responseCode);
		}
		mSentRequests.remove(requestId);
	}

	protected BillingRequest getSentRequest(long requestId) {
		return mSentRequests.get(requestId);
	}

	/**
	 * Runs the queued requests once bound; stops the service when the started ones are done.
	 */
	private void runPendingRequests() {
		int maxStartId = -1;
		BillingRequest request;
		// Peek before remove, so a request that fails stays queued for the next binding.
		while ((request = mPendingRequests.peek()) != null) {
			if (request.runIfConnected()) {
				mPendingRequests.remove();
				if (maxStartId < request.getStartId()) {
					maxStartId = request.getStartId();
				}
			} else {
				// The remaining requests run on the next onServiceConnected.
				bindToMarketBillingService();
				return;
			}
		}
		// Example: queued requests with start ids 3 and 5 give stopSelf(5). The service keeps
		// running if a start with a later id has arrived since. Requests with -1 alone stop
		// nothing.
		if (maxStartId >= 0) {
			MLog.i(TAG, "stopping service, startId: " + maxStartId);
			stopSelf(maxStartId);
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		MLog.d(TAG, "Billing service connected");
		// asInterface gives null for a null binder.
		mService = IMarketBillingService.Stub.asInterface(service);
		// A binding without the billing interface would only bind again and again.
		if (mService == null) {
			MLog.e(TAG, "Billing service has no billing interface.");
			return;
		}
		runPendingRequests();
	}

	public void onServiceDisconnected(ComponentName name) {
		MLog.w(TAG, "Billing service disconnected");
		// The next request binds again through runRequest.
		mService = null;
	}

	public void unbind() {
		try {
			// Unbinding a connection that is not bound throws IllegalArgumentException, which is
			// ignored.
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// This might happen if the service was disconnected
		}
	}
}
