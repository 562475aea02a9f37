/*
 * Modal dialog that hosts a CNUIWebView and passes its events to native code as JSON through
 * JNIProxy.callNative. The web view and its CNDialogWebViewClient are built in the constructor, so
 * loadUrl can set the timeout, progress and NG_COMMAND waiting before the dialog is shown. The
 * layout is built in onCreate, which runs on the first show, and showDialog attaches the optional
 * close-button bar and the web view once. Timeouts and load errors go to native code as
 * WEBVIEW_DIALOG_ON_ERROR, commands parsed from ngcore URLs as WEBVIEW_DIALOG_ON_NG_COMMAND, and
 * each dismissal as WEBVIEW_DIALOG_ON_DISMISS. Outgoing, launching, billing and users-picked
 * responses go to WebDialogController.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.Platform;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.cn.widget.CNUIWebView;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Web dialog for CNPlatform.
 */
public class CNWebDialog extends Dialog {
    private static final String TAG = "CNWebDialog";
    private WebView mWebView;
    private CNDialogWebViewClient mWebViewClient;
    private LinearLayout mContent;
    private LinearLayout mCloseButtonSet;
    /**
     * Guards showDialog so the close bar and web view are added to mContent only once; Android
     * throws if a view that already has a parent is added again.
     */
    private boolean hasAddedWebView = false;

    /**
     * Width and height before scaling by screen density in onCreate; the portrait pair is the
     * landscape pair swapped.
     */
    static final float[] DIMENSIONS_LANDSCAPE = { 440, 280 };
    static final float[] DIMENSIONS_PORTRAIT = { 280, 440 };
    private boolean isPortrateLayout;

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException.
     */
    public CNWebDialog(Context context) throws SDKException {
        super(context);
        mCloseButtonSet = null;
        setOwnerActivity((Activity) context);
        // The web view and client exist from construction on, so loadUrl and the delegating
        // setters work before the dialog is first shown.
        createWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContent = new LinearLayout(this.getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);

        setTitle();

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final float scale = metrics.density;
        MLog.v(TAG, "display scale=" + scale);
        // Portrait is chosen only when width is less than height; a square display gets the
        // landscape size.
        float[] dimensions = ((display.getWidth() < display.getHeight()) ? DIMENSIONS_PORTRAIT
                : DIMENSIONS_LANDSCAPE);

        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5 the landscape
        // size is 440*1.5+0.5 = 660.5, giving 660, by 280*1.5+0.5 = 420.5, giving 420.
        addContentView(mContent, new FrameLayout.LayoutParams((int) (dimensions[0] * scale + 0.5f),
                (int) (dimensions[1] * scale + 0.5f)));
        isPortrateLayout = ((display.getWidth() < display.getHeight()) ? true : false);

        // Every way of closing, including the close button and dismiss(), sends one dismiss
        // message to native code; serialization errors are only logged.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MLog.i("OnDismissListener", "onDismiss");
                try {
                    JSONObject json = new JSONObject();
                    // The enum ordinal is what native code receives, so reordering NativeFunctions
                    // changes the number sent.
                    json.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_DISMISS.ordinal());
                    JNIProxy.callNative(json.toString());
                } catch (Exception e) {
                    MLog.e(TAG, "json serialize error:", e);
                }
            }
        });
    }

    private void setTitle() {
        // Android requires window features to be requested before content is added, which is why
        // onCreate calls this before addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Create WebView.
     * 1. Create UIWebView
     * 2. Create CNWebViewClient
     * 3. Set the CNWebViewClient to the UIWebView
     * @throws SDKException
     */
    private void createWebView() throws SDKException {
        mWebView = new CNUIWebView(this.getContext());
        mWebViewClient = new CNDialogWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
    }

    /**
     * With a null option only the URL is loaded; timeout, visibility, progress and command waiting
     * keep their previous settings.
     */
    public void loadUrl(String url, LoadUrlOption option) {
        /*
         * Set option.
         * If option is null, the url is loaded without changing any settings.
         */
	if (option != null) {
	    // Set timeout.
	    if (option.checkTimeout) {
		// Checking on passes 30000 to the client; checking off passes 0.
		setTimeout(30000);
	    } else {
		setTimeout(0);
	    }

	    // Show web view.
	    if (option.showWebView) {
		showDialog();
	    }

	    // Set progress visibility.
	    toggleProgressDialog(option.showProgress);

            // set waiting for NG_COMMAND
            setWaitingForNgCommand(option.waitingForNgCommand);
	}

	// The load goes through the client rather than the WebView directly.
	mWebViewClient.loadUrl(url);
    }

    /**
     * Show web view.
     */
    public void showDialog() {
        // show() runs onCreate on the first call, which creates mContent; the views can only be
        // added after it.
        show();

        if (!hasAddedWebView) {
            // The bar is attached only if setCloseButton ran before the first showDialog; mContent
            // is vertical, so the bar sits above the web view.
            if (mCloseButtonSet != null) {
                mContent.addView(mCloseButtonSet);
            }
            mContent.addView(mWebView);
            hasAddedWebView = true;
        }
    }

    /**
     * This setter and the two below do nothing, or return false, after dismiss has set the client
     * to null.
     */
    protected void toggleProgressDialog(boolean shouldShow) {
        if (mWebViewClient != null) {
            mWebViewClient.toggleProgressDialog(shouldShow);
        }
    }

    protected void setWaitingForNgCommand(boolean waiting) {
        if (mWebViewClient != null) {
            mWebViewClient.setWaitingForNgCommand(waiting);
        }
    }

    protected boolean isWaitingForNgCommand() {
        if (mWebViewClient != null) {
            return mWebViewClient.isWaitingForNgCommand();
        }

        return false;
    }

    /**
     * Set timeout for page loading; on timeout an error is reported.
     * @param timeoutInterval The timeout interval
     */
    public void setTimeout(int timeoutInterval) {
        // Each call installs a new timeout handler, replacing the previous one along with the
        // interval.
        if (mWebViewClient != null) {
            mWebViewClient.setTimeout(timeoutInterval);
            mWebViewClient.setTimeoutHandler(new CNWebViewClient.TimeoutHandler() {

                @Override
                public void onTimeout() {
                    String urlString = "";
                    // The logged URL stays empty when the web view has already been released by
                    // dismiss.
                    if (mWebView != null) {
                        urlString = mWebView.getUrl();
                    }

                    MLog.e(TAG, "WebView is timeout!:" + urlString);
                    // A timeout is reported the same way as a load error, with code 500, through
                    // the client's onError.
                    com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                    error.setCode(500);
                    error.setDescription("Error.  Request timeout.");
                    if (mWebViewClient != null) {
                        ((CNDialogWebViewClient)mWebViewClient).onError(error);
                    }
                }
            });
        }
    }

    /**
     * Set close button for mWebview.
     * @param drawableResId the drawable id for the close button.
     */
    public void setCloseButton(int drawableResId ) {
        // Each call builds a new bar that replaces the previous one; clicking the button dismisses
        // the whole dialog.
        ImageButton closeButton = new ImageButton(this.getContext());
        closeButton.setImageResource(drawableResId);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setAdjustViewBounds(true);
        // With adjustViewBounds on, the image is scaled to fit within 45 by 45 pixels while
        // keeping its proportions.
        closeButton.setMaxHeight(45);
        closeButton.setMaxWidth(45);
        // A background resource of 0 removes the default button background, so only the image
        // shows on the coloured bar.
        closeButton.setBackgroundResource(0);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT ,LinearLayout.LayoutParams.WRAP_CONTENT);

        mCloseButtonSet = new LinearLayout(this.getContext());
        mCloseButtonSet.setGravity(Gravity.RIGHT);
        mCloseButtonSet.addView(closeButton, buttonLayoutParams);
        mCloseButtonSet.setBackgroundColor(Color.rgb(32, 93, 166));
        mCloseButtonSet.setPadding(0, 0, 0, 0);
    }

    /**
     * The web view is paused, destroyed and dropped, the client is released, and the window is
     * closed, which tells native code through the OnDismissListener. A second call finds nothing
     * left to release.
     */
    @Override
    public void dismiss() {
        // The web view is paused before it is destroyed; the fields are then nulled so later calls
        // to the delegating methods do nothing.
        tryPausingWebView();
        if (mWebView != null) {
            mWebView.destroy();
        }

        mWebView = null;
        if (mWebViewClient != null) {
            mWebViewClient.onDestroy();
        }
        mWebViewClient = null;
        // super.dismiss() closes the window, which fires the dismiss listener set in onCreate.
        super.dismiss();
    }

    // Calls WebView.onPause() by reflection.
    @SuppressWarnings("rawtypes")
    private void tryPausingWebView() {
        // onPause is looked up at run time; if it cannot be found or invoked, the stack trace is
        // printed and dismissal continues.
        if (mWebView != null) {
            try {
                Class c = mWebView.getClass();
                Method m = c.getMethod("onPause");
                m.invoke(mWebView);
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
     * Only the client is paused here; the web view itself is paused only by dismiss.
     */
    public void onPause() {
        if (mWebViewClient != null) {
            mWebViewClient.onPause();
        }
    }

    /* Handle some key patches relating with devices */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key event consumed by the device-specific patch is reported as handled and never
        // reaches the dialog's normal key handling.
        if (Platform.dispatchKeyEventDeviceDependPatch(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Client that turns page callbacks into JSON messages for native code or into
     * WebDialogController calls; it is an inner class, so it can reach the dialog's fields.
     */
    public class CNDialogWebViewClient extends CNWebViewClient {

        public CNDialogWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        protected void handleNgcoreCommand(String url, Bundle bundle) throws SDKException {
            // The base class handles the command first; the command name and parameters are then
            // sent to native code.
            super.handleNgcoreCommand(url, bundle);

            Uri uri = Uri.parse(url);

            String command = uri.getPath();
            // A leading slash is removed, so the path /close becomes the command close.
            if (command.indexOf("/") == 0) {
                command = command.substring(1, command.length());
            }

            // The fragment is taken in its encoded form and handed to parseFragment to build the
            // parameter map.
            String fragment = uri.getEncodedFragment();
            HashMap<String, String> paramMap = parseFragment(fragment);

            handleOnNgCommand(command, paramMap);
        }

        /*
         * Notify calling program for receiving NG_COMMAND command event.
         */
        void handleOnNgCommand(String command, HashMap<String, String> hashMap) {
            // Sends a JSON object with method, command and params; for command close with a=1 it
            // is the NG_COMMAND ordinal, close and an object holding a:1. Any exception is logged
            // and not rethrown.
            try {
                JSONObject json = new JSONObject();
                json.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_NG_COMMAND.ordinal());

                JSONObject paramMap = new JSONObject();
                Set<Map.Entry<String, String>> entry = hashMap.entrySet();
                Iterator<Map.Entry<String, String>> ite = entry.iterator();
                while(ite.hasNext()) {
                    Map.Entry<String, String> e = ite.next();
                    paramMap.put(e.getKey(), e.getValue());
                }

                json.put("command", command);
                json.put("params", paramMap);

                JNIProxy.callNative(json.toString());
            } catch (Exception e) {
                MLog.e(TAG, "json serialize error:", e);
            }
        }

        @Override
        protected void handleSessionResponse(String url) throws SDKException {
            // This and the next three handlers only log a warning; this dialog takes no action for
            // those responses.
            MLog.w(TAG, "Cannot handle session response command:" + url);
        }

        @Override
        protected void handleTokenUpdateResponse(String url) throws SDKException {
            MLog.w(TAG, "Cannot handle token update command:" + url);
        }

        @Override
        protected void handleSsoLoginResponse(String url) throws SDKException {
            MLog.w(TAG, "Cannot handle SSO login command:" + url);
        }

        @Override
        protected void handleLoginCancelResponse(String url) throws SDKException {
            MLog.w(TAG, "Cannot handle login cancel command:" + url);

        }

        @Override
        protected void handleOutgoingResponse(String url) throws SDKException {
            // Outgoing, launching and billing responses are passed unchanged to the shared
            // WebDialogController.
            WebDialogController.getInstance().handleOutgoingResponse(url);
        }

        @Override
        protected void handleLaunchingResponse(String url) throws SDKException {
            WebDialogController.getInstance().handleLaunchingResponse(url);
        }

        @Override
        protected void handleInAppBillingResponse(String url) throws SDKException {
            WebDialogController.getInstance().handleInAppBillingResponse(url);
        }

        @Override
        protected void handleUsersPickedResponse(String url) throws SDKException {
            MLog.d(TAG, "CNWebDialog::handleUsersPickedResponse");
            // The parsed bundle is only logged; the controller receives the raw URL.
            Bundle urlBundle = UrlUtils.parseUrl(url);
            MLog.v(TAG, "urlBundle=" + urlBundle);
            // The controller singleton must be a CNWebDialogController, otherwise the cast throws
            // ClassCastException.
            CNWebDialogController cnWebDialogController = (CNWebDialogController)WebDialogController.getInstance();
            cnWebDialogController.handleUsersPickedResponse(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The WebView error code and description are copied into an Error and sent on like a
            // timeout.
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(errorCode);
            error.setDescription(description);

            onError(error);
        }

        public void onError(com.ralnevan.android.Error error) {
            // Shared by load errors and the timeout handler; the error is sent in its toJson form
            // under the error key, and serialization failures are only logged.
            try {
                JSONObject json = new JSONObject();
                json.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal());
                json.put("error", error.toJson());
                JNIProxy.callNative(json.toString());
            } catch (Exception e) {
                MLog.e(TAG, "json serialize error:", e);
            }
        }
    }
}
