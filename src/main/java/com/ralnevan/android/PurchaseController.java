/*
 * Sends in-app purchase receipts to a server and fires per-order completion callbacks.
 * requestPurchase registers a callback under the order id and passes that id to the billing
 * service as the developer payload. The billing layer later calls purchaseStateChanged with signed
 * data and a signature, which starts a PurchaseTask. The task builds a signed JSON body and saves
 * it in a private preferences file before POSTing it. On the UI thread it reads the server status,
 * then clears the saved copy, confirms notifications and fires the callback. checkOrphanedReceipt
 * reloads saved bodies that were never cleared and resends them if the user agrees.
 */
package com.ralnevan.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager.BadTokenException;
import android.widget.Toast;

import com.ralnevan.android.Ralnevan.MarketCode;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.iab.Billing;
import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.Security;
import com.ralnevan.android.iab.Security.VerifiedPurchase;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service.OnDialogComplete;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance is the usual entry, but the constructor is public, and each instance has its own
 * callback map; PurchaseTask is an inner class, so a task always reports to the instance that
 * created it.
 */
public class PurchaseController {

    private static String TAG = PurchaseController.class.getSimpleName();
    private static PurchaseController sInstance = null;

    /**
     * Possible values of CALLBACK_TIMING. onSuccess, onNetworkError and onPurchaseError each set
     * it to ON_COMPLETE right before they test it, so those tests pass in this code.
     */
    private final static int CALLBACK_TIMING_EARLY = 0;
    private final static int CALLBACK_TIMING_ON_BACK_FROM_AMP = 1;
    private final static int CALLBACK_TIMING_ON_COMPLETE = 2;
    //when the onPurchaseComplete callback is sent
    private static int CALLBACK_TIMING = CALLBACK_TIMING_ON_BACK_FROM_AMP;

    /**
     * Maps an order id to the callback registered for it. onPurchaseComplete removes the entry
     * after the lookup, whether or not a callback was found, so one registration fires at most
     * once. The map has no locking and is used from the caller's thread and from AsyncTask
     * UI-thread callbacks.
     */
    private Map<String, OnDialogComplete> mOnPurchaseCompleteMap = new HashMap<String, OnDialogComplete>();

    public PurchaseController() {
    }

    /**
     * Lazy creation without locking; calling it only from the main thread keeps a single shared
     * instance.
     */
    public static PurchaseController getInstance() {
        if (null == sInstance) {
            sInstance = new PurchaseController();
        }
        return sInstance;
    }

    /**
     * The callback is registered before the billing request goes out, so a completion that arrives
     * later finds it. notifyPurchaseCompletion parses the returned payload with Integer.parseInt,
     * so orderId must be a decimal integer string such as "12".
     */
    public void requestPurchase(BillingService billing, String orderId, String productId, String orderType, String unitPrice, OnDialogComplete onComplete) {
        // The returned payload is the bare orderId; the JSON with type and unit price is only kept
        // locally.
        String devPayload = makeDeveloperPayload(orderId, orderType, unitPrice);
        registerOnPurchaseComplete(orderId, onComplete);
        MLog.d(TAG, "requestPurchase:" + devPayload);
        billing.requestPurchase(productId, devPayload);
        // Set after the request is issued; every later task outcome overwrites it with
        // ON_COMPLETE.
        CALLBACK_TIMING = CALLBACK_TIMING_EARLY;
    }

    /**
     * Private preferences file holding one entry per unfinished receipt: key is the order id,
     * value is the full JSON body built by createPostBody.
     */
    private static String ORPHANED_PREFS_NAME = "RalnevanNativeSdkOrphanedData";

    /**
     * Builds {"key","type","unit_price"} and hands it to PreferencesUtils under orderId. If a put
     * throws, the error is logged and whatever was added so far is still stored. Returns orderId
     * unchanged, and that value becomes the developer payload.
     */
    private String makeDeveloperPayload(String orderId, String orderType, String unitPrice) {
        JSONObject json = new JSONObject();
        try {
            json.put("key", orderId);
            json.put("type", orderType);
            json.put("unit_price", unitPrice);
        } catch (JSONException e) {
            MLog.e(TAG, "json serialize error:", e);
        }
        // Needs a current activity from ActivityStorage; a null context here would fail inside
        // PreferencesUtils.
        PreferencesUtils pu = new PreferencesUtils(ActivityStorage.getInstance().getCurrent());
        pu.setCommonString(orderId, json.toString());
        return orderId;
    }

    /**
     * Runs only for the GOOGLE_ANDROID_MARKET market code. If any valid saved receipt exists, it
     * sets Billing.isOrphaned so that a later onSuccess shows a toast, then asks the user whether
     * to resend.
     */
    public void checkOrphanedReceipt(){
        Platform platform = Platform.getInstance();
        final MarketCode market = platform.getMarketCode();
        if(Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET == market){
            final ArrayList<OrphanedData> orphanedList = loadOrphanedDataList();
            // An empty list means nothing was saved, or every saved entry was blank or broken; no
            // dialog is shown then.
            if(!orphanedList.isEmpty()){
                //There are data for orphaned receipts
                Billing.getInstance().isOrphaned = true;
                try {
                    // show() needs a live activity window; if the window is gone,
                    // BadTokenException is caught and nothing is resent, while isOrphaned stays
                    // true.
                    RalnevanActivity.getDialogBuilder()
                            .setTitle(RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_title"))
                            .setMessage(RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_msg"))
                            .setPositiveButton(RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_button"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    MLog.i(TAG, "Resend orphaned receipt.");
                                    //resend orphaned receipt (if exists)
                                    resendOrphanedReceipt(orphanedList);
                                }
                            }).setNegativeButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    MLog.i(TAG, "Resending orphaned receipt is canceled.");
                                    dialog.dismiss();
                                }
                            }).create().show();
                } catch(BadTokenException e) {
            		// do nothing
                }
            }
        }
    }

    /**
     * Starts one PurchaseTask per saved receipt, because an AsyncTask instance can run only once.
     * It passes the saved user and app ids rather than the current platform values, so the resent
     * body matches the one originally stored.
     */
    private void resendOrphanedReceipt(ArrayList<OrphanedData> orphanedList){
        for(OrphanedData orphaned : orphanedList){
            PurchaseTask task = new PurchaseTask();
            task.execute(orphaned.userId, orphaned.appId, orphaned.signedData, orphaned.signature);
        }
    }

    /**
     * One saved receipt parsed back from the preferences file; jsonString is the raw stored value
     * the other fields come from.
     */
    public static class OrphanedData {
        public String orderId = null;
        public String jsonString = null;
        public String userId = null;
        public String appId = null;
        public String type = null;
        public String unitPrice = null;
        public String signedData = null;
        public String signature = null;

        /**
         * True only when every parsed field is non-null; jsonString is not checked. Only valid
         * entries are resent.
         */
        public boolean isValid(){
            return (this.userId != null) &&
                    (this.appId != null) &&
                    (this.orderId != null) &&
                    (this.type != null) &&
                    (this.unitPrice != null) &&
                    (this.signedData != null) &&
                    (this.signature != null);
        }

        /**
         * True only when every field, including orderId, is null. Entries that are neither valid
         * nor blank are logged as broken by loadOrphanedDataList.
         */
        public boolean isBlank(){
            return (this.userId == null) &&
                    (this.appId == null) &&
                    (this.orderId == null) &&
                    (this.type == null) &&
                    (this.unitPrice == null) &&
                    (this.signedData == null) &&
                    (this.signature == null);
        }
    }


    /**
     * commit() writes synchronously and returns false on failure; the failure is only logged. A
     * second store under the same orderId replaces the earlier body.
     */
    public void storeOrphanedData(String orderId, String jsonString, Context context){
        SharedPreferences prefs = context.getSharedPreferences(ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(orderId, jsonString);
        if(!editor.commit()){
            MLog.e(TAG, "Writing orphanedData failed:" + orderId + ":" + jsonString);
        }
    }

    //overload
    private void storeOrphanedData(String orderId, String jsonString){
        // Uses the current activity as the context; it must be non-null when a task builds its
        // body.
        storeOrphanedData(orderId, jsonString, ActivityStorage.getInstance().getCurrent());
    }

    /**
     * Called from onPostExecute for status 0, 200 and 103, so those receipts are not offered
     * again. For other statuses the saved body is kept for a later resend.
     */
    private void clearOrphanedData(String orderId){
        SharedPreferences prefs = ActivityStorage.getInstance().getCurrent().getSharedPreferences(ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(orderId);
        if(!editor.commit()){
            MLog.e(TAG, "Clearing orphanedData failed:" + orderId);
        }
    }

    /**
     * Reads every key in the orphaned-data file and parses its JSON body. The keys read here must
     * match the ones createPostBody writes: type, unit_price, user_id, app_id, order_info and
     * order_sign.
     */
    private ArrayList<OrphanedData> loadOrphanedDataList(){
        SharedPreferences prefs = ActivityStorage.getInstance().getCurrent().getSharedPreferences(ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
        ArrayList<OrphanedData> list = new ArrayList<OrphanedData>();
        Set<String> keySet = prefs.getAll().keySet();
        Iterator<String> ite = keySet.iterator();
        while(ite.hasNext()){
            OrphanedData orphaned = new OrphanedData();
            orphaned.orderId = ite.next();
            orphaned.jsonString = prefs.getString(orphaned.orderId, null);
            JSONObject obj;
            // getString throws on the first missing key, which leaves the later fields null. For
            // example, a body without "order_sign" keeps signature null, so isValid fails, the
            // entry is logged as broken and it stays in the file.
            try {
                obj = new JSONObject(orphaned.jsonString);
                orphaned.type = obj.getString("type");
                orphaned.unitPrice = obj.getString("unit_price");
                orphaned.userId = obj.getString("user_id");
                orphaned.appId = obj.getString("app_id");
                orphaned.unitPrice = obj.getString("unit_price");
                orphaned.signedData = obj.getString("order_info");
                orphaned.signature = obj.getString("order_sign");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(orphaned.isValid()){
                list.add(orphaned);
            }else if(orphaned.isBlank()){
                MLog.i(TAG, "Stored orphanedData is blank");
            } else {
                MLog.e(TAG, "Stored orphanedData is broken:" + orphaned);
            }
        }
        return list;
    }

    /**
     * A second registration for the same key replaces the earlier callback, and the earlier one is
     * never called.
     */
    private void registerOnPurchaseComplete(String key, OnDialogComplete onComplete){
        MLog.d(TAG, "OnPurchaseComplete callback registering:" + key);
        mOnPurchaseCompleteMap.put(key, onComplete);
    }

    /**
     * Called from notifyPurchaseCompletion on the thread that calls it; from a task that is the UI
     * thread, either in onPostExecute or in a dialog click.
     */
    private void onPurchaseComplete(String key){
        if(null == mOnPurchaseCompleteMap){
            MLog.w(TAG, "OnPurchaseComplete map is not initialized:" + key);
        }else{
            final OnDialogComplete onComplete = mOnPurchaseCompleteMap.get(key);
            if(null == onComplete){
                MLog.w(TAG, "OnPurchaseComplete callback is not registered:" + key);
            }else{
                MLog.i(TAG, "Call OnPurchaseComplete callback:" + key);
                onComplete.onDismiss();
            }
            mOnPurchaseCompleteMap.remove(key);
        }
    }

    /**
     * Fires at most one callback per call, choosing the purchase with the largest numeric payload.
     * A non-numeric payload makes parseInt throw NumberFormatException, which this method does not
     * catch.
     */
    private void notifyPurchaseCompletion(ArrayList<VerifiedPurchase> purchases){
        String developerPayload = null;
        int orderNumber = 0;
        int targetPurchase = 0;
        int i = 0;
        for (VerifiedPurchase vp : purchases) {
            developerPayload = vp.developerPayload;
            if(null != developerPayload){
                MLog.d(TAG, "complete:" + developerPayload);
                int order = Integer.parseInt(developerPayload);
                // Picks the largest order number. For payloads "12" and "40", targetPurchase is
                // the index of "40".
                if(order > orderNumber){
                    orderNumber = order;
                    targetPurchase = i;
                }
            }else{
                MLog.e(TAG, "There is no orderId:" + vp.toString());
            }
            i++;
        }
        // orderNumber starts at 0, so zero or negative payloads are never chosen. If every payload
        // is null, e.g. [null, null], orderNumber stays 0 and no callback fires.
        if(0 != orderNumber){
            //notify with the appeared number
            onPurchaseComplete(purchases.get(targetPurchase).developerPayload);
        }
    }

    /**
     * Confirm all notifications.
     * This will send a CONFIRM_NOTIFICATION intent to RalnevanBillingService.
     *
     * @param startId start ID (unused)
     * @param notifyIds notification IDs to confirm
     */
    private void confirmNotifications(int startId, String[] notifyIds) {
        // The application context lets the service start without being tied to the activity's
        // lifecycle.
        Context context = ActivityStorage.getInstance().getCurrent().getApplicationContext();
        Intent intent = new Intent("com.ralnevan.android.iab.CONFIRM_NOTIFICATION");
        // setClass makes the intent explicit, so only RalnevanBillingService receives it.
        intent.setClass(context, RalnevanBillingService.class);
        // The ids go in as one String[] extra under "notification_id".
        intent.putExtra("notification_id", notifyIds);
        context.startService(intent);
    }

    /**
     * Entry point for purchase updates from the billing layer: signedData is the raw signed
     * purchase JSON, and signature is its signature. A retry from onNetworkError also comes back
     * through here.
     */
    public void purchaseStateChanged(String signedData, String signature) {
        MLog.i(TAG, "purchaseStateChanged called back with data: " + signedData);

        // If Ralnevan is not initialized, the receipt is dropped without being stored. Only a
        // receipt already saved by an earlier createPostBody can be recovered.
        if (!Ralnevan.isInitialized()) {
            MLog.i(TAG, "Ralnevan system is not ready.");
            return;
        }

        // Each call creates a new task, since an AsyncTask instance cannot be executed twice.
        PurchaseTask task = new PurchaseTask();

        // The argument order must match the params indices read in doInBackground: 0 user id, 1
        // app id, 2 signed data, 3 signature.
        task.execute(Platform.getInstance().getUserId(), Platform.getInstance().getAppId(), signedData, signature);
    }

    /**
     * Shows a progress dialog, then decodes the purchase, builds and POSTs the receipt in the
     * background and returns the response text, or null on any failure. onPostExecute runs on the
     * UI thread and maps null or the JSON "status" to onSuccess, onNetworkError or
     * onPurchaseError. The fields set in doInBackground are read later on the UI thread by those
     * handlers.
     */
    public class PurchaseTask extends AsyncTask<String, Integer, String> {

        private String mSignedData;
        private String mSignature;
        /**
         * Kept at 0 and passed to confirmNotifications as its start id.
         */
        private int mStartId;

        private String userId;
        private String appId;
        /**
         * Empty-string defaults are what the body and the signature base carry when no decoded
         * purchase has a developer payload.
         */
        private String orderId = "";
        private String type = "";
        private String unitPrice = "";

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. onSuccess, onNetworkError,
            // onPurchaseError and onCancelled each hide the dialog.
            RalnevanActivity.showProgressDialog(RalnevanResource.getInstance().getString("mbga_PurchaseController_resendOrphanedReceipt"));
        }

        @Override
        protected String doInBackground(String... params) {
            mStartId = 0;
            userId = params[0];
            appId = params[1];
            mSignedData = params[2];
            mSignature = params[3];

            // A null or empty decode returns null, which onPostExecute treats as a network error,
            // so the user is offered a retry.
            ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);
            if (purchases == null || purchases.size() == 0) {
                return null;
            }
            // The last purchase with a payload wins. For payloads ["5", null, "9"], orderId
            // becomes "9" and the unit price and type come from that same purchase.
            for (VerifiedPurchase purchase : purchases) {
                if (null != purchase.developerPayload) {
                    orderId = purchase.developerPayload;
                    unitPrice = purchase.unitPrice;
                    type = purchase.type;
                }
            }

            //==================== Send receipt data to IAB API
            String body = createPostBody();
            MLog.d(TAG, "Http request body is " + body);
            if (body == null) {
                return null;
            }
            HttpResponse httpResponse = null;
            try {
                // Returns null when the server URL cannot be read, and that reaches onPostExecute
                // as null.
                httpResponse = doSendRequest(body);
            } catch (ClientProtocolException e) {
                MLog.e(TAG, "doSendRequest error", e);
                return null;
            } catch (IOException e) {
                MLog.e(TAG, "doSendRequest error", e);
                return null;
            }
            if (httpResponse == null) {
                return null;
            }
            // Any status other than 200 logs the status line and headers and returns null, so
            // onPostExecute takes the network-error path even though the server answered.
            if (httpResponse == null || httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                StringBuffer headers = new StringBuffer();
                for (Header header : httpResponse.getAllHeaders()) {
                    headers.append(header.getName() + ":" + header.getValue() + "\n");
                }
                MLog.e(TAG, "sendPurchseRequest network error:\n" + httpResponse.getStatusLine() + "\n" + headers);
                return null;
            }

            MLog.d(TAG, "sendPurchseRequest networking is ok.");
            HttpEntity entity = httpResponse.getEntity();
            String strContent = null;
            try {
                // The body is decoded as UTF-8; any read or decode failure gives a null result.
                strContent = EntityUtils.toString(entity, HTTP.UTF_8);
            } catch (Exception e) {
                MLog.e(TAG, "internal error", e);
                return null;
            }
            MLog.d(TAG, "Http response is " + strContent);
            return strContent;
        }

        /**
         * Every receipt field comes from the task fields, not from the loop's purchase. The first
         * purchase that does not throw SDKException ends the loop through the break. A
         * JSONException also reaches the break, returning whatever receiptString holds. If every
         * purchase throws SDKException, null is returned and nothing is saved.
         */
        private String createPostBody() {
            String receiptString = null;
            ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);

            for (VerifiedPurchase purchase : purchases) {
                JSONObject receipt = new JSONObject();
                try {
                    //cSpell:disable
                    receipt.put("user_id", userId);
                    receipt.put("app_id", appId);
                    receipt.put("type", type);
                    receipt.put("order_id", orderId);
                    receipt.put("unit_price", unitPrice);
                    receipt.put("order_sign", mSignature);
                    receipt.put("order_info", mSignedData);

                    // The signature base is the consumer secret followed by name:value pairs in
                    // alphabetical key order. With secret S, appId "7", orderId "12", type "t",
                    // unitPrice "100" and userId "u", it reads
                    // S:app_id:7:order_id:12:order_info:<signedData>:order_sign:<signature>:type:t:unit_price:100:user_id:u.
                    // getCredentials may throw SDKException.
                    String toSign = LoginController.getInstance().getCredentials().getConsumerSecret() + ":app_id:" + appId + ":order_id:" + orderId + ":order_info:" + mSignedData + ":order_sign:" + mSignature + ":type:" + type + ":unit_price:" + unitPrice + ":user_id:" + userId;
                    String signature = Crypt.sha1Hex(toSign);
                    MLog.d(TAG, "@ww==========signature of base string======" + signature);
                    // The hash of that base string is sent as "sign" along with the plain fields.
                    receipt.put("sign", signature);

                    receiptString = receipt.toString();
                    //cSpell:enable

                    //prepare to receive unhandled purchasing data
                    storeOrphanedData(orderId, receipt.toString());
                } catch (JSONException e) {
                    MLog.e(TAG, "json serialize error:", e);
                } catch (SDKException e) {
                    MLog.e(TAG, "Ralnevan not set ready!");
                    continue;
                }
                break;// only the first handled purchase is used
            }
            return receiptString;
        }

        /**
         * Builds a new client on every call, registering http on port 80 and https on 443. The
         * request carries only the path, and the host comes from the configured SSL web URL
         * through HttpHost.
         */
        private HttpResponse doSendRequest(String body) throws ClientProtocolException, IOException {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            Uri.Builder uriBuilder = new Uri.Builder();
            //cSpell:disable
            uriBuilder.path("/_api_iabsave_order");
            String contentType = "application/json";
            DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
            //Must set time out, or http connection will wait forever
            httpClient.getParams().setParameter("http.connection.timeout", 30000);
            httpClient.getParams().setParameter("http.socket.timeout", 30000);

            // The URI built from the path alone is relative, so the target HttpHost given to
            // execute supplies the host and scheme.
            HttpPost httpPost = new HttpPost(uriBuilder.build().toString());
            httpPost.setHeader("Content-Type", contentType);
            //cSpell:enable

            String iabApiUrlString;
            try {
                //cSpell:disable
                iabApiUrlString = ServerConfig.getInstance().getSslWebUrl();
                //cSpell:enable
            } catch (SDKException e) {
                MLog.e(TAG, "SDK is not initialize yet", e);
                return null;
            }
            MLog.d(TAG, "IAB API URL is " + iabApiUrlString);

            Uri iabApiUri = Uri.parse(iabApiUrlString);
            // When the URL has no explicit port, Uri.getPort gives -1, and HttpHost then uses the
            // scheme's default port.
            HttpHost target = new HttpHost(iabApiUri.getHost(), iabApiUri.getPort(), iabApiUri.getScheme());
            // The body is encoded as UTF-8, matching the charset set on the params.
            StringEntity stringEntity = new StringEntity(body, HTTP.UTF_8);
            //set content encoding
            stringEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, contentType));
            httpPost.setEntity(stringEntity);

            return httpClient.execute(target, httpPost);
        }

        private void setupBasicAuthCredentialsForDevelopment(final HttpHost target, final DefaultHttpClient httpClient, final HttpPost operation) {
            // Search for the appropriate credentials from the list
            final JSONObject obj = Ralnevan.loadDevelopmentConfig();

            if (obj != null) {
                try {
                    final JSONArray array = obj.getJSONArray("basicAuth");
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject object = array.getJSONObject(i);
                        MLog.v(TAG, "Auth Candidate:" + object);
                        final String host = object.getString("host");
                        final String realm = object.getString("realm");
                        final String id = object.getString("id");
                        final String password = object.getString("password");
                        if (host.equals(target.getHostName())) {
                            httpClient.getCredentialsProvider().setCredentials(new AuthScope(target.getHostName(), target.getPort(), realm),
                                    new UsernamePasswordCredentials(id, password));
                            break;
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            MLog.v(TAG, "PurchaseTask progress:" + progress[0]);
        }

        @Override
        protected void onPostExecute(String strResult) {
            // Null covers every background failure: no decoded purchase, no body, an I/O error, a
            // non-200 status or an unreadable entity.
            if (null == strResult) {
                // sendPurchaseRequest was failed.
                onNetworkError();
            } else {
                JSONObject response;
                try {
                    response = new JSONObject(strResult);
                } catch (JSONException e) {
                    MLog.e(TAG, "Http response is not right json:" + strResult);
                    onNetworkError();
                    return;
                }
                // A response without "status" defaults to 500 and falls into the default branch,
                // so onPurchaseError(500) runs and the saved receipt is kept.
                int errCode = response.optInt("status", 500);
                switch (errCode) {
                    // onSuccess runs before clearOrphanedData, so if the completion callback
                    // throws, the saved receipt stays and is offered again later.
                    case 0:// success
                        MLog.i(TAG, "This purchase data was processed successfully.");
                        // sendReceiptData was success.
                        onSuccess();
                        //cSpell:disable
                        clearOrphanedData(orderId);
                        //cSpell:enable
                        break;
                    // An already-processed receipt is treated like a success, so the caller's
                    // callback still fires and the saved copy is removed.
                    case 200:// already processed
                        MLog.w(TAG, "This purchase data was already processed.");
                        // sendReceiptData was success.
                        onSuccess();// ignore duplicated request
                        //cSpell:disable
                        clearOrphanedData(orderId);
                        //cSpell:enable
                        break;
                    // The saved receipt is kept after this status, so checkOrphanedReceipt can
                    // resend it.
                    case 100:
                        MLog.e(TAG, "This purchase request was failed.");
                        // unknown error.
                        onPurchaseError(errCode);
                        break;
                    // This status removes the saved receipt, so it is never resent.
                    case 103:
                        MLog.e(TAG, "This purchase signature was invalid.");
                        // signature was invalid.
                        onPurchaseError(errCode);
                        //cSpell:disable
                        clearOrphanedData(orderId);
                        //cSpell:enable
                        MLog.e(TAG, "Illegal data was removed:" + mSignedData);
                        break;
                    default:
                        MLog.e(TAG, "Unknown purchase api response:" + response.toString());
                        // unknown error.
                        onPurchaseError(errCode);
                        break;
                }
            }

        }

        /**
         * Resets Billing.isPurchasing, shows a toast only when the run came from
         * checkOrphanedReceipt, then clears isOrphaned and marks success. It decodes the signed
         * data again, sends the confirm intent for its notification ids and then fires the order's
         * callback.
         */
        private void onSuccess() {
            MLog.d(TAG, "Purchase finished successfully.");

            Billing.getInstance().isPurchasing = false;
            if (Billing.getInstance().isOrphaned) {
                Toast.makeText(ActivityStorage.getInstance().getCurrent().getApplicationContext(), RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_title"), Toast.LENGTH_SHORT).show();
            }
            Billing.getInstance().isOrphaned = false;
            RalnevanActivity.hideProgressDialog();

            Billing.getInstance().isPruchaseSuccess = true;

            CALLBACK_TIMING = CALLBACK_TIMING_ON_COMPLETE;
            if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
                MLog.d(TAG, "send onPurchaseComplete callback");

                final ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);

                sendConfirmNotifications(purchases);

                notifyPurchaseCompletion(purchases);
            }
        }

        /**
         * Null entries and entries without a notificationId are skipped. For three purchases where
         * one lacks an id, two ids go out in a single intent. If no ids remain, nothing is sent.
         */
        private void sendConfirmNotifications(final ArrayList<VerifiedPurchase> purchases) {
            MLog.d(TAG, "sendConfirmNotifications:");
            if (null == purchases || purchases.isEmpty()) {
                MLog.w(TAG, "But no purchase in the data.");
            } else {
                //sned responce to IAB server
                ArrayList<String> notifyList = new ArrayList<String>();
                for (VerifiedPurchase vp : purchases) {
                    if (null != vp && null != vp.notificationId) {
                        notifyList.add(vp.notificationId);
                        MLog.d(TAG, "verified purchase:" + vp.notificationId);
                    }
                }
                if (!notifyList.isEmpty()) {
                    String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
                    confirmNotifications(mStartId, notifyIds);
                } else {
                    MLog.w(TAG, "no valid purchase in signedData:" + mSignedData);
                }
            }
        }

        /**
         * With no current activity, the callback fires at once. Otherwise a non-cancelable dialog
         * offers retry or cancel.
         */
        private void onNetworkError() {
            MLog.d(TAG, "network error:" + mSignedData);
            Billing.getInstance().isPurchasing = false;
            RalnevanActivity.hideProgressDialog();
            CALLBACK_TIMING = CALLBACK_TIMING_ON_COMPLETE;

            final Context theContext = ActivityStorage.getInstance().getCurrent();
            if (null == theContext) {
                if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
                    MLog.i(TAG, "send onPurchaseComplete callback");
                    final ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);
                    notifyPurchaseCompletion(purchases);
                }
            } else {
                //retry if user allow
                DialogInterface.OnClickListener onClickRetry = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MLog.d(TAG, "network error:retry.");

                        //retry
                        purchaseStateChanged(mSignedData, mSignature);
                    }
                };
                DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener() {
                    // Cancel only dismisses: the callback is not fired and stays in the map, and
                    // the saved receipt remains for checkOrphanedReceipt.
                    public void onClick(DialogInterface dialog, int which) {
                        MLog.d(TAG, "network error:cancel.");
                        dialog.dismiss();
                    }
                };
                String message = RalnevanResource.getInstance().getString("mbga_PurchaseController_onNetWorkError");
                try {
                    RalnevanActivity.getDialogBuilder()
                                    .setTitle(RalnevanResource.getInstance().getString("mbga_Billing_errorTitle"))
                                    .setMessage(message)
                                    .setPositiveButton(RalnevanResource.getInstance().getString("mbga_SdkChkAndAuthTask_Dialog_retry"),
                                            onClickRetry).setNegativeButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"),
                                            onClickCancel).setCancelable(false).show();
                } catch(BadTokenException e) {
                    // The activity window is gone, so the callback is fired here instead of
                    // waiting for a dialog choice.
                    MLog.w(TAG, "cannot show AlertDialog: is your activity running?\n" + message, e);
                        if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
                            MLog.d(TAG, "send onPurchaseComplete callback");
                            final ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);
                            notifyPurchaseCompletion(purchases);
                        }
                }
            }
        }

        /**
         * Decodes the purchases once before the branches so the OK listener can use them. The
         * callback fires with no activity, on the OK button or when the dialog cannot be shown.
         * Since the dialog is cancelable, dismissing it with back skips onClickOk, and then no
         * callback fires.
         */
        private void onPurchaseError(int errCode) {
            MLog.d(TAG, "purchase error:" + errCode + ":" + mSignedData);
            Billing.getInstance().isPurchasing = false;
            RalnevanActivity.hideProgressDialog();
            CALLBACK_TIMING = CALLBACK_TIMING_ON_COMPLETE;
            final ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);
            final Context theContext = ActivityStorage.getInstance().getCurrent();
            if (null == theContext) {
                if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
                    MLog.d(TAG, "send onPurchaseComplete callback");
                    // notify completion only
                    notifyPurchaseCompletion(purchases);
                }
            } else {
                String message = RalnevanResource.getInstance().getString("mbga_PurchaseController_onPurchaseError");
                try {
                    DialogInterface.OnClickListener onClickOk = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MLog.w(TAG, "invalid purchase data or already processed");
                            // notify completion of error handled purchases.
                            if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
                                MLog.d(TAG, "send onPurchaseComplete callback");
                                notifyPurchaseCompletion(purchases);
                            }
                        }
                    };
                    RalnevanActivity.getDialogBuilder()
                            .setTitle(RalnevanResource.getInstance().getString("mbga_Billing_errorTitle"))
                            .setMessage(message)
                            .setPositiveButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"), onClickOk).setCancelable(true).show();
                } catch(BadTokenException e) {
                    MLog.w(TAG, "cannot show AlertDialog: is your activity running?\n" + message, e);
                    if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
                        MLog.d(TAG, "send onPurchaseComplete callback");
                        notifyPurchaseCompletion(purchases);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            MLog.v(TAG, "PurchaseTask cancelled.");
            RalnevanActivity.hideProgressDialog();
        }
    }
}
