/*
 * Manages one JPWebDialog over the current activity and handles three kinds of callback URLs
 * raised by its web content. The shared state is mWebDialog plus the close-button resource id,
 * which is applied again to every dialog that createWebDialog builds. handleLaunchingResponse
 * reports back to the page, through a javascript: URL, whether an installed app can open a target
 * URL. handleOutgoingResponse launches that app, or treats this app's own scheme as login
 * completion. handleInAppBillingResponse starts a platform purchase and loads a completion page
 * once the purchase dialog closes.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * JP implementation of the generic WebDialogController.
 */
public class JPWebDialogController extends WebDialogController {
    private static final String TAG = "JPWebDialogController";
    /**
     * Replaced by each createWebDialog call and set to null by dismiss() only when it was showing.
     */
    private JPWebDialog mWebDialog = null;
    /**
     * Zero means no close button was registered; the id is kept so that dialogs created later get
     * the same button.
     */
    int mCloseButtonResourceId = 0;
    static final int CONNECTION_TIMEOUT = 10000;

    /**
     * Building the dialog here lets registerResources and show() act before the first loadUrl; it
     * binds to whatever activity ActivityStorage holds as current.
     */
    public JPWebDialogController() throws SDKException {
        MLog.v(TAG, "constructor of JPWebDialogController called");
        createWebDialog();
    }

    @Override
    public void loadUrl(String url, LoadUrlOption option) throws SDKException {
        if (mWebDialog != null && mWebDialog.isShowing()) {
            mWebDialog.dismiss();
        }
        createWebDialog();
        LoadUrlOption loadUrlOption = (option==null? new LoadUrlOption():option);
        LoginController.getInstance().setSDKCookies();
        mWebDialog.loadUrl(url, loadUrlOption);
        MLog.v(TAG, "loading url:" + url);
    }

    @Override
    public synchronized void show() throws SDKException {
        if (mWebDialog != null && mWebDialog.isShowing()) {
            mWebDialog.dismiss();
        }
        LoginController.getInstance().setSDKCookies();
        // mWebDialog is null here if dismiss() ran without a later loadUrl, or if createWebDialog
        // failed to build it; nothing is shown then.
        if (mWebDialog != null) {
            mWebDialog.showDialog();
        }
    }

    @Override
    public synchronized void dismiss() {
        if (mWebDialog != null && mWebDialog.isShowing()) {
            mWebDialog.dismiss();
            mWebDialog = null;
        }
    }

    @Override
    public void registerResources(int closeButtonResourceId) {
        mCloseButtonResourceId = closeButtonResourceId;
        if (mWebDialog != null) {
            mWebDialog.setCloseButton(mCloseButtonResourceId);
        }
    }

    /**
     * If JPWebDialog construction throws SDKException, the error is only logged and mWebDialog
     * keeps its previous value. Touches outside the dialog do not cancel it.
     */
    private void createWebDialog() {
        try{
            mWebDialog = new JPWebDialog(ActivityStorage.getInstance().getCurrent());
            mWebDialog.setCanceledOnTouchOutside(false);
            if(mCloseButtonResourceId!=0){
                mWebDialog.setCloseButton(mCloseButtonResourceId);
            }
        } catch (SDKException e) {
            MLog.e(TAG, "createWebDialog error:", e);
        }
    }

    @Override
    public void handleLaunchingResponse(String url) {
        String[] packageList = null;
        Bundle urlBundle = UrlUtils.parseUrl(url);
        MLog.d(TAG, "urlBundle=" + urlBundle);
        if (urlBundle.containsKey("url")) {
            String ralnevanUrl = urlBundle.getString("url");
            Uri mUri = Uri.parse(ralnevanUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
            PackageManager pm = ActivityStorage.getInstance().getCurrent().getPackageManager();
            List<ResolveInfo> installAppList = pm.queryIntentActivities(intent, 0);
            MLog.d(TAG, "installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo resolveInfo : installAppList) {
                packageNameList.add(resolveInfo.activityInfo.packageName);
            }

            // check packages
            if (urlBundle.containsKey("packages")) {
                // "packages" is a colon-separated list in order of preference; an empty or absent
                // value means any handler will do.
                String packages = urlBundle.getString("packages");
                if (packages != null && packages.length() > 0) {
                    packageList = packages.split(":");
                }
            }
            // 0 means nothing can launch; otherwise it is the 1-based index of the first listed
            // package that is installed. Example: packages "a:b:c" with only b installed gives 2.
            // With no list, any resolving activity gives 1.
            int canlaunch = 0;
            if(packageList != null) {
                for (int i = 0; i < packageList.length; i++) {
                    MLog.d(TAG, "packageName=" + packageList[i]);
                    if (packageNameList.contains(packageList[i])) {
                        canlaunch = i + 1;
                        break;
                    }
                }
            } else {
                if(packageNameList.size() > 0) {
                    canlaunch = 1;
                }
            }

            // The answer goes back as JavaScript run in the dialog, with the web view hidden,
            // progress shown and the timeout check on.
            String canLaunchUrl = "javascript:can_launch(" + canlaunch + ");";
            LoadUrlOption option = new LoadUrlOption();
            option.showProgress = true;
            option.showWebView = false;
            option.checkTimeout = true;
            option.waitingForNgCommand = false;
            mWebDialog.loadUrl(canLaunchUrl,option);
            MLog.v(TAG,"loading url:"+canLaunchUrl);
        }
    }

    @Override
    public void handleOutgoingResponse(String url) {
        String[] packageList = null;
        Bundle urlBundle = UrlUtils.parseUrl(url);
        MLog.d(TAG, "urlBundle="+ urlBundle);
        if (urlBundle.containsKey("url")) {
            Activity activity = ActivityStorage.getInstance().getCurrent();
            String ralnevanUrl = urlBundle.getString("url");
            Uri mUri = Uri.parse(ralnevanUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
            // With an app id of 42 this is "ralnevan-jp-42".
            String schema = "ralnevan-jp-" + Platform.getInstance().getAppId();

            if (intent.getScheme().equals(schema) == false) {
                if (intent.getScheme().equals("ralnevan-jp")) {
                    // For the shared "ralnevan-jp" scheme the caller's package name is appended so
                    // the target app knows who sent it. The appended "&" assumes the url already
                    // has a query.
                    mUri = Uri.parse(ralnevanUrl+"&packageName="+activity.getComponentName().getPackageName());
                    intent = new Intent("android.intent.action.VIEW", mUri);
                }
                MLog.d(TAG, "handleNgcoreCommand out uri=" + mUri);
                MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);
                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> installAppList = pm.queryIntentActivities(intent, 0);
                MLog.d(TAG, "installAppList" + installAppList);
                List<String> packageNameList = new ArrayList<String>();
                for (ResolveInfo resolveInfo : installAppList) {
                    packageNameList.add(resolveInfo.activityInfo.packageName);
                    MLog.d(TAG, " packageNameList.add(" + resolveInfo.activityInfo.packageName);
                }

                // check packages
                if (urlBundle.containsKey("packages")) {
                    String packages = urlBundle.getString("packages");
                    if (packages != null && packages.length() > 0) {
                        packageList = packages.split(":");
                    }
                }
                // With no package list, the intent starts only if at least one activity resolves
                // it. With a list, it is pinned through setPackage to the first listed package
                // that is installed. If none of them is installed, nothing starts.
                if(packageList == null) {
                    if(packageNameList.size() > 0) {
                        activity.startActivity(intent);
                    }
                } else {
                    for (int i = 0; i < packageList.length; i++) {
                        MLog.d(TAG, "startActivity packageName=" + packageList[i]);
                        if (packageNameList.contains(packageList[i])) {
                            MLog.d(TAG, "startActivity packageName found");
                            intent.setPackage(packageList[i]);
                            activity.startActivity(intent);
                            break;
                        }
                    }
                }
            } else {
                try {
                    LoginController login = LoginController.getInstance();
                    login.onLoginComplete(Platform.getInstance().getUserId());
                } catch (SDKException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void handleInAppBillingResponse(String url) {
        // Only a query carrying "order_id" starts a purchase. product_id, type and unit_price are
        // passed as strings, and Bundle.getString gives null for any that is absent.
        Bundle urlBundle = UrlUtils.parseUrl(url);
        MLog.d(TAG, "urlBundle="+urlBundle);
        if (urlBundle.containsKey("order_id")) {
            String orderId = urlBundle.getString("order_id");
            String productId = urlBundle.getString("product_id");
            String productType = urlBundle.getString("type");
            String price = urlBundle.getString("unit_price");
            urlBundle.getString("location");
            // call platform InAppBilling
            Service.OnDialogComplete onDialogComplete = new Service.OnDialogComplete(){
                @Override
                public void onDismiss() {
                    // When the purchase dialog closes, the completion page is loaded into the
                    // existing web dialog with the web view visible and no timeout check. Cookies
                    // are refreshed first, and an SDKException only logs a warning.
                    if(mWebDialog!=null) {
                        try {
                            LoginController.getInstance().setSDKCookies();
                            String url = ServerConfig.getInstance().getWebUrl() + "/_coin_vc_done";
                            LoadUrlOption option = new LoadUrlOption();
                            option.showWebView = true;
                            option.checkTimeout = false;
                            mWebDialog.loadUrl(url, option);
                        } catch (SDKException e) {
                            MLog.w(TAG,"cannot show coin purchase complete page.", e);
                        }
                    }
                }
            };
            Platform.getInstance().purchaseItem(orderId, productId, productType, price, onDialogComplete);
        }
    }

    @Override
    public void onPause(){
        // Forwards the activity pause to the dialog; does nothing when no dialog exists.
        if(mWebDialog!=null) {
            mWebDialog.onPause();
        }
    }
}
