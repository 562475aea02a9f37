/*
 * Wraps a single CNWebDialog in a controller that the SDK uses to load pages, show and dismiss the
 * dialog, and answer commands the page sends back as URLs. createWebDialog builds the dialog on
 * the activity ActivityStorage reports as current, turns off cancelling on outside touches and
 * applies any registered close button. loadUrl always builds a fresh dialog, while show reuses the
 * existing one until dismiss clears it. LoginController sets the SDK cookies before every load or
 * show. Each handle method parses the command URL into a Bundle, then probes installed apps, opens
 * an external app, or starts a purchase and later reloads a completion page.
 */
package com.ralnevan.android.cn;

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
 * This class is the controller of the CNWebDialog.
 * 
 */
public class CNWebDialogController extends WebDialogController {

	private static final String TAG = "CNWebDialogController";

	private CNWebDialog mWebDialog;

	/**
	 * Resource id of the close button; 0 means none has been registered, and createWebDialog then
	 * leaves the button alone.
	 */
	int mCloseButtonResourceId = 0;

	@SuppressWarnings("deprecation")
	public CNWebDialogController() throws SDKException {
		MLog.v(TAG, "constructor of CNWebDialogController called");
		createWebDialog();
	}

	public void loadUrl(String url, LoadUrlOption loadUrlOption)
			throws SDKException {
		// A visible dialog is dismissed and then replaced, so each loadUrl call starts on a new
		// dialog instance with no old page state.
		if (mWebDialog != null && mWebDialog.isShowing()) {
			mWebDialog.dismiss();
		}
		createWebDialog();
		if (loadUrlOption == null) {
			// A null option falls back to a default LoadUrlOption, so the dialog always receives
			// one.
			loadUrlOption = new LoadUrlOption();
		}
		LoginController logCon = LoginController.getInstance();
		// Cookies are set after the new dialog exists but before the load, so the first request
		// carries the SDK session.
		logCon.setSDKCookies();
		mWebDialog.loadUrl(url, loadUrlOption);
		MLog.v(TAG, "loading url:" + url);
	}

	public synchronized void show() throws SDKException {
		// Unlike loadUrl, show keeps an existing dialog and only dismisses it first if it is
		// visible; a new one is built only after dismiss has cleared the field.
		if (mWebDialog != null) {
			if (mWebDialog.isShowing()) {
				mWebDialog.dismiss();
			}
		} else {
			createWebDialog();
		}
		LoginController logCon = LoginController.getInstance();
		logCon.setSDKCookies();
		mWebDialog.showDialog();
	}

	public synchronized void dismiss() {
		if (mWebDialog != null && mWebDialog.isShowing()) {
			// The field is cleared only when the dialog was showing; a hidden dialog stays
			// referenced and show will reuse it.
			mWebDialog.dismiss();
			mWebDialog = null;
		}
	}

	public void registerResources(int attrCloseButton) {
		// Storing the id first means every dialog createWebDialog builds later picks it up, and
		// the current dialog is updated at once.
		mCloseButtonResourceId = attrCloseButton;
		if (mWebDialog != null) {
			mWebDialog.setCloseButton(mCloseButtonResourceId);
		}
	}

	@SuppressWarnings("deprecation")
	private void createWebDialog() {
		try {
			// If the constructor throws, the exception is only logged and mWebDialog keeps its
			// previous value, which may be null.
			mWebDialog = new CNWebDialog(ActivityStorage.getInstance()
					.getCurrent());
			mWebDialog.setCanceledOnTouchOutside(false);
			if (mCloseButtonResourceId != 0) {
				mWebDialog.setCloseButton(mCloseButtonResourceId);
			}
		} catch (SDKException e) {
			MLog.e(TAG, "createWebDialog error:", e);
		}
	}

	@Override
	public void handleLaunchingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);

		// Replies to the page with whether the URL in the "url" parameter can be launched; nothing
		// happens if the command has no "url".
		if (urlBundle.containsKey("url")) {
			String outUrl = urlBundle.getString("url");
			Uri uri = Uri.parse(outUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			// get apps that can handle this intent
			PackageManager packageManager = ActivityStorage.getInstance()
					.getCurrent().getPackageManager();
			List<ResolveInfo> installAppList = packageManager
					.queryIntentActivities(intent, 0);
			MLog.d(TAG, "installAppList" + installAppList);
			List<String> packageNameList = new ArrayList<String>();
			for (ResolveInfo app : installAppList) {
				packageNameList.add(app.activityInfo.packageName);
			}

			// get app list in command
			String[] appNames = null;
			if (urlBundle.containsKey("packages")) {
				String appNamesString = urlBundle.getString("packages");
				if (appNamesString != null && appNamesString.length() > 0) {
					// The "packages" parameter is a colon-separated list in order of preference;
					// an absent or empty value leaves appNames null.
					appNames = appNamesString.split(":");
				}
			}

			// check the first available app that can handle this intent
			int canlaunch = 0;
			// canlaunch is the 1-based position of the first listed package that can view the URI,
			// or 0 if none can; with no list it is 1 if any app can. For example, packages "a:b:c"
			// with only b installed gives 2.
			if (appNames != null) {
				for (int i = 0; i < appNames.length; i++) {
					String packageName = appNames[i];
					MLog.d(TAG, "packageName=" + packageName);
					if (packageNameList.contains(packageName)) {
						canlaunch = i + 1;
						break;
					}

				}
			} else {
				if (packageNameList.size() > 0) {
					canlaunch = 1;
				}
			}

			// callback
			String url2 = "javascript:can_launch(" + canlaunch + ");";
			LoadUrlOption loadUrlOption = new LoadUrlOption();
			loadUrlOption.showProgress = true;
			// The answer is delivered as a javascript: URL run in the dialog with the web view
			// hidden, so the page's can_launch function receives the number.
			loadUrlOption.showWebView = false;
			loadUrlOption.checkTimeout = true;
			loadUrlOption.waitingForNgCommand = false;
			mWebDialog.loadUrl(url2, loadUrlOption);
			MLog.v(TAG, "loading url:" + url2);
		}
	}

	@Override
	public void handleOutgoingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);

		if (urlBundle.containsKey("url")) {
			Activity gameActivity = ActivityStorage.getInstance().getCurrent();
			String outUrl = urlBundle.getString("url");
			Uri uri = Uri.parse(outUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			String gameId = Platform.getInstance().getAppId();
			// The scheme "ralnevan-cn-" plus the app id completes login with the current user id
			// and stops there; the plain scheme "ralnevan-cn" gets the game's own package name
			// appended as a packageName parameter before launching.
			if (intent.getScheme().equals("ralnevan-cn-" + gameId)) {
				try {
					LoginController.getInstance().onLoginComplete(
							Platform.getInstance().getUserId());
				} catch (SDKException e) {
					e.printStackTrace();
				}
				return;
			} else if(intent.getScheme().equals("ralnevan-cn")){
				
				uri = Uri.parse(outUrl + "&packageName=" + gameActivity.getComponentName().getPackageName());
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}		
			
			// compose the new intent
			MLog.d(TAG, "handleNgcoreCommand out uri=" + uri);
			MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);

			// get apps that can handle this intent

			PackageManager packageManager = gameActivity.getPackageManager();
			List<ResolveInfo> installAppList = packageManager
					.queryIntentActivities(intent, 0);
			MLog.d(TAG, "installAppList" + installAppList);
			List<String> packageNameList = new ArrayList<String>();
			for (ResolveInfo app : installAppList) {
				packageNameList.add(app.activityInfo.packageName);
				MLog.d(TAG,
						" packageNameList.add("
								+ app.activityInfo.packageName);
			}

			// get app list in command
			String[] appNames = null;
			if (urlBundle.containsKey("packages")) {
				String appNamesString = urlBundle.getString("packages");
				if (appNamesString != null && appNamesString.length() > 0) {
					appNames = appNamesString.split(":");
				}
			}

			// check the first available app that can handle this intent
			if (appNames == null) {
				if (packageNameList.size() > 0) {
					gameActivity.startActivity(intent);
				}
			} else {
				for (int i = 0; i < appNames.length; i++) {
					String packageName = appNames[i];
					MLog.d(TAG, "startActivity packageName=" + packageName);
					if (packageNameList.contains(packageName)) {
						MLog.d(TAG, "startActivity packageName found");
						intent.setPackage(packageName);
						gameActivity.startActivity(intent);
						break;
					}
				}
			}
		}
	}

	@Override
	public void handleInAppBillingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		// A purchase starts only when the command carries order_id; product_id, type and
		// unit_price are passed along as read, possibly null.
		if (urlBundle.containsKey("order_id")) {
			String orderId = urlBundle.getString("order_id");
			String productId = urlBundle.getString("product_id");
			String meta = urlBundle.getString("type");
			String priceString = urlBundle.getString("unit_price");
			urlBundle.getString("location");
			Platform.getInstance().purchaseItem(orderId, productId, meta,
					priceString, new Service.OnDialogComplete() {
						@Override
						public void onDismiss() {
							// When the purchase dialog closes, cookies are refreshed and the coin
							// completion page under the web URL is shown without a timeout check;
							// nothing loads if the dialog has been cleared.
							if (mWebDialog != null) {
		                        try {
		                            LoginController.getInstance().setSDKCookies();
		                            String coinCompleteUrl = ServerConfig.getInstance()
		                                    .getWebUrl() + "/_coin_vc_done";
		                            LoadUrlOption loadUrlOption = new LoadUrlOption();
		                            loadUrlOption.showWebView = true;
		                            loadUrlOption.checkTimeout = false;
		                            mWebDialog.loadUrl(coinCompleteUrl, loadUrlOption);
		                        } catch (SDKException e) {
		                            MLog.w(TAG, "cannot show coin purchase complete page.", e);
		                        }
							}
						}
					});
		}
	}

	@Override
	public void onPause() {
		if (mWebDialog!=null) {
			mWebDialog.onPause();
		}
		
	}

	public void handleUsersPickedResponse(String url) {
		MLog.d(TAG, "CNWebDialogController::handleUsersPickedResponse");		
		// Dismisses the dialog but keeps the reference, unlike dismiss, so a later show reuses
		// this instance.
		mWebDialog.dismiss();
	}

}
