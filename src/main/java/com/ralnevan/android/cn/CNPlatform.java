/*
 * Connects the regional platform interface to in-app billing and to yes/no dialogs that open the
 * portal app. Construction builds a Handler, a purchase observer registered with ResponseHandler,
 * and a billing service bound to the activity. For the GOOGLE_ANDROID_MARKET market code it also
 * requests a billing-supported check, whose answer arrives later through onBillingSupported.
 * purchaseItem reads the two flags set by that callback and either forwards to PurchaseController
 * or shows an OK dialog. stop tears the setup down and clears mIsReady, so restart repeats it
 * against the current activity.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;

import com.sydelix.advertise.RalnevanAdvertise;
import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.RalnevanPurchaseObserver;
import com.ralnevan.android.iab.ResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.cn.LBS;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

/**
 * This class has following functions:
 * <ul>
 * <li>call Google In-App Billing.</li>
 * <li>show dialogs for launching the portal app.</li>
 * </ul>
 */
public class CNPlatform implements Platform.Regional {
    private final static String TAG = "CNPlatform";

    /**
     * Deep link into the portal dashboard. The scheme follows GlobalVAR.REGION: CN gets ralnevan-cn,
     * and every other region gets ralnevan-tw.
     */
    final String PORTAL_URL_DASHBOARD = (GlobalVAR.REGION == Ralnevan.Region.CN ? "ralnevan-cn:///dashboard"
            : "ralnevan-tw:///dashboard");

    final String PORTAL_DOWNLOAD_URL = "/_ralnevan_portal_dl?_from=nativesdk";

    /**
     * Created in initializeInAppBilling and registered with ResponseHandler; stop unregisters this
     * same instance, so replacing it without stop would leave the old one registered.
     */
    private RalnevanPurchaseObserver mPurchaseObserver;
    /**
     * Bound to the activity in initializeInAppBilling and unbound in stop; it is also the service
     * that purchaseItem hands to PurchaseController.
     */
    private RalnevanBillingService mBillingService;
    private Handler mPurchaseHandler;
    /**
     * True from initializeInAppBilling until stop; restart uses it so setup runs once per stop.
     */
    private boolean mIsReady;
    /**
     * The latest answer from onBillingSupported; initializeInAppBilling resets it to false, so
     * purchases are not forwarded until a positive answer arrives.
     */
    private boolean mBillingSupported;
    /**
     * Becomes true on the first onBillingSupported call; no method here sets it back to false.
     */
    private boolean mCheckBillingSupported;

    /**
     * Billing is set up at once, with the given activity as the context of the observer and the
     * service.
     */
    public CNPlatform(Activity activity) {
        MLog.v(TAG, "constructor of CNPlatform called");
        // Init In-App Billing
        initializeInAppBilling(activity);

    }

    @Override
    public void restart() {
        // After stop, setup is repeated with the activity that ActivityStorage holds now, which
        // can differ from the one given to the constructor.
        if(!mIsReady){
            initializeInAppBilling(ActivityStorage.getInstance().getCurrent());
        }
    }

    @Override
    public void stop() {
        // The ready flag is cleared first so that a later restart rebuilds the observer, handler
        // and service.
        mIsReady = false;
        // Un register setPurchaseObserver
        ResponseHandler.unregister(mPurchaseObserver);
        // Unbind to Android Market Service
        mBillingService.unbind();

        // Each listener LBS has handed out is removed from the location service of the current
        // activity; the list itself is not emptied here.
        ArrayList<LocationListener> listeners = LBS.getLocationListeners();
        if(listeners.size() != 0){
            for(int i=0; i<listeners.size(); i++){
                LocationManager locationManager = (LocationManager)ActivityStorage.getInstance()
                        .getCurrent().getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(listeners.get(i));
            }
        }

        RalnevanAdvertise.getInstance().doClear();
        TrackingReceiver.clear();
    }

    /**
     * 1. Init RalnevanBillingService
     * 2. setPurchaseObserver
     * @param activity : RalnevanActivity
     */
    private void initializeInAppBilling(Activity activity) {
        // Init Handler
        mPurchaseHandler = new Handler();
        // Init RalnevanPauchaseObserver
        mPurchaseObserver = new RalnevanPurchaseObserver(activity, mPurchaseHandler);
        // Init RalnevanBillingService
        mBillingService = new RalnevanBillingService();
        // The service needs its context before checkBillingSupported is called below.
        mBillingService.setContext(activity);
        // setPurchaseObserver
        ResponseHandler.register(mPurchaseObserver);
        // mIsReady is set before the check, so a failed check request still counts as initialized
        // and restart will not retry it.
        mIsReady = true;
        // Check billingSupported
        mBillingSupported = false;
        // No check is requested for other market codes, so onBillingSupported is not triggered
        // from here and purchaseItem keeps choosing by the flags as they were.
        if (Platform.getInstance().getMarketCode() == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
            // A false return means the request could not be started; only a log follows, so
            // mCheckBillingSupported stays false and purchaseItem keeps showing the still-checking
            // dialog.
            if (!mBillingService.checkBillingSupported()) {
                MLog.e(TAG, "Cannot start checkBillingSupported.");
            }
        }
    }

    /**
     * Receives the result of the check started in initializeInAppBilling; the result is stored
     * before mCheckBillingSupported is set, so purchaseItem never sees the check as done with a
     * stale answer.
     */
    @Override
    public void onBillingSupported(boolean supported) {
        mBillingSupported = supported;
        if (mBillingSupported) {
            MLog.i(TAG, "Google in-app billing is supported.");
        } else {
            MLog.w(TAG, "Google in-app billing is not supported in this terminal.");
        }
        mCheckBillingSupported = true;
    }

    @Override
    public void launchPortalApp(Service.OnDialogComplete onComplete) throws SDKException {
        MLog.d(TAG, "################launchPortalApp#####################");

        String message = RalnevanResource.getInstance().getString("mbga_CNPlatform_launchPortalApp");

        // The API server path is used as the deep link that launchDashboardURL opens when Yes is
        // tapped.
        String url = GlobalVAR.API_SERVER_PATH;
        showPortalLaunchingDialog(message, url, onComplete);
    }

    @Override
    public void openUserProfile(String userId, Service.OnDialogComplete onComplete)
            throws SDKException {
        // The user id is appended unencoded; with user id 42 the link is API_SERVER followed by
        // /_u?u=42, and a null API_SERVER becomes the text null through String.valueOf.
        String userProfileUrl = new StringBuilder(String.valueOf(GlobalVAR.API_SERVER)).append("/_u?u=").append(userId).toString();
        String message = RalnevanResource.getInstance().getString("mbga_CNPlatform_openUserProfile");
        showPortalLaunchingDialog(message, userProfileUrl, onComplete);
    }

    /**
     * Show portal launching dialog.
     * @param message to show on the dialog.
     * @param url it will be the deep link to portal.
     * @param onComplete who call the dismiss to notify calling program.
     * @throws SDKException
     */
    private void showPortalLaunchingDialog(final String message, final String url,
            final Service.OnDialogComplete onComplete) throws SDKException {

        String title = "";
        String yes = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes");
        String no = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel");

        // An SDKException from the dialog controller is not caught here and reaches
        // launchPortalApp or openUserProfile's caller.
        ConfirmDialogController.getInstance().showConfirmYesNoDialog(
                title,
                message,
                yes,
                no,
                new ConfirmDialogController.YesNoOnClickListener() {

                    @Override
                    public void onClickYes() {
                        MLog.i(TAG, "start: launching portal app...");
                        // The caller is notified before the portal is launched, so its dismissal
                        // handling does not wait for the launch.
                        onComplete.onDismiss();
                        LaunchDashBoardItem.launchDashboardURL(ActivityStorage.getInstance()
                                .getCurrent(), ActivityStorage.getInstance().getCurrent()
                                .getApplicationContext(), url, false);
                    }

                    @Override
                    public void onClickNo() {
                        MLog.i(TAG, "canceled: downloading portal app.");
                        // Both the Yes and the cancel path call onDismiss, so the caller is
                        // always notified.
                        onComplete.onDismiss();
                    }
                });
    }

    /**
     * Show portal download dialog.
     * @param message to show on the dialog.
     * @param onComplete who call the dismiss to notify calling program.
     * @throws SDKException
     */
    private void showPortalDownloadDialog(String message,
            final Service.OnDialogComplete onComplete) throws SDKException {
        String title = "";
        String yes = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes");
        String no = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel");

        // Yes notifies the caller and then opens the download page; cancel only notifies.
        ConfirmDialogController.getInstance().showConfirmYesNoDialog(
                title,
                message,
                yes,
                no,
                new ConfirmDialogController.YesNoOnClickListener() {

                    @Override
                    public void onClickYes() {
                        MLog.i(TAG, "starting to download portal app.");
                        onComplete.onDismiss();
                        downloadPortalApp();
                    }

                    @Override
                    public void onClickNo() {
                        MLog.i(TAG, "canceled: downloading portal app.");
                        onComplete.onDismiss();
                    }
                });
    }

    /**
     * Download PortalApp from Portal server.
     */
    private void downloadPortalApp() {
        // The host suffix is cn for the CN region and tw for every other region, followed by the
        // /_announceDownload path.
        String serverName = (GlobalVAR.REGION == Ralnevan.Region.CN ? "cn" : "tw");
        String downloadPortalAppUrl = new StringBuilder("http://ralnevan.").append(serverName)
                .append("/_announceDownload").toString();
        // ACTION_VIEW with an http link is handled by whichever app on the device opens web links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadPortalAppUrl));
        ActivityStorage.getInstance().getCurrent().startActivity(intent);
    }

    @Override
    public void purchaseItem(Ralnevan.MarketCode marketCode, String orderId, String productId,
            String type, String unitPrice,
            final Service.OnDialogComplete onComplete) {

        // Three cases: check done and supported forwards the purchase; check done and unsupported
        // shows the cannot-purchase dialog; check not done yet shows the still-checking dialog.
        // Each dialog calls onDismiss when confirmed.
        if(mCheckBillingSupported && mBillingSupported){
            PurchaseController.getInstance().requestPurchase(
                    mBillingService,
                    orderId,
                    productId,
                    type,
                    unitPrice,
                    onComplete);
        }else if(mCheckBillingSupported){
            showDialogCannotPurchaseItem(onComplete);
        }else{
            showDialogCheckingBillingSupported(onComplete);
        }
    }

    /**
     * Show confirm dialog.
     * @param onComplete who call onDismiss() to notify calling program.
     */
    private void showDialogCannotPurchaseItem(final Service.OnDialogComplete onComplete) {
        final String message = RalnevanResource.getInstance().getString("mbga_CNPlatform_showDialogCannotPurchaseItem");
        String title = "";

        String ok = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes");

        // If the dialog cannot be shown, onDismiss is still called in the catch block, so the
        // caller is never left waiting; a null onComplete is skipped on both paths.
        try{
            ConfirmDialogController.getInstance().showConfirmOkDialog(
                    title,
                    message,
                    ok,
                    new ConfirmDialogController.ConfirmOnClickListener() {

                @Override
                public void onClick() {
                    MLog.i(TAG, "confirmed:" + message);
                    if(onComplete != null){
                        MLog.w(TAG, "BillingService is not supported in this console.");
                        onComplete.onDismiss();
                    }
                }
            });
        }catch(SDKException e){
            MLog.e(TAG, "showing confirm dialog error:", e);
            if(onComplete != null){
                onComplete.onDismiss();
            }
        }
    }

    /**
     * Same pattern as showDialogCannotPurchaseItem, shown while the billing-supported answer has
     * not arrived; the purchase is not queued and must be requested again.
     */
    private void showDialogCheckingBillingSupported(final Service.OnDialogComplete onComplete) {
        final String message = RalnevanResource.getInstance().getString("mbga_CNPlatform_showDialogCheckingBillingSupported");
        String title = "";

        String ok = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes");

        try{
            ConfirmDialogController.getInstance().showConfirmOkDialog(
                    title,
                    message,
                    ok,
                    new ConfirmDialogController.ConfirmOnClickListener() {

                @Override
                public void onClick() {
                    MLog.i(TAG, "confirmed:" + message);
                    if(onComplete != null){
                        MLog.w(TAG, "checkBillingSupported is running.");
                        onComplete.onDismiss();
                    }
                }
            });
        }catch(SDKException e){
            MLog.e(TAG, "showing confirm dialog error:", e);
            if(onComplete != null){
                onComplete.onDismiss();
            }
        }
    }

}
