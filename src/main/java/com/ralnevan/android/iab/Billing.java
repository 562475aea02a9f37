/*
 * Runs the app side of an in-app purchase. A singleton stores the product, type, price and
 * callback, asks the app's server for an order id, and then hands the order to
 * Platform.purchaseItem for the billing flow. purchaseItem checks the shared flags and starts
 * PurchaseOrderTask, which signs and POSTs the order off the UI thread. The task then routes the
 * reply to onSuccess, onPurchaseError or onNetworkError on the UI thread. isSending covers the
 * server round trip and isPurchasing the billing step after it, and RalnevanBillingService and
 * RalnevanPurchaseObserver also write these public flags.
 */
package com.ralnevan.android.iab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing {
	/**
	 * Created lazily by getInstance; because there is one instance, each purchaseItem call
	 * overwrites the order fields left by the previous one.
	 */
	private static Billing billing = null;

	public String TAG = "Billing";
	
	/**
	 * Set true in onSuccess and cleared by either error callback, by a non-OK response in
	 * RalnevanBillingService.checkResponseCode, or by onBillingSupported; while true, purchaseItem
	 * refuses new purchases with the busy toast.
	 */
	public boolean isPurchasing = false;
	/**
	 * True while the order request is in flight; set in purchaseItem and cleared by onSuccess,
	 * onPurchaseError or onNetworkError.
	 */
	public boolean isSending = false;
	public boolean isPruchaseSuccess = false;
	/**
	 * Read by purchaseItem, which then drops the request without any message; reset in
	 * RalnevanPurchaseObserver.onBillingSupported.
	 */
	public boolean isOrphaned = false;

	/**
	 * Order details kept between purchaseItem and the callbacks, so onSuccess can forward them and
	 * the retry buttons can resend type and unitPrice.
	 */
	private String unitPrice;
	private String productId;
	private String type;
	/**
	 * Taken from the server's order_id in onSuccess and passed on to Platform.purchaseItem.
	 */
	private String orderId;

	/**
	 * Supplied by the caller and never invoked here; onSuccess forwards it to
	 * Platform.purchaseItem.
	 */
	public Service.OnDialogComplete onComplete;
	
	private Billing() {
	}

	/**
	 * Synchronized so that two threads calling this first at the same moment cannot create two
	 * instances.
	 */
	public static synchronized Billing getInstance() {
		if (billing == null) {
			billing = new Billing();
		}
		return billing;
	}

	/**
	 * Synchronized on the singleton, so two concurrent callers cannot both pass the isSending
	 * check before one of them sets it. The checks run in order (orphaned, sending, purchasing),
	 * and the first one that matches ends the call.
	 */
	public synchronized void purchaseItem(final String productId,
			final String type, final String unitPrice,
			final Service.OnDialogComplete onComplete) {
		
		// Runs before the isOrphaned test, so that test reads the flag as it stands after this
		// check.
		PurchaseController.getInstance().checkOrphanedReceipt();
		
		if (isOrphaned){
			return;
		}
		
		// An order already on its way takes precedence: when both flags are true, the user sees
		// the order message rather than the busy message.
		if (isSending) {
			Context ctx = ActivityStorage.getInstance().getCurrent()
					.getApplicationContext();
			Toast.makeText(
					ctx,
					RalnevanResource.getInstance().getString(
							"mbga_Billing_order"), Toast.LENGTH_SHORT).show();
			return;
		} else if (isPurchasing) {
			Context ctx = ActivityStorage.getInstance().getCurrent()
					.getApplicationContext();
			Toast.makeText(
					ctx,
					RalnevanResource.getInstance().getString(
							"mbga_Billing_busy"), Toast.LENGTH_SHORT).show();
			return;
		}

		// Set before the task starts, so a repeated tap while the order is in flight lands in the
		// branch above.
		isSending = true;

		// getInstance() returns this same object, so these writes fill this instance's fields.
		Billing.getInstance().productId = productId;
		Billing.getInstance().type = type;
		Billing.getInstance().unitPrice = unitPrice;
		Billing.getInstance().onComplete = onComplete;
		
		// Only type and unitPrice go to the task; productId and onComplete wait in fields until
		// onSuccess needs them.
		PurchaseOrderTask task = new PurchaseOrderTask();
		task.execute(type, unitPrice);

	}
	
	/**
	 * Sends the order request. The progress dialog is shown on the UI thread, the HTTP call runs
	 * in the background, and the reply string, or null on any failure, comes back to onPostExecute
	 * on the UI thread.
	 */
	private class PurchaseOrderTask extends AsyncTask<String, Integer, String>{
		@Override
		protected void onPreExecute() {
			RalnevanActivity.showProgressDialog(RalnevanResource.getInstance()
					.getString("mbga_Billing_order"));
		}
		@Override
		protected String doInBackground(String... params) {
			// Expects params[0] to be the type and params[1] the unit price, matching every
			// execute call in this class.
			JSONObject postBody = new JSONObject();
			try {
				String user_id = Platform.getInstance().getUserId();
				String app_id = Platform.getInstance().getAppId();
				String mac_address = Platform.getInstance().getDeviceId();
				String type = params[0];
				String unit_price = params[1];
				postBody.put("user_id", user_id);
				postBody.put("app_id", app_id);
				postBody.put("mac_address", mac_address);
				postBody.put("type", type);
				postBody.put("unit_price", unit_price);
				postBody.put("sp_aff", GlobalVAR.affcode);
				StringBuilder str = new StringBuilder();
				LoginController loginCtrl = LoginController.getInstance();
				
				// The signature is the SHA-1 hex of the consumer secret followed by key:value
				// pairs in alphabetical key order. For example, app_id 7, mac_address d, type t,
				// unit_price 1 and user_id u give
				// secret:app_id:7:mac_address:d:type:t:unit_price:1:user_id:u. sp_aff is sent but
				// not signed.
				str.append(loginCtrl.getCredentials().getConsumerSecret()).append(":app_id:")
						.append(app_id).append(":mac_address:")
						.append(mac_address).append(":type:").append(type)
						.append(":unit_price:").append(unit_price)
						.append(":user_id:").append(user_id);
				String base = str.toString();
				String sign = Crypt.sha1Hex(base);
				postBody.put("sign", sign);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SDKException e) {
				e.printStackTrace();
			} 
			String requestBody = postBody.toString();
			MLog.d(TAG, "Http request body is " + requestBody);
			HttpResponse httpResponse = null;
			try {
				httpResponse = doSendRequest(requestBody);
				// A null response means doSendRequest could not read the server URL; onPostExecute
				// turns null into onNetworkError.
				if (httpResponse == null) {
					return null;
				}
			} catch (ClientProtocolException e) {
				MLog.e(TAG, "doSendRequest error", e);
				return null;
			} catch (IOException e) {
				MLog.e(TAG, "doSendRequest error", e);
				return null;
			}

			StatusLine status = httpResponse.getStatusLine();
			int statusCode = status.getStatusCode();
			// Any status other than 200 is logged with all response headers and reported as a
			// network error, without reading the body.
			if (statusCode != 200) {
				StringBuffer sb = new StringBuffer();
				for (Header header : httpResponse.getAllHeaders()) {
					sb.append(header.getName() + ":" + header.getValue() + "\n");
				}
				MLog.e(TAG, "sendPurchseRequest network error:\n" + status
						+ "\n" + sb);
				return null;
			} else {
				MLog.d(TAG, "sendPurchseRequest networking is ok.");
				HttpEntity entity = httpResponse.getEntity();
				String responseString = null;
				try {
					// UTF-8 is used only when the entity declares no charset of its own.
					responseString = EntityUtils.toString(entity, HTTP.UTF_8);
					MLog.d(TAG, "Http response is " + responseString);
				} catch (Exception e) {
					MLog.e(TAG, "internal error", e);
					return null;
				}
				return responseString;
			}
		}
		/**
		 * Builds a new client on each call, with HTTP on port 80, HTTPS on port 443, and both
		 * timeouts at 30 seconds. The POST carries only the path; host, port and scheme come from
		 * the SSL web URL. Returns null if that URL cannot be read, while transport errors
		 * propagate to doInBackground.
		 */
		private HttpResponse doSendRequest(String postBody)
				throws ClientProtocolException, IOException {

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			final org.apache.http.conn.ssl.SSLSocketFactory sslSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory
					.getSocketFactory();
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			Uri.Builder ub = new Uri.Builder();
			ub.path("/_api_user_validate_iab");
			String apiUrl = ub.build().toString();

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			DefaultHttpClient mHttpClient = new DefaultHttpClient(ccm, params);
			mHttpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);
			mHttpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30 * 1000);
			final HttpPost httpPost = new HttpPost(apiUrl);
			httpPost.setHeader("Content-Type", "application/json");

			String iabApiUrl;
			try {
				iabApiUrl = ServerConfig.getInstance().getSslWebUrl();
			} catch (SDKException e) {
				MLog.e(TAG, "SDK is not initialize yet", e);
				return null;
			}

			MLog.d(TAG, "IAB API URL is " + iabApiUrl);
			Uri iabApiUri = Uri.parse(iabApiUrl);

			// Uri.getPort() gives -1 when the URL has no port, and HttpHost then uses the scheme's
			// default, for example 443 for https.
			HttpHost targetHost = new HttpHost(iabApiUri.getHost(),
					iabApiUri.getPort(), iabApiUri.getScheme());

			StringEntity requestEntity = new StringEntity(postBody, HTTP.UTF_8);
			requestEntity.setContentEncoding(new BasicHeader("Content-Type",
					"application/json"));
			httpPost.setEntity(requestEntity);
			MLog.d(TAG, "HTTP Post is " + httpPost);
			HttpResponse httpResponse = mHttpClient.execute(targetHost,
					httpPost);
			return httpResponse;
		}
		@Override
		protected void onPostExecute(String rsp) {
			if (rsp == null) {
				Billing.getInstance().onNetworkError();
				return;
			}
			JSONObject rspJO = null;
			try {
				// A body that is not valid JSON is treated like a network failure, so the user
				// gets the same retry dialog.
				rspJO = new JSONObject(rsp);
			} catch (JSONException e) {
				MLog.e(TAG, "Http response is not right json:" + rsp);
				Billing.getInstance().onNetworkError();
				return;
			}
			// A reply without a status defaults to 500 and falls to the default branch. Only
			// status 0 reaches onSuccess; for example, {"status":103} logs an invalid signature
			// and calls onPurchaseError with the message field.
			int errcode = rspJO.optInt("status", 500);
			String errMsg = rspJO.optString("message");

			switch (errcode) {
			case 0:
				MLog.i(TAG, "This purchase data was processed successfully.");
				Billing.getInstance().onSuccess(rsp);
				break;

			case 100:
				MLog.e(TAG, "This purchase request was failed.");
				Billing.getInstance().onPurchaseError(errMsg);
				break;

			case 103:
				MLog.e(TAG, "This purchase signature was invalid.");
				Billing.getInstance().onPurchaseError(errMsg);
				break;

			case 200:
				MLog.w(TAG, "This purchase data was already processed.");
				Billing.getInstance().onPurchaseError(errMsg);
				break;

			default:
				MLog.e(TAG, "Unknown purchase api response:"
						+ rspJO.toString());
				Billing.getInstance().onPurchaseError(errMsg);
				break;
			}
		}
	}


	/**
	 * Clears isSending and sets isPurchasing before the handoff, so purchaseItem reports busy
	 * until the billing side answers. order_id is read with getString, so a reply without it
	 * throws before isPurchasing is set, and nothing is forwarded.
	 */
	public void onSuccess(String rsp) {
		isSending = false;
		RalnevanActivity.hideProgressDialog();

		try {
			JSONObject jo = new JSONObject(rsp);
			orderId = jo.getString("order_id");
			isPurchasing = true;
			isPruchaseSuccess = false;
			Platform.getInstance().purchaseItem(orderId, productId, type,
					unitPrice, onComplete);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called for every nonzero server status. It clears all three progress flags; the dialog shows
	 * a fixed resource string, not the message argument.
	 */
	public void onPurchaseError(String message) {
		isSending = false;
		isPurchasing = false;
		isPruchaseSuccess = false;

		RalnevanActivity.hideProgressDialog();
		try {
			AlertDialog d = RalnevanActivity.getDialogBuilder()
					.setTitle(
							RalnevanResource.getInstance().getString(
									"mbga_Billing_errorTitle"))
					.setMessage(
							RalnevanResource.getInstance().getString(
									"mbga_CNPlatform_showDialogCannotPurchaseItem"))
					.setPositiveButton(
							RalnevanResource.getInstance().getString(
									"mbga_SdkChkAndAuthTask_Dialog_retry"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// Retry runs the order again with the stored type and
									// unitPrice; productId and onComplete stay in their fields for
									// onSuccess.
									PurchaseOrderTask task = new PurchaseOrderTask();
									task.execute(type, unitPrice);
								}
							})
					.setNegativeButton(
							RalnevanResource.getInstance().getString(
									"mbga_CNPlatform_Dialog_cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			// show() throws BadTokenException when the window token is no longer valid, for
			// example after the activity has gone; the dialog is then simply not shown.
			d.show();
		} catch (WindowManager.BadTokenException e) {
		}

	}

	/**
	 * Gives the same reset and the same dialog as onPurchaseError, and runs when no usable reply
	 * arrived: a null response, a non-200 status, an unreadable body or invalid JSON.
	 */
	public void onNetworkError() {
		isSending = false;
		isPurchasing = false;
		isPruchaseSuccess = false;

		RalnevanActivity.hideProgressDialog();
		try {
			AlertDialog d = RalnevanActivity.getDialogBuilder()
					.setTitle(
							RalnevanResource.getInstance().getString(
									"mbga_Billing_errorTitle"))
					.setMessage(
							RalnevanResource.getInstance().getString(
									"mbga_CNPlatform_showDialogCannotPurchaseItem"))
					.setPositiveButton(
							RalnevanResource.getInstance().getString(
									"mbga_SdkChkAndAuthTask_Dialog_retry"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									PurchaseOrderTask task = new PurchaseOrderTask();
									task.execute(type, unitPrice);
								}
							})
					.setNegativeButton(
							RalnevanResource.getInstance().getString(
									"mbga_CNPlatform_Dialog_cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			d.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}
}
