/*
 * Hosts a JavaScript-enabled WebView for login pages and routes what it produces to
 * LoginController or to native code. The constructor builds the WebView and a CNLoginWebViewClient
 * at once, and most methods act through that client. loadUrl applies the option's timeout,
 * progress and waiting flags before loading. Session, token, SSO, cancel, outgoing and launching
 * responses go to the LoginController singleton, while page load errors and timeouts become an
 * Error that onError sends to native code as JSON. onDestroy nulls both the WebView and the
 * client, so calls that use them unchecked, such as loadUrl, must not follow it.
 */
package com.ralnevan.android.cn;

import android.content.Context;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * CNLoginProcess runs the login pages in a WebView and forwards the
 * resulting responses to LoginController.
 */

public class CNLoginProcess {

	public static final String SMS_SEND_PREFIX = "sms:";
	public static final String SMSD_SEND_PREFIX = "smsd:";

	private static final String TAG = "CNLoginProcess";

	private Context mContext;
	private WebView mWebView;

	private CNLoginWebViewClient mWebViewClient = null;


	public CNLoginProcess(Context context) throws SDKException {
		mContext = context;
		createWebView();
	}

	/**
	 * Scroll bars are hidden, JavaScript is on and a plain WebChromeClient is set. The login
	 * client made here is kept in mWebViewClient, which all later forwarding depends on.
	 */
	private void createWebView() throws SDKException {
		mWebView = new WebView(mContext);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebViewClient = new CNLoginWebViewClient(mWebView);
		mWebView.setWebViewClient(mWebViewClient);
	}

	/**
	 * option may be null; the URL then loads with whatever timeout, progress and waiting settings
	 * the client already has.
	 */
	public void loadUrl(String url, LoadUrlOption option) {
		if (option != null) {
			if (option.checkTimeout) {
				// checkTimeout always means 30000 ms (30 s). With it false, no timeout is set
				// here.
				setTimeout(30000);
			}
			toggleProgressDialog(option.showProgress);
			setWaitingForNgCommand(option.waitingForNgCommand);
		}
		mWebViewClient.loadUrl(url);
	}


	protected void toggleProgressDialog(boolean show) {
		if (mWebViewClient != null) {
			mWebViewClient.toggleProgressDialog(show);
		}
	}

	protected void setWaitingForNgCommand(boolean waiting) {
		if (mWebViewClient != null) {
			mWebViewClient.setWaitingForNgCommand(waiting);
		}
	}

	/**
	 * Returns false when there is no client, for example after onDestroy.
	 */
	protected boolean isWaitingForNgCommand() {
		if (mWebViewClient != null) {
			return mWebViewClient.isWaitingForNgCommand();
		}
		return false;
	}

	/**
	 * The value goes to the client unchanged. A timeout handler is installed only for a positive
	 * value, so 0 or a negative number installs none here.
	 */
	public void setTimeout(int millisenconds) {
		if (mWebViewClient != null) {
			mWebViewClient.setTimeout(millisenconds);
			if (millisenconds > 0) {
				mWebViewClient.setTimeoutHandler(new CNWebViewClient.TimeoutHandler() {
					
					@Override
					public void onTimeout() {
						// The URL is used only in the log line and stays empty if the WebView has
						// already been destroyed.
						String url = "";
						if (mWebView != null) {
							url = mWebView.getUrl();
						}
						MLog.e(TAG, "WebView is timeout!:" + url);
						com.ralnevan.android.Error e = new com.ralnevan.android.Error();
						// A timeout is reported with code 500 and takes the same onError path as
						// page load errors.
						e.setCode(500);
						e.setDescription("Error.  Request timeout.");
						if (mWebViewClient != null) {
							mWebViewClient.onError(e);
						}
					}
				});
			}
		}
	}

	public void onResume() {
		try {
			// WebView.onResume is called by reflection. Each of the five listed exceptions is
			// printed and then ignored.
			WebView.class.getMethod("onResume").invoke(mWebView);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The client is paused before the WebView. Each step is skipped when its object is null.
	 */
	public void onPause() {
		if (mWebViewClient != null) {
			mWebViewClient.onPause();
		}
		if(mWebView!=null){
			try {
				mWebView.getClass().getMethod("onPause").invoke(mWebView);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops and destroys the WebView, then stops cookie syncing and shuts down the client. Both
	 * references are then nulled, so the null checks in the other methods and in the timeout
	 * handler treat them as gone.
	 */
	public void onDestroy() {
		if(mWebView!=null){
			mWebView.stopLoading();
			mWebView.destroy();
			mWebView = null;
		}
		CookieSyncManager.getInstance().stopSync();
		mWebViewClient.onDestroy();
		mWebViewClient = null;
	}

	/**
	 * Overrides the CNWebViewClient response handlers so each JSON string is logged at debug level
	 * and then forwarded to the matching LoginController method.
	 */
	public class CNLoginWebViewClient extends CNWebViewClient {

		public CNLoginWebViewClient(WebView webView) throws SDKException {
			super(webView);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		protected void handleSessionResponse(String jsonString)
				throws SDKException {
			MLog.d(TAG, "##########CNLoginDialog::handleSessionResponse"
					+ jsonString);
			LoginController.getInstance().handleSessionResponse(jsonString);
		}

		protected void handleTokenUpdateResponse(String jsonString)
				throws SDKException {
			MLog.d(TAG, "##########CNLoginDialog::handleTokenUpdateResponse"
					+ jsonString);
			LoginController.getInstance().handleTokenUpdateResponse(jsonString);
		}

		protected void handleSsoLoginResponse(String jsonString)
				throws SDKException {
			MLog.d(TAG, "##########CNLoginDialog::handleSsoLoginResponse"
					+ jsonString);
			LoginController.getInstance().handleSsoLoginResponse(jsonString);
		}

		protected void handleLoginCancelResponse(String jsonString)
				throws SDKException {
			MLog.d(TAG, "##########CNLoginDialog::handleLoginCancelResponse"
					+ jsonString);
			LoginController.getInstance().handleLoginCancelResponse(jsonString);
		}

		protected void handleOutgoingResponse(String jsonString)
				throws SDKException {
			MLog.d(TAG, "##########CNLoginDialog::handleOutgoingResponse"
					+ jsonString);
			LoginController.getInstance().handleOutgoingResponse(jsonString);
		}

		protected void handleLaunchingResponse(String jsonString)
				throws SDKException {
			MLog.d(TAG, "##########CNLoginDialog::handleLaunchingResponse"
					+ jsonString);
			LoginController.getInstance().handleLaunchingResponse(jsonString);
		}

		/**
		 * In-app billing commands are not handled in the login flow; each is logged as a warning
		 * and dropped.
		 */
		protected void handleInAppBillingResponse(String jsonString)
				throws SDKException {
			MLog.w(TAG, "Cannot handle in-app billing command:" + jsonString);
		}

		@Override
	  	protected void handleUsersPickedResponse(String jsonString) throws SDKException {
			// Not supported
	    }

		/**
		 * The WebView's errorCode and description are copied into an Error, so load failures reach
		 * native code the same way timeouts do.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			com.ralnevan.android.Error e = new com.ralnevan.android.Error();
			e.setCode(errorCode);
			e.setDescription(description);
			onError(e);
		}

		/**
		 * Builds {method: ordinal of LOGIN_DIALOG_ON_ERROR, error: e.toJson()} and passes its
		 * string to JNIProxy.callNative. As with SocialAPIs, the number sent follows the enum's
		 * declaration order, and any serialization or call failure is only logged.
		 */
		public void onError(com.ralnevan.android.Error e) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_ERROR.ordinal());
				obj.put("error", e.toJson());
				String jsonStr = obj.toString();

				JNIProxy.callNative(jsonStr);
			} catch (Exception err) {
				MLog.e(TAG, "json serialize error:", err);
			}
		}
	}
}
