/*
 * Runs in-app purchases through the in-app billing v3 service and reports each purchase to the
 * app's server before consuming it. A singleton holds the bound billing service, the flag saying
 * whether billing is supported, and the listener for the purchase in progress. purchaseItem does
 * not reach the buy screen until a connection callback from bindBillingService has set that flag.
 * purchaseItem first looks for owned, unconsumed items and resends the first one instead of
 * buying; otherwise it opens the buy screen, and handleActivityResult turns the returned data into
 * a Receipt. Both paths hand the Receipt to PurchaseTask, which posts a signed JSON body, consumes
 * the item on a success status and produces a result code that onPurchaseFinished maps to one
 * OnPurchaseComplete callback.
 */
package com.ralnevan.android.iab.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IABV3Helper implements ServiceConnection {
    private static final String TAG = "IABV3Helper";
    /**
     * Lazily created by getInstance; it is the only instance, because the constructor is private.
     */
    private static IABV3Helper mIABV3Helper;
    /**
     * Set by the service connection callbacks and set to null on disconnect; getPurchases,
     * launchIabPurchaseFlow and PurchaseTask.consume all call through it.
     */
    private IInAppBillingService mBillingService;
    private ServiceConnection mBillingServiceConnection;
    /**
     * Starts false and becomes true only when isBillingSupported returns 0 in a connection
     * callback, so purchases are refused until the service has answered.
     */
    private boolean mIsBillingSupported = false;
    /**
     * purchaseItem and checkOrphenedReceipt refuse to start while this is set; onPurchaseFinished
     * clears it once a listener has been called.
     */
    private boolean mIsBilling = false;
    /**
     * Listener for the purchase in progress; onPurchaseFinished falls back to it when no explicit
     * listener is given and nulls it after dispatching, so each stored listener gets at most one
     * result.
     */
    private OnPurchaseComplete mOnPurchaseComplete;

    private IABV3Helper() {
    }

    /**
     * Creates the instance on first call and returns the same object afterwards.
     */
    public static IABV3Helper getInstance() {
        if (mIABV3Helper == null) {
            mIABV3Helper = new IABV3Helper();
        }
        return mIABV3Helper;
    }

    /**
     * The developer payload sent to the billing service comes back in the Receipt and is later
     * posted as order_id, which ties the server order to the purchase. A RemoteException from
     * getBuyIntent propagates as IabException with code -1001.
     */
    public void purchaseItem(String orderId, String productId, String currency,
            String unitPrice, OnPurchaseComplete onPurchaseCompleteListener) throws IabException {
        // Orphaned receipts take priority: when an unconsumed item is found, it is resent instead
        // and this purchase is not started.
        if (checkOrphenedReceipt(onPurchaseCompleteListener)) {
            return;
        }
        // Returns without calling the listener when the current activity is not a RalnevanActivity
        // or the SDK is not initialized.
        if (!(Ralnevan.getCurrentActivity() instanceof RalnevanActivity)
                || !Ralnevan.isInitialized()) {
            return;
        }

        if (mIsBilling || !mIsBillingSupported) {
            showDialogCannotPurchaseItem(onPurchaseCompleteListener);
            return;
        }
        // Stored only after all the refusal checks, so a refused call leaves any earlier listener
        // in place.
        mOnPurchaseComplete = onPurchaseCompleteListener;

        String developerPayload = makeDeveloperPayload(orderId, currency, unitPrice);
        launchIabPurchaseFlow(productId, developerPayload);
    }

    /**
     * Returns true when it has taken over the flow, either by resending an owned item or by
     * reporting a getPurchases failure, and false when the caller may go on to buy.
     */
    public boolean checkOrphenedReceipt(
            OnPurchaseComplete onPurchaseCompleteListener) {
        // The listener is stored before any check so that the -1012 report below, and any later
        // result of a resend, reaches this caller.
        mOnPurchaseComplete = onPurchaseCompleteListener;
        if (!mIsBillingSupported) {
            showDialogCannotPurchaseItem(onPurchaseCompleteListener);
            // Reported at once; -1012 falls to the default branch of onPurchaseFinished, so the
            // listener gets onError and is then cleared. The dialog's later OK click therefore
            // finds no stored listener and only logs.
            onPurchaseFinished(-1012,
                    "BillingService is not supported in this console.");
            return false;
        }
        if (mIsBilling) {
            return false;
        }
        // Reached only when billing is supported and no purchase is marked in progress.
        return launchConsumeOwnItemFlow();
    }

    /**
     * Shows an OK dialog whose click reports -1012; when the dialog cannot be shown, the same
     * -1012 is reported immediately, so the listener is still called.
     */
    private void showDialogCannotPurchaseItem(
            OnPurchaseComplete onPurchaseCompleteListener) {
        final String message = RalnevanResource.getInstance().getString(
                "mbga_CNPlatform_showDialogCannotPurchaseItem");
        String title = "";
        String confirmButtonTitle = "OK";

        try {
            ConfirmDialogController
                    .getInstance()
                    .showConfirmOkDialog(
                            title,
                            message,
                            confirmButtonTitle,
                            new ConfirmDialogController.ConfirmOnClickListener() {

                                @Override
                                public void onClick() {
                                    MLog.i(TAG, "confirmed:" + message);
                                    MLog.w(TAG,
                                            "BillingService is not supported in this console.");
                                    onPurchaseFinished(-1012,
                                            "BillingService is not supported in this console.");
                                }
                            });
        } catch (SDKException e) {
            MLog.e(TAG, "showing confirm dialog error:", e);
            onPurchaseFinished(-1012,
                    "BillingService is not supported in this console.");
        }
    }

    private boolean launchConsumeOwnItemFlow() {
        MLog.d(TAG, "launching Consume unconsumed item flow");

        List<Receipt> ownedItems = null;
        try {
            ownedItems = getPurchases();
        } catch (IabException e) {
            MLog.e(TAG,
                    e.message + "\nDesc: "
                            + getResponseDesc(e.response), e);
            // Returning true here tells purchaseItem not to buy, because the listener has already
            // received the error.
            onPurchaseFinished(e.response, e.message);
            return true;
        }

        // An empty or null list means nothing is waiting to be resent, so the caller may proceed
        // with a new purchase.
        if ((ownedItems == null) || ownedItems.isEmpty()) {
            return false;
        } else {
            if (ownedItems.size() > 1) {
                MLog.w(TAG,
                        "There are more than 1 unconsumed items...Processing the first one.");
            }
        }

        // Only the first receipt is resent; the others stay unconsumed and are picked up by later
        // calls, each call handling one.
        final Receipt receipt = ownedItems.get(0);

        showResendingConfirmationDialog(receipt);

        return true;
    }

    /**
     * Asks the user before resending an owned but unconsumed receipt to the server. When the
     * dialog cannot be shown, the receipt is resent anyway, so the orphan is still processed.
     */
    private void showResendingConfirmationDialog(final Receipt receipt) {
        String title = RalnevanResource
                .getInstance()
                .getString(
                        "mbga_PurchaseController_checkOrphanedReceipt_title");
        String message = RalnevanResource
                .getInstance()
                .getString(
                        "mbga_PurchaseController_checkOrphanedReceipt_msg");
        String button = RalnevanResource
                .getInstance()
                .getString(
                        "mbga_PurchaseController_checkOrphanedReceipt_button");
        ConfirmDialogController.ConfirmOnClickListener listener = new ConfirmDialogController.ConfirmOnClickListener() {

            @Override
            public void onClick() {
                MLog.i(TAG, "Resend orphaned receipt.");
                launchCoinPurchaseFlow(receipt);
            }
        };
        try {
            ConfirmDialogController.getInstance().showConfirmOkDialog(title, message,
                    button, listener);
        } catch (SDKException e) {
            MLog.e(TAG, "show resending dialog failed.", e);
            launchCoinPurchaseFlow(receipt);
        }
    }

    /**
     * Collects every owned in-app item across all result pages. Each page pairs the purchase data
     * and the signature at the same index into a Receipt, and the loop keeps requesting with the
     * returned continuation token until the token is null or empty. A remote failure becomes
     * IabException -1001, a nonzero response code is rethrown as is, and a page without the three
     * list keys becomes -1002.
     */
    private List<Receipt> getPurchases() throws IabException {
        List<Receipt> restoredItems = new ArrayList<Receipt>();
        String continuationToken = null;
        do {
            MLog.d(TAG, "Calling getPurchases with continuation token: " + continuationToken);
            int response = 0;
            Bundle ownedItems = null;

            Activity activity = Ralnevan.getCurrentActivity();
            try {
                // API version 3 with item type "inapp"; the continuation token is null on the
                // first call.
                ownedItems = mBillingService.getPurchases(
                        3, activity.getPackageName(), "inapp", continuationToken);
            } catch (RemoteException e) {
                MLog.e(TAG, "Remote error on getPurchases().", e);
                throw new IabException(-1001, "Remote exception while consuming.");
            }

            response = getResponseCodeFromBundle(ownedItems);
            MLog.d(TAG, "Owned items response: " + String.valueOf(response));

            if (response != 0) {
                MLog.w(TAG, "getPurchases() failed: " + getResponseDesc(response));
                throw new IabException(response, "getPurchases() failed.");
            }
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                MLog.e(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
                throw new IabException(-1002, "Corrupted response received on getPurchases().");
            }

            ArrayList<String> purchaseDataList = ownedItems
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = 
                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            MLog.d(TAG, "" + purchaseDataList.size());
            // Receipt.create may return null for a pair it cannot parse, and that null is added to
            // the list unchanged.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                final String purchaseData = purchaseDataList.get(i);
                final String signature = signatureList.get(i);
                restoredItems.add(Receipt.create(purchaseData, signature));
                MLog.d(TAG, "Added unconsumed receipt: " + purchaseData);
            }

            // A missing token key yields null, which ends the loop after this page.
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            MLog.d(TAG, "Continuation token: " + continuationToken);
        } while (!TextUtils.isEmpty(continuationToken));

        return restoredItems;
    }

    /**
     * Requests a buy intent and starts it with REQUEST_CODE, so the result arrives through the
     * current activity's result callback. A nonzero response or a SendIntentException is only
     * logged and the listener is not called; only a RemoteException leaves the method, as
     * IabException -1001.
     */
    private void launchIabPurchaseFlow(final String productId,
            final String developerPayload) throws IabException {
        try {
            Activity activity = Ralnevan.getCurrentActivity();
            Bundle buyIntentBundle = mBillingService.getBuyIntent(
                    3,
                    activity.getPackageName(), productId, "inapp", developerPayload);

            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != 0) {
                MLog.e(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The three zeros are the flags mask, the flag values and the extra flags for the
                // intent sender.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        REQUEST_CODE, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            }
        } catch (IntentSender.SendIntentException e) {
            MLog.e(TAG, "SendIntentException while launching purchase flow", e);
        } catch (RemoteException e) {
            MLog.e(TAG, "RemoteException while launching purchase flow", e);
            throw new IabException(-1001, 
                    "Remote exception while starting purchase flow");
        }
    }

    /**
     * Callbacks chosen by onPurchaseFinished from the result code. -1 and 0 go to onSuccess, 1 to
     * onCancel, -1015 to onRedirect with the server's callback string as the message, -2, -3 and
     * -4 to onAlreadyProcessed, and any other code to onError.
     */
    public interface OnPurchaseComplete {
        void onSuccess(int response, String message);

        void onCancel(int response, String message);

        void onError(int response, String message);

        void onRedirect(int response, String message);

        void onAlreadyProcessed(int response, String message);
    }


    /**
     * Uses the stored listener, because the explicit one is null.
     */
    public void onPurchaseFinished(int result, String message) {
        onPurchaseFinished(result, message, null);
    }

    /**
     * Dispatches one callback, then clears the listener and the in-progress flag. With no listener
     * at all it only logs and returns early, leaving mIsBilling untouched.
     */
    private void onPurchaseFinished(int result, String message,
            OnPurchaseComplete onPurchaseCompleteListener) {
        if (onPurchaseCompleteListener == null) {
            onPurchaseCompleteListener = mOnPurchaseComplete;
        }
        MLog.d(TAG, "onPurchaseFinished: " + result + ", " + message);

        if (onPurchaseCompleteListener == null) {
            MLog.w(TAG, "onPurchaseFinished callback listener is null.");
            return;
        }

        // Example: PurchaseTask reports -3 when the server says status 200 and consumption
        // succeeds, which lands in onAlreadyProcessed; -1012 matches no case and goes to onError.
        switch (result) {
        // 成功
            case -1:
            case 0:
                onPurchaseCompleteListener.onSuccess(result, message);
                break;

            // 用户取消
            case 1:
                onPurchaseCompleteListener.onCancel(result, message);
                break;

            // 跳转
            case -1015:
                onPurchaseCompleteListener.onRedirect(result, message);
                break;

            case -3:
            case -2:
            case -4:
                onPurchaseCompleteListener.onAlreadyProcessed(result, message);
                break;

            // 其他错误
            default:
                onPurchaseCompleteListener.onError(result, message);
                break;
        }
        mOnPurchaseComplete = null;
        mIsBilling = false;
    }

    /**
     * Only the order id is used; currency and unitPrice do not enter the payload.
     */
    private String makeDeveloperPayload(String orderId, String currency,
            String unitPrice) {
        return orderId;
    }

    /**
     * Sends one Receipt to the server in the background and turns the reply into a
     * PurchaseTaskResult. onPreExecute and onPostExecute show and hide a progress dialog on the UI
     * thread. As an inner class it uses the helper's billing service and listener, so the result
     * reaches the listener stored by the purchase that started it.
     */
    public class PurchaseTask extends AsyncTask<Receipt, Integer, PurchaseTaskResult> {
        /**
         * Kept so that the retry dialogs can resend the same receipt through a fresh task.
         */
        private Receipt mReceipt;

        @Override
        protected void onPreExecute() {
            String message = RalnevanResource.getInstance().getString(
                    "mbga_PurchaseController_resendOrphanedReceipt");
            RalnevanActivity.showProgressDialog(message);
        }

        @Override
        protected PurchaseTaskResult doInBackground(Receipt... params) {
            mReceipt = params[0];

            String body = createPostBody(mReceipt);
            MLog.d(TAG, "Http request body is " + body);
            HttpResponse response = null;
            try {
                response = doSendRequest(body);
            } catch (ClientProtocolException e) {
                MLog.e(TAG, "doSendRequest error", e);
                return PurchaseTaskResult.create(-1008, "Network error on doSendRequest()");
            } catch (IOException e) {
                MLog.e(TAG, "doSendRequest error", e);
                return PurchaseTaskResult.create(-1008, "Network error on doSendRequest()");
            }

            // A null response, which doSendRequest returns when the server URL is unavailable, is
            // treated the same as any non-200 HTTP status.
            if (response == null
                    || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                StringBuffer sb = new StringBuffer();
                if (response != null) {
                    for (Header header : response.getAllHeaders()) {
                        sb.append(header.getName() + ":" + header.getValue() + "\n");
                    }
                }
                MLog.e(TAG, "sendPurchseRequest network error:\n"
                        + (response == null ? null : response.getStatusLine()) + "\n" + sb.toString());
                return PurchaseTaskResult.create(-1008, "Bad response on sendPurchaseRequest()");
            } else {
                MLog.d(TAG, "sendPurchseRequest networking is ok.");
            }

            String httpResponseText;
            HttpEntity entity = response.getEntity();
            try {
                httpResponseText = EntityUtils.toString(entity, HTTP.UTF_8);
            } catch (Exception e) {
                MLog.e(TAG, "internal error", e);
                return PurchaseTaskResult.create(-1008, "Unexpected response was found.");
            }

            MLog.d(TAG, "Http response is " + httpResponseText);

            JSONObject json = null;
            try {
                json = new JSONObject(httpResponseText);
            } catch (JSONException e) {
                MLog.e(TAG, "Http response is not right json:" + httpResponseText);
                return PurchaseTaskResult.create(-1008, "Response json error");
            }

            // A reply without "status" defaults to 500, which falls to the default branch: -1015
            // if a callback is present, otherwise -1013.
            int status = json.optInt("status", 500);

            PurchaseTaskResult result = null;
            switch (status) {
                // Order saved: -1 when the item was also consumed, 0 when consumption failed; both
                // reach onSuccess.
                case 0:
                    MLog.i(TAG, "This purchase data was processed successfully.");
                    if (consumeAndRetry(mReceipt)) {
                        result = PurchaseTaskResult.create(-1,
                                "Complete success.");
                    } else {
                        result = PurchaseTaskResult.create(0,
                                "Success.");
                    }
                    break;

                // Status 100 gives -1009 without a callback, and onPostExecute then offers a retry
                // dialog.
                case 100:
                    MLog.d(TAG, "This purchase request was failed(" + status + "):"
                            + mReceipt.signedData);
                    final String callback = json.optString("callback", "");
                            if (!TextUtils.isEmpty(callback)) {
                                result = PurchaseTaskResult.create(-1015,
                                        callback);
                            } else {
                                result = PurchaseTaskResult
                                        .create(-1009,
                                                "Internal server error");
                            }
                    break;

                // Status 103 gives -1010 without a callback, which also leads to the retry dialog.
                case 103:
                    MLog.d(TAG, "This purchase signature was invalid(" + status + "):"
                            + mReceipt.signedData);
                    final String callback2 = json.optString("callback", "");
                            if (!TextUtils.isEmpty(callback2)) {
                                result = PurchaseTaskResult.create(-1015,
                                        callback2);
                            } else {
                                result = PurchaseTaskResult
                                        .create(-1010,
                                                "Signature error");
                            }
                    break;

                // Already processed on the server: the purchase is still consumed, giving -3, or
                // -2 if consumption failed; the break inside the if leaves the switch before
                // consuming when a callback is present.
                case 200:
                    MLog.i(TAG, "This purchase data was already processed.");
                    final String callback3 = json.optString("callback", "");
                            if (!TextUtils.isEmpty(callback3)) {
                                result = PurchaseTaskResult.create(-1015,
                                        callback3);
                                break;
                            }
                    if (consumeAndRetry(mReceipt)) {
                        result = PurchaseTaskResult.create(-3,
                                "Complete success(Already processed).");
                    } else {
                        result = PurchaseTaskResult.create(-2,
                                "Success(Already processed).");
                    }
                    break;

                default:
                    final String callback4 = json.optString("callback", "");
                    if (!TextUtils.isEmpty(callback4)) {
                        result = PurchaseTaskResult.create(-1015,
                                callback4);
                        break;
                    }
                    MLog.d(TAG, "Unknown purchase api response(" + status + "):"
                            + json.toString());
                    result = PurchaseTaskResult.create(-1013,
                            "Signature error");
                    break;
            }
            return result;
        }

        /**
         * Tries consume at most CONSUMING_CHANCE_NUM times, which is one attempt with the constant
         * at 1. It returns true on the first success and false after every attempt has thrown, and
         * the failure is only logged.
         */
        private boolean consumeAndRetry(Receipt receipt) {
            final int CONSUMING_CHANCE_NUM = 1;
            for (int i = 0; i < CONSUMING_CHANCE_NUM; ++i) {
                try {
                    consume(receipt);
                    return true;
                } catch (IabException e) {
                    MLog.e(TAG, i + ": " + e.message, e);
                }
            }
            return false;
        }

        /**
         * Consumes by purchase token so the item can be bought again. A nonzero response is thrown
         * with that code, and a RemoteException becomes -1001.
         */
        private void consume(Receipt receipt) throws IabException {
            String consumingProduct = receipt.productId + "("
                    + receipt.purchaseToken + ")";
            try {
                MLog.d(TAG, "Consuming " + consumingProduct);
                String token = receipt.purchaseToken;
                int response = 0;
                Activity activity = Ralnevan.getCurrentActivity();
                response = mBillingService.consumePurchase(3,
                        activity.getPackageName(), token);

                if (response != 0) {
                    MLog.e(TAG, "Error consuming " + consumingProduct + ". " + getResponseDesc(response));
                    throw new IabException(response, "Error consuming " + consumingProduct);
                }
                MLog.d(TAG, "Successfully consumed " + consumingProduct);
            } catch (RemoteException e) {
                MLog.e(TAG, "Remote error on consuming " + consumingProduct, e);
                throw new IabException(-1001, "Remote exception while consuming.");
            }
        }

        @Override
        protected void onPostExecute(PurchaseTaskResult result) {
            RalnevanActivity.hideProgressDialog();

            switch (result.response) {
                case -1008:
                    onNetworkError(result);
                    break;

                case -1010:
                    onPurchaseError(result);
                    break;

                case -1013:
                    onPurchaseError(result);
                    break;

                case -1009:
                    onPurchaseError(result);
                    break;

                default:
                    onPurchaseFinished(result.response, result.message);
                    break;
            }
        }

        /**
         * Yes resends the same receipt through a new PurchaseTask, so the listener stays stored;
         * No reports the original error code. When no dialog can be shown, the error is reported
         * at once.
         */
        private void onPurchaseError(final PurchaseTaskResult result) {
            ConfirmDialogController.YesNoOnClickListener onClick = new ConfirmDialogController.YesNoOnClickListener() {

                @Override
                public void onClickYes() {
                    MLog.d(TAG, "re-launching coin purchase flow.");
                    launchCoinPurchaseFlow(mReceipt);
                }

                @Override
                public void onClickNo() {
                    onPurchaseFinished(result.response, result.message);
                }
            };

            String title = RalnevanResource.getInstance().getString("mbga_Billing_errorTitle");
            String message = RalnevanResource.getInstance().getString("mbga_PurchaseController_onPurchaseError");
            String yes = RalnevanResource.getInstance().getString(
                    "mbga_CNPlatform_Dialog_yes");
            String no = RalnevanResource.getInstance().getString(
                    "mbga_CNPlatform_Dialog_cancel");
            try {
                ConfirmDialogController.getInstance()
                        .showConfirmYesNoDialog(title, message, yes, no, onClick);
            } catch (SDKException e) {
                MLog.w(TAG, "could not show retry-confirmation-dialog.", e);
                onPurchaseFinished(result.response, result.message);
            } catch (WindowManager.BadTokenException e) {
                onPurchaseFinished(result.response, result.message);
            }
        }

        /**
         * Same retry or report choice as onPurchaseError, with the network-error message and a
         * retry button label.
         */
        private void onNetworkError(final PurchaseTaskResult result) {

            ConfirmDialogController.YesNoOnClickListener onClick = new ConfirmDialogController.YesNoOnClickListener() {

                @Override
                public void onClickYes() {
                    MLog.d(TAG, "re-launching coin purchase flow.");
                    launchCoinPurchaseFlow(mReceipt);
                }

                @Override
                public void onClickNo() {
                    onPurchaseFinished(result.response, result.message);
                }
            };

            String title = RalnevanResource.getInstance().getString("mbga_Billing_errorTitle");
            String message = RalnevanResource.getInstance().getString("mbga_PurchaseController_onNetWorkError");
            String yes = RalnevanResource.getInstance().getString(
                    "mbga_SdkChkAndAuthTask_Dialog_retry");
            String no = RalnevanResource.getInstance().getString(
                    "mbga_CNPlatform_Dialog_cancel");
            try {
                ConfirmDialogController.getInstance()
                        .showConfirmYesNoDialog(title, message, yes, no, onClick);
            } catch (SDKException e) {
                MLog.w(TAG, "could not show retry-confirmation-dialog.", e);
                onPurchaseFinished(result.response, result.message);
            } catch (WindowManager.BadTokenException e) {
                onPurchaseFinished(result.response, result.message);
            }
        }

        /**
         * Builds the JSON body for the order-save request, with type 4, version 3 and a "sign"
         * field. Returns null when JSON building fails or the login credentials are not ready.
         */
        private String createPostBody(Receipt receipt) {
            String body = null;
            try {
                JSONObject obj = new JSONObject();
                Platform instance = Platform.getInstance();
                String userId = instance.getUserId();
                String appId = instance.getAppId();
                String orderId = receipt.developerPayload;
                // The unit price is fixed at "1" here; the value given to purchaseItem never
                // reaches this body.
                String unitPrice = "1";
                String affcode = GlobalVAR.affcode;
                obj.put("user_id", userId);
                obj.put("app_id", appId);
                obj.put("type", 4);
                obj.put("order_id", orderId);
                obj.put("unit_price", unitPrice);
                obj.put("order_sign", receipt.signature);
                obj.put("order_info", receipt.signedData);
                // Fields appear in alphabetical key order after the consumer secret. Example:
                // secret s, app 7, order o1, info D, sign G, user u gives
                // "s:app_id:7:order_id:o1:order_info:D:order_sign:G:type:4:unit_price:1:user_id:u",
                // whose SHA-1 hex becomes "sign".
                String baseString = LoginController.getInstance().getCredentials().getConsumerSecret()
                        + ":app_id:" + appId
                        + ":order_id:" + orderId
                        + ":order_info:" + receipt.signedData
                        + ":order_sign:" + receipt.signature
                        + ":type:" + 4
                        + ":unit_price:" + unitPrice
                        + ":user_id:" + userId;
                String signature = Crypt.sha1Hex(baseString);
                MLog.d(TAG, "@ww==========signature of base string======" + signature);
                obj.put("sign", signature);
                obj.put("version",
                        3);
                body = obj.toString();
            } catch (JSONException e) {
                MLog.e(TAG, "json serialize error:", e);
            } catch (SDKException e) {
                MLog.e(TAG, "Ralnevan not set ready!");
            }
            return body;
        }

        /**
         * Posts the JSON body with a new client that has 30-second connect and read timeouts.
         * Returns null when ServerConfig is not initialized, and throws on transport errors, both
         * of which doInBackground maps to -1008.
         */
        private HttpResponse doSendRequest(String body) throws ClientProtocolException,
                IOException {
            // setup http request
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sf, 443));

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            // Initialize request host uri
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.path("/_api_iabsave_order");
            String contentType = "application/json";

            DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
                    schemeRegistry), params);

            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                    30 * 1000);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                    30 * 1000);
            // The request carries only the path; the scheme, host and port come from the HttpHost
            // passed to execute below.
            HttpPost httpPost = new HttpPost(uriBuilder.build().toString());
            httpPost.setHeader("Content-Type", contentType);

            String iabApiUrlString = null;
            try {
                iabApiUrlString = ServerConfig.getInstance().getSslWebUrl();
            } catch (SDKException e) {
                MLog.e(TAG, "SDK is not initialize yet", e);
                return null;
            }
            MLog.d(TAG, "IAB API URL is " + iabApiUrlString);
            Uri iabApiUri = Uri.parse(iabApiUrlString);
            // A URL without an explicit port gives -1, which HttpHost treats as the scheme's
            // default: 80 or 443 from the registry above.
            HttpHost request_host = new HttpHost(iabApiUri.getHost(), iabApiUri.getPort(), iabApiUri
                    .getScheme());

            StringEntity entity = new StringEntity(body, HTTP.UTF_8);
            httpPost.setEntity(entity);

            MLog.d(TAG, "HTTP Post is " + httpPost);
            return client.execute(request_host, httpPost);
        }
    }

    /**
     * Parsed form of one purchase: the raw signed JSON and its signature, plus fields read from
     * that JSON. developerPayload holds the order id set by makeDeveloperPayload, and
     * purchaseToken is what consume sends back to the billing service.
     */
    public static class Receipt {
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public int purchaseState;
        public String developerPayload;
        public String purchaseToken;
        public String signedData = null;
        public String signature = null;

        /**
         * Returns null when either input is null or when the JSON is malformed or lacks any of the
         * seven fields. Any other Throwable is logged and the partly filled receipt is still
         * returned.
         */
        public static Receipt create(String _signedData, String _signature) {
            if ((_signedData == null) || (_signature == null)) {
                MLog.w(TAG, "Invalid receipt data found.");
                return null;
            }
            Receipt receipt = new Receipt();
            receipt.signedData = _signedData;
            receipt.signature = _signature;
            try {
                JSONObject json = new JSONObject(receipt.signedData);
                receipt.orderId = json.getString("orderId");
                receipt.packageName = json.getString("packageName");
                receipt.productId = json.getString("productId");
                receipt.purchaseTime = json.getLong("purchaseTime");
                receipt.purchaseState = json.getInt("purchaseState");
                receipt.developerPayload = json.getString("developerPayload");
                receipt.purchaseToken = json.getString("purchaseToken");
            } catch (JSONException e) {
                MLog.e(TAG, "Invalid receipt data found.", e);
                MLog.e(TAG, "SignedData :" + ((_signedData == null) ? "null" : _signedData));
                MLog.e(TAG, "Signature  :" + ((_signature == null) ? "null" : _signature));
                return null;
            } catch (Throwable t) {
                MLog.e(TAG, "Unknown error.", t);
            }
            return receipt;
        }

        /**
         * True only when both the data and the signature are present and non-empty.
         */
        public boolean isValid() {
            return (this.signedData != null) && (this.signature != null)
                    && (this.signedData.length() > 0)
                    && (this.signature.length() > 0);
        }

        /**
         * True only when both are null; one empty string is enough to make it false.
         */
        public boolean isBlank() {
            return (this.signedData == null) && (this.signature == null);
        }
    }

    /**
     * Result code and message passed from doInBackground to onPostExecute; the message becomes the
     * redirect target when the code is -1015.
     */
    public static class PurchaseTaskResult {
        public int response;
        public String message;

        public static PurchaseTaskResult create(int res, String mes) {
            PurchaseTaskResult ret = new PurchaseTaskResult();
            ret.response = res;
            ret.message = mes;
            return ret;
        }
    }

    /**
     * Performs the same update as the connection built by createBillingServiceConnection, but
     * takes the package name from the current activity. A RemoteException leaves the supported
     * flag unchanged.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        MLog.d(TAG, "Billing service connected.");
        mBillingService = IInAppBillingService.Stub.asInterface(service);
        String packageName = Ralnevan.getCurrentActivity().getPackageName();
        try {
            int response = mBillingService.isBillingSupported(3,
                    packageName, "inapp");
            if (response != 0) {
                mIsBillingSupported = false;
                MLog.w(TAG, "Google in-app billing(v3) is not supported in this terminal.");
            } else {
                mIsBillingSupported = true;
                MLog.i(TAG, "Google in-app billing(v3) is supported.");
            }
        } catch (RemoteException e) {
            MLog.e(TAG, "Cannot start checkBillingSupported.");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        MLog.d(TAG, "Billing service disconnected.");
        mBillingService = null;
    }

    /**
     * Moves the billing binding from the previous activity to the new one, unbinding first so that
     * the previous context can release its connection.
     */
    public static void setCurrentActivity(Activity preActivity,
            Activity postActivity) {
        getInstance().reBindBillingService(preActivity, postActivity);
    }

    private void reBindBillingService(Context prevContext, Context newContext) {
        unbindBillingService(prevContext);
        bindBillingService(newContext);
    }

    /**
     * Does nothing without a live connection; the context must be the one that bound it, since the
     * connection belongs to that context.
     */
    public void unbindBillingService(Context context) {
        if (mBillingServiceConnection != null) {
            context.unbindService(mBillingServiceConnection);
            mBillingServiceConnection = null;
        }
    }

    /**
     * Replaces any existing connection reference; one still alive is only logged, not unbound.
     */
    public void bindBillingService(Context context) {
        MLog.d(TAG,
                "GoogleInAppBillingV3Controller.bindBillingService()");
        if (mBillingServiceConnection != null) {
            MLog.e(TAG, "Billing serviceConnection instance is still alive!");
        }
        mBillingServiceConnection = createBillingServiceConnection(context);
        // Explicit package plus the bind action; flag 1 is Context.BIND_AUTO_CREATE, so the
        // service is started if needed.
        context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending"), mBillingServiceConnection, 1);
    }

    /**
     * The connection remembers the binding context so that isBillingSupported is asked for that
     * context's package.
     */
    private ServiceConnection createBillingServiceConnection(
            final Context context) {
        return new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MLog.d(TAG, "Billing service connected.");
                mBillingService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();
                try {
                    int response = mBillingService.isBillingSupported(3,
                            packageName, "inapp");
                    if (response != 0) {
                        mIsBillingSupported = false;
                        MLog.w(TAG,
                                "Google in-app billing(v3) is not supported in this terminal.");
                    } else {
                        mIsBillingSupported = true;
                        MLog.i(TAG, "Google in-app billing(v3) is supported.");
                    }
                } catch (RemoteException e) {
                    MLog.e(TAG, "Cannot start checkBillingSupported.");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                MLog.d(TAG, "Billing service disconnected.");
                mBillingService = null;
            }
        };
    }

    /**
     * Request code used with startIntentSenderForResult for the buy screen; the activity receiving
     * the result can compare against it.
     */
    public static int REQUEST_CODE = 9998;

    /**
     * Turns the buy screen's result into either a resend to the server or a direct report. Only
     * RESULT_OK with response 0 and both extras present builds a Receipt and starts PurchaseTask;
     * missing data gives -1002 or -1014. Returns true in every branch, and requestCode is not read
     * here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode,
            Intent data) {

        if (data == null) {
            MLog.e(TAG, "Null data in IAB activity result.");
            onPurchaseFinished(-1002, "Null data in IAB result");
        } else {
            int responseCode = getResponseCodeFromIntent(data);
            // A missing RESPONSE_CODE extra counts as 0, so RESULT_OK alone is enough to proceed.
            if ((resultCode == Activity.RESULT_OK) && (responseCode == 0)) {
                String signedData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                Receipt receipt = Receipt.create(signedData, signature);
                if (receipt == null) {
                    MLog.e(TAG, "BUG: either signedData or signature is null.");
                    MLog.d(TAG, "Extras: " + data.getExtras().toString());
                    onPurchaseFinished(-1014,
                            "IAB returned null purchaseData or dataSignature");
                } else {
                    MLog.d(TAG, "Successful receiving resultCode from purchase activity.");
                    MLog.d(TAG, "Signed data: " + receipt.signedData);
                    MLog.d(TAG, "Signature: " + receipt.signature);
                    MLog.d(TAG, "Extras: " + data.getExtras());
                    launchCoinPurchaseFlow(receipt);
                }
            } else if (resultCode == Activity.RESULT_OK) {
                String logMessage = "Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode);
                MLog.w(TAG, logMessage);
                onPurchaseFinished(responseCode, "Problem purchashing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                String logMessage = "Purchase canceled - Response: " + getResponseDesc(responseCode);
                MLog.d(TAG, logMessage);
                onPurchaseFinished(responseCode, "Purchase canceled.");
            } else {
                String logMessage = "Purchase failed. Result code: "
                        + Integer.toString(resultCode) + ". Response: " + getResponseDesc(responseCode);
                MLog.e(TAG, logMessage);
                onPurchaseFinished(-1006, "Unknown purchase response.");
            }
        }
        return true;
    }

    /**
     * Each call starts a new task, because an AsyncTask instance can be executed only once.
     */
    private void launchCoinPurchaseFlow(Receipt receipt) {
        MLog.d(TAG, "launching MobaCoin purchase flow: " + receipt.signedData + " : "
                + receipt.signature);
        new PurchaseTask().execute(receipt);
    }

    /**
     * A missing code counts as 0, and a Long is narrowed to int. Any other type throws a
     * RuntimeException instead of guessing.
     */
    int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            MLog.d(TAG, "Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            MLog.e(TAG, "Unexpected type for bundle response code.");
            MLog.d(TAG, code.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
    }

    /**
     * Same rules as getResponseCodeFromBundle, reading from the intent's extras.
     */
    private int getResponseCodeFromIntent(Intent i) {
        Object code = i.getExtras().get("RESPONSE_CODE");
        if (code == null) {
            MLog.e(TAG, "Intent with no response code, assuming OK (known issue)");
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            MLog.e(TAG, "Unexpected type for intent response code.");
            MLog.e(TAG, code.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
        }
    }

    /**
     * Codes from 0 to 8 index the billing service table, and codes of -1000 or below index the
     * helper table at -1000 minus code. Examples: 5 gives "5:Developer Error", -1008 gives index
     * 8, "-1008:Unknown error", and -1013 gives index 13, past the 11 entries, so the result is
     * "-1013:Unknown IAB Helper Error".
     */
    public static String getResponseDesc(int code) {
        String[] iab_msgs =
                "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned"
                        .split("/");
        String[] iabhelper_msgs = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt"
                .split("/");

        // Negative codes above -1000, such as -3, skip this branch and get the "Unknown" suffix
        // below.
        if (code <= -1000) {
            int index = -1000 - code;
            if ((index >= 0) && (index < iabhelper_msgs.length)) {
                return iabhelper_msgs[index];
            } else {
                return (String.valueOf(code) + ":Unknown IAB Helper Error");
            }
        } else if ((code < 0) || (code >= iab_msgs.length)) {
            return (String.valueOf(code) + ":Unknown");
        } else {
            return iab_msgs[code];
        }
    }
}
