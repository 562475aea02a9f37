/*
 * Manages In-App Billing state for the regional platform and opens Portal app pages through
 * confirmation dialogs. initializeInAppBilling builds the handler, purchase observer and billing
 * service, registers the observer and kicks a throttled billing-support check. onBillingSupported
 * later records the answer in two flags, and purchaseItem reads them to choose between requesting
 * a purchase, a not-supported dialog or a try-again dialog. stop tears the billing objects down
 * and clears mIsReady, and restart rebuilds them only when that flag is false. Portal requests are
 * wrapped in a custom-scheme dashboard URI, and a query of installed activities picks a launch
 * dialog or a download dialog, which report completion through onComplete.onDismiss.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.RalnevanPurchaseObserver;
import com.ralnevan.android.iab.ResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * This class provide some function in order to use In-App Billing service.
 */
public class JPPlatform implements Platform.Regional {
    // Tag for logging
    private static final String TAG = "JPPlatform";

    /**
     * Epoch milliseconds at which the last billing-support check was started; the initial 0 lies
     * far before now minus ten seconds, so the first kickCheckBillingSupported call always runs.
     */
    private long mLastCheckingBillingSupported = 0;

    /**
     * True from initializeInAppBilling until stop; restart reads it so it does not build and
     * register a second set of billing objects while the current set is live.
     */
    private boolean mIsReady;

    /**
     * A {@link Handler} for IAB service
     */
    private Handler mPurchaseHandler;

    /**
     * A {@link RalnevanPurchaseObserver} for IAB service 
     */
    private RalnevanPurchaseObserver mPurchaseObserver;

    /**
     * {@link RalnevanBillingService} for IAB service
     */
    private RalnevanBillingService mBillingService;

    /**
     * Whether the result of checkBillingSupported has been received
     */
    private boolean mCheckBillingSupported;

    /**
     * BillingSupported Flag
     */
    private boolean mBillingSupported;

    /**
     * Portal app dashboard URI
     */
    static final String PORTAL_URL_DASHBOARD = "ralnevan-jp:///dashboard";

    /**
     * Path whose query is already opened with '?', so downloadPortalApp appends its further
     * parameters with '&'.
     */
    static final String PORTAL_DOWNLOAD_URL = "/_ralnevan_portal_dl?_from=nativesdk";

    /**
     * Billing is set up immediately with the given activity, so the support check starts as soon
     * as the platform object is built; restart later takes the activity from ActivityStorage
     * instead.
     */
    public JPPlatform(Activity activity) {
        MLog.v(TAG, "constructor of JPPlatform called");
        initializeInAppBilling(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // Only a stopped instance is rebuilt; calling restart while ready leaves the registered
        // observer and the bound service as they are.
        if(!mIsReady) {
            initializeInAppBilling(ActivityStorage.getInstance().getCurrent());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // Clearing the flag first lets the next restart call rebuild the handler, observer and
        // service that are released below.
        mIsReady = false;
        ResponseHandler.unregister(mPurchaseObserver);
        mBillingService.unbind();
    }

    /**
     * method of initializing In-App Billing parameters.
     */
    private void initializeInAppBilling(Activity activity) {
        // new Handler() binds to the Looper of the calling thread and throws if that thread has
        // none, so initialization has to run on a thread with a Looper, such as the UI thread.
        mPurchaseHandler = new Handler();
        mPurchaseObserver = new RalnevanPurchaseObserver(activity, mPurchaseHandler);

        mBillingService = new RalnevanBillingService();
        mBillingService.setContext(activity);

        // The observer is registered before the check is kicked below, and stop unregisters this
        // same instance.
        ResponseHandler.register(mPurchaseObserver);

        mIsReady = true;

        kickCheckBillingSupported();
    }

    /**
     * Starts at most one billing-support check per ten seconds. With a check started at time T, a
     * call at T+5000 ms tests T < T-5000, which is false, so it is skipped; a call at T+12000 ms
     * tests T < T+2000, which is true, so it runs.
     */
    private void kickCheckBillingSupported() {
        long now = System.currentTimeMillis();
        if (mLastCheckingBillingSupported < now - (1000 * 10)) {
            mLastCheckingBillingSupported = now;
            MLog.d(TAG, "kicking checkBillingSupported.");
            // Both flags are cleared before the request, so purchaseItem shows the try-again
            // dialog until onBillingSupported reports the new answer.
            mCheckBillingSupported = false;
            mBillingSupported = false;
            Ralnevan.MarketCode code = Platform.getInstance().getMarketCode();
            // Only the Google market code starts a check. For any other code nothing here sets
            // mCheckBillingSupported, so it stays false unless onBillingSupported is called.
            if (code == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
                if (!mBillingService.checkBillingSupported()) {
                    MLog.e(TAG, "Cannot start checkBillingSupported.");
                }
            } 
        } else {
            MLog.d(TAG, "skip checkBillingSupported at this time.");
        }
    }

    /**
     * Stores the support result before marking the check as done, so the checked flag is set only
     * after the value it guards.
     */
    @Override
    public void onBillingSupported(boolean isBillingSupported) {
        mBillingSupported = isBillingSupported;
        if (mBillingSupported) {
            MLog.i(TAG, "Google in-app billing is supported.");
        } else {
            MLog.w(TAG, "Google in-app billing is not supported in this terminal.");

        }
        mCheckBillingSupported = true;
    }

    /**
     * Launch Portal app.
     * 
     * if Sandbox mode, show dialog remaining not supported in Sandbox mode.
     * otherwise, launch the Portal app or offer to download it.
     */
    @Override
    public void launchPortalApp(Service.OnDialogComplete onComplete) throws SDKException {
        // In sandbox mode only an informational OK dialog is shown, and no URL is built.
        if (ServerConfig.getInstance().getServerMode() == Ralnevan.ServerMode.SANDBOX) {
            String message = "この機能はSandbox上では確認できません"; // notify you can't use on Sandbox mode.
            showSandBoxNotifyMessage(message, onComplete);
        } else {
            // The web root with a trailing slash is the page opened in the Portal app's dashboard.
            String url = ServerConfig.getInstance().getWebUrl() + "/";
            String explainDownload = "モバゲーアプリをダウンロードしますか？";
            String explainLaunch = "モバゲーアプリを開きます。";
            launchPortalAppWithUrl(url, explainDownload, explainLaunch, onComplete);
        }
    }

    /**
     * Open user profile page.
     * 
     * if Sandbox mode, show dialog remaining not supported in Sandbox mode.
     * otherwise, open it in the Portal app or offer to download the app.
     */
    @Override
    public void openUserProfile(String userId, Service.OnDialogComplete onComplete) throws SDKException {
        if (ServerConfig.getInstance().getServerMode() == Ralnevan.ServerMode.SANDBOX) {
            String message = "この機能はSandbox上では確認できません"; // notify you can't use on Sandbox mode.
            showSandBoxNotifyMessage(message, onComplete);
        } else {
            // userId is appended as is here. The whole URL is percent-encoded later in
            // launchPortalAppWithUrl, so for userId 42 the part '/_u?u=42' becomes
            // '%2F_u%3Fu%3D42' inside the dashboard URI.
            String url = ServerConfig.getInstance().getWebUrl() + "/_u?u=" + userId;

            String explainDownload = "プロフィールページを開くにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？";
            String explainLaunch = "モバゲーアプリでプロフィールページを開きます。";
            launchPortalAppWithUrl(url, explainDownload, explainLaunch, onComplete);
        }
    }

    /**
     * check whether Portal app is installed or not,
     * and show dialog according to it.
     * 
     * @param launchUrl
     *      url of each page
     * @param explainDownload
     *      explanation of downloading portal app
     * @param explainLaunch
     *      explanation of opening portal app   
     */
    private void launchPortalAppWithUrl(String launchUrl, String explainDownload, String explainLaunch, Service.OnDialogComplete onComplete) throws SDKException {
        String url = null;
        try {
            // Encoding turns the page URL into a single query value: characters such as ':', '/',
            // '?' and '&' become percent escapes, so they cannot split the dashboard URI's own
            // query.
            url = URLEncoder.encode(launchUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        String portalUrl = PORTAL_URL_DASHBOARD + "?url=" + url;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(portalUrl));

        // An empty list means no installed activity handles the custom-scheme dashboard URI; that
        // case offers the download, while any match offers to launch.
        List<ResolveInfo> activities = ActivityStorage.getInstance().getCurrent().getPackageManager().queryIntentActivities(intent, 0);
        if (activities.isEmpty()) {
            // need to show download dialog
            showPortalDownloadDialog(explainDownload, onComplete);
        } else {
            // need to show launch dialog & if ok open url
            showPortalLaunchingDialog(explainLaunch, explainDownload, intent, onComplete);
        }
    }

    /**
     * show dialog asking whether launching portal app or not
     */
    private void showPortalLaunchingDialog(String explainLaunch, final String explainDownload, final Intent intent, final Service.OnDialogComplete onComplete) throws SDKException {
        String title = "";
        String okButtonName = "OK";
        String cancelButtonName = "キャンセル";

        // Yes starts the intent that was already built and checked; No only reports completion.
        ConfirmDialogController.getInstance().showConfirmYesNoDialog(
                title,
                explainLaunch,
                okButtonName,
                cancelButtonName,
                new ConfirmDialogController.YesNoOnClickListener() {
                    @Override
                    public void onClickYes() {
                        MLog.i(TAG, "start: launching portal app...");
                        try {
                            // onDismiss runs only after startActivity returns. If the handler has
                            // disappeared between the earlier query and this click,
                            // ActivityNotFoundException falls back to offering the download
                            // instead.
                            ActivityStorage.getInstance().getCurrent().startActivity(intent);
                            onComplete.onDismiss();
                        } catch (ActivityNotFoundException anfe) {
                            try {
                                showPortalDownloadDialog(explainDownload, onComplete);
                            } catch (SDKException e) {
                                // If even the download dialog cannot be shown, completion is still
                                // reported so the caller is not left waiting.
                                e.printStackTrace();
                                onComplete.onDismiss();
                            }
                        }
                    }
                    @Override
                    public void onClickNo() {
                        MLog.i(TAG, "canceled: downloading portal app.");
                        onComplete.onDismiss();
                    }
            });
    }

    /**
     * show dialog asking downloading portal app or not
     */
    private void showPortalDownloadDialog(String explainDownload, final Service.OnDialogComplete onComplete) throws SDKException {
        String title = "";
        String okButtonName = "OK";
        String cancelButtonName = "キャンセル";

        ConfirmDialogController.getInstance().showConfirmYesNoDialog(
                title,
                explainDownload,
                okButtonName,
                cancelButtonName,
                new ConfirmDialogController.YesNoOnClickListener() {
                    @Override
                    public void onClickYes() {
                        MLog.i(TAG, "starting to download portal app.");
                        // Completion is reported before the activity for the download page is
                        // started.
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
     * show message dialog for the reason why you can't use on sandbox mode
     */
    private void showSandBoxNotifyMessage(String message, final Service.OnDialogComplete onComplete) throws SDKException {
        // dialog with "OK" button & message
        String title = "";
        String okButtonName = "OK";

        try {
            ConfirmDialogController.getInstance().showConfirmOkDialog(
                    title,
                    message,
                    okButtonName,
                    new ConfirmDialogController.ConfirmOnClickListener() {
                        @Override
                        public void onClick() {
                            onComplete.onDismiss();
                        }
                    });
        } catch (SDKException e) {
            MLog.e(TAG, "showing confirm dialog error:", e);
        }
    }

    /**
     * launch activity for downloading portal app
     */
    private void downloadPortalApp() {
        // Builds the download page URL and opens it with an ACTION_VIEW intent. For app id 123,
        // user id 42 and the Google market code, the result is the web root followed by
        // '/_ralnevan_portal_dl?_from=nativesdk&via_game_id=123&user_id=42&market=amkt'.
        Platform platform = null;
        try {
            platform = Platform.getInstance();
            Ralnevan.MarketCode marketCode = platform.getMarketCode();
            String market = null;
            // The market parameter is 'amkt' for the Google market code and a second fixed tag for
            // every other code.
            if (marketCode == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
                market = "amkt";
            } else {
                market = "dena";
            }
            String userId = Platform.getInstance().getUserId();
            String appId = Platform.getInstance().getAppId();

            String downloadUrl = ServerConfig.getInstance().getWebUrl() + 
                    PORTAL_DOWNLOAD_URL + 
                    "&via_game_id=" + appId +
                    "&user_id=" + userId +
                    "&market=" + market;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            ActivityStorage.getInstance().getCurrent().startActivity(intent);
        } catch (SDKException e) {
            e.printStackTrace();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void purchaseItem(Ralnevan.MarketCode marketCode, String sku, String ralnevanToken, String productType, String currencyCode, Service.OnDialogComplete onComplete) {
        // Three cases. Checked and supported requests the purchase. Checked but unsupported shows
        // the not-supported dialog. Not yet checked shows the try-again dialog, because no answer
        // from onBillingSupported has been recorded since the last kick.
        if (mCheckBillingSupported && mBillingSupported) {
            PurchaseController.getInstance().requestPurchase(mBillingService, sku, ralnevanToken, productType, currencyCode, onComplete);
        } else if (mCheckBillingSupported) {
            showDialogCannotPurchaseItem(onComplete);
        } else {
            showDialogCheckingBillingSupported(onComplete);
        }
    }

    /**
     * Display error dialog if this terminal dosen't support In-App Billing
     */
    private void showDialogCannotPurchaseItem(final Service.OnDialogComplete onComplete) {
        // A fresh check is kicked so a later purchase attempt can pick up a changed answer. When
        // the ten-second throttle lets it run, it also clears both flags, so the next purchaseItem
        // call shows the try-again dialog until the new answer arrives.
        kickCheckBillingSupported();
        String title = "";
        String okButtonName = "OK";
        final String message = "この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。";
        try {
            ConfirmDialogController.getInstance().showConfirmOkDialog(
                    title,
                    message,
                    okButtonName,
                    new ConfirmDialogController.ConfirmOnClickListener() {
                        @Override
                        public void onClick() {
                            MLog.i(TAG, "confirmed:" + message);
                            // onComplete may be null here; the dialog then just closes without a
                            // callback.
                            if (onComplete != null) {
                                MLog.w(TAG, "BillingService is not supported in this console.");
                                onComplete.onDismiss();
                            }
                        }
                    });
        } catch (SDKException e) {
            // If the dialog cannot be shown, completion is reported at once so the caller is not
            // left waiting.
            MLog.e(TAG, "showing confirm dialog error:", e);
            if (onComplete != null) {
                onComplete.onDismiss();
            }
        }
    }

    /**
     * Display dialog asking to retry the purchase while checkBillingSupported is still running
     */
    private void showDialogCheckingBillingSupported(final Service.OnDialogComplete onComplete) {
        String title = "";
        String okButtonName = "OK";
        // Unlike the not-supported dialog, this path does not kick a new check; it only asks the
        // user to press the purchase button again later.
        final String message = "購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。";
        try {
            ConfirmDialogController.getInstance().showConfirmOkDialog(
                    title,
                    message,
                    okButtonName,
                    new ConfirmDialogController.ConfirmOnClickListener() {
                        @Override
                        public void onClick() {
                            MLog.i(TAG, "confirmed:" + message);
                            if (onComplete != null) {
                                MLog.w(TAG, "checkBillingSupported is running.");
                                onComplete.onDismiss();
                            }
                        }
                    });
        } catch (SDKException e) {
            MLog.e(TAG, "showing confirm dialog error:", e);
            if (onComplete != null) {
                onComplete.onDismiss();
            }
        }
    }
}
