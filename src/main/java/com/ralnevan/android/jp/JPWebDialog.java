/*
 * Shows a sized web view in a dialog and relays its events to native code as JSON strings passed
 * to JNIProxy.callNative, each carrying the ordinal of a NativeFunctions value under "method". The
 * constructor creates the web view and its client, and onCreate builds a container sized from the
 * screen orientation. showDialog adds the optional close bar and the web view to that container on
 * the first show, and loadUrl applies a LoadUrlOption to the client before loading. The inner
 * client turns ngcore command URLs, load errors and timeouts into native calls and forwards
 * outgoing, launching and billing responses to WebDialogController. It only logs session, token,
 * SSO and login-cancel commands, and dismissal is reported to native as well.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JPWebDialog extends Dialog {
    // tag for log
    private static final String TAG = "JPWebDialog";

    // LayoutParams
    static final float[] DIMENSIONS_LANDSCAPE = { 440, 280 };
    /**
     * Width and height in density-independent units, multiplied by the display density in
     * onCreate; the portrait pair is the landscape pair swapped.
     */
    static final float[] DIMENSIONS_PORTRAIT = { 280, 440 };

    // views
    private WebView mWebView;
    private JPDialogWebViewClient mWebViewClient;

    /**
     * Guards against adding the views twice, since addView throws IllegalStateException for a view
     * that already has a parent.
     */
    private boolean hasAddedWebView = false;
    /**
     * Stays null unless setCloseButton has run; the bar appears only if it was set before the
     * first showDialog, because the views are added once.
     */
    private LinearLayout mCloseButtonSet = null;
    private LinearLayout mContent;

    private boolean isPortrateLayout;

    public JPWebDialog(Context context) throws SDKException {
        super(context);
        // The context must be an Activity or the cast throws. The owner must be set before
        // createWebView, which builds the web view from getOwnerActivity().
        setOwnerActivity((Activity) context);
        createWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);

        // Window features must be requested before any content is added, so this call comes before
        // addContentView.
        setTitle();

        // calculate webview size
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        float scale = getContext().getResources().getDisplayMetrics().density;
        MLog.v(TAG, "display scale=" + scale);
        // Portrait is chosen only when the width is strictly less than the height, so a square
        // display uses landscape. At density 2.0, portrait gives (int)(280*2+0.5)=560 by
        // (int)(440*2+0.5)=880 pixels, where the +0.5 rounds to the nearest pixel.
        float[] dimensions = display.getWidth() < display.getHeight() ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;
        addContentView(mContent, new FrameLayout.LayoutParams((int) (dimensions[0] * scale + 0.5f), (int) (dimensions[1] * scale + 0.5f)));

        if (display.getWidth() < display.getHeight()) {
            isPortrateLayout = true;
        } else {
            isPortrateLayout = false;
        }

        // Every dismissal, from the close button or otherwise, sends native code a JSON object
        // holding only the dismiss method ordinal; failures in serialization or in the native call
        // are logged and swallowed.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MLog.i("OnDismissListener", "onDismiss");
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_DISMISS.ordinal());

                    JNIProxy.callNative(jsonObj.toString());
                } catch (Exception e) {
                    MLog.e(TAG, "json serialize error:", e);
                }
            }
        });
       
    }

    private void setTitle() {
        // we have no titlebar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * create optimized WebView and adjust size 
     */
    private void createWebView() throws SDKException {
        mWebView = new JPUIWebView(getOwnerActivity());

        mWebViewClient = new JPDialogWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
    }

    /**
     * With a null option, the URL is loaded with the client's current settings; otherwise the
     * timeout, visibility, progress and waiting flag are applied before the load starts.
     */
    public void loadUrl(String url, LoadUrlOption option) {
        if (option != null) {
            if (option.checkTimeout) {
                // Zero is passed when timeout checking is off, but setTimeout installs the timeout
                // handler in both cases.
                setTimeout(0x2710);
            } else {
                setTimeout(0);
            }
            if (option.showWebView) {
                showDialog();
            }

            toggleProgressDialog(option.showProgress);
            setWaitingForNgCommand(option.waitingForNgCommand);
        }
        mWebViewClient.loadUrl(url);
    }

    public void showDialog() {
        // show() runs first because on its first call it triggers onCreate, which creates mContent
        // before views are added to it.
        show();
        if (!hasAddedWebView) {
            if (mCloseButtonSet != null) {
                mContent.addView(mCloseButtonSet);
            }
            mContent.addView(mWebView);
            hasAddedWebView = true;
        }
    }

    protected void toggleProgressDialog(boolean showProgress) {
        if (mWebViewClient != null) {
            mWebViewClient.toggleProgressDialog(showProgress);
        }
    }

    protected void setWaitingForNgCommand(boolean waitingForNgCommand) {
        if (mWebViewClient != null) {
            mWebViewClient.setWaitingForNgCommand(waitingForNgCommand);
        }
    }

    /**
     * Reports false when no client exists.
     */
    protected boolean isWaitingForNgCommand() {
        if (mWebViewClient != null) {
            return mWebViewClient.isWaitingForNgCommand();

        } else {
            return false;
        }
    }

    /**
     * The handler reports a timeout as an Error with code 500 through the same onError path used
     * for load failures, so native code receives both in the same shape; the logged URL stays
     * empty if no web view exists.
     */
    public void setTimeout(int timeout) {
        if (mWebViewClient != null) {
            mWebViewClient.setTimeout(timeout);
            mWebViewClient.setTimeoutHandler(new JPWebViewClient.TimeoutHandler() {

                @Override
                public void onTimeout() {
                    // WebView was timeout
                    String url = "";
                    if (mWebView != null) {
                        url = mWebView.getUrl();
                    }

                    MLog.e(TAG, "WebView is timeout!:" + url);

                    com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                    error.setCode(500);
                    error.setDescription("Error.  Request timeout.");
                    if (mWebViewClient != null) {
                        mWebViewClient.onError(error);
                    }
                }
            });
        }
    }

    /**
     * Builds a right-aligned bar holding an image button that dismisses the dialog, which in turn
     * fires the dismiss listener set in onCreate. Call it before the first showDialog for the bar
     * to be added.
     */
    @SuppressWarnings("deprecation")
    public void setCloseButton(int resId) {
        ImageButton closeButton = new ImageButton(getContext());
        closeButton.setImageResource(resId);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setAdjustViewBounds(true);
        // Maximum sizes are in pixels, and setAdjustViewBounds keeps the image's aspect ratio
        // within them.
        closeButton.setMaxHeight(45);
        closeButton.setMaxWidth(45);
        // Resource 0 removes the default button background, so only the image shows on the colored
        // bar.
        closeButton.setBackgroundResource(0);

        LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        mCloseButtonSet = new LinearLayout(getContext());
        mCloseButtonSet.setGravity(Gravity.RIGHT);
        mCloseButtonSet.addView(closeButton, closeButtonLayoutParams);
        mCloseButtonSet.setBackgroundColor(Color.rgb(32, 93, 166));
        mCloseButtonSet.setPadding(0, 0, 0, 0);
    }

    public void onPause() {
        if (mWebViewClient != null) {
            mWebViewClient.onPause();
        }
    }

    // Let the platform's device-specific key handling consume the event first.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (Platform.dispatchKeyEventDeviceDependPatch(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Implementation of JPDialogWebViewClient
     * 
     * This class check url.
     * ngcore commands are forwarded to native code via JNIProxy.
     */
    public class JPDialogWebViewClient extends JPWebViewClient {
        public JPDialogWebViewClient(WebView webView) throws SDKException {
          super(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * After the base handling, the URI path minus one leading slash becomes the command, and
         * the parsed fragment gives its parameters. For a path of '/close' the command is 'close';
         * a path without a leading slash is used unchanged.
         */
        @Override
        protected void handleNgcoreCommand(String url, Bundle intentBundle) throws SDKException {
            super.handleNgcoreCommand(url, intentBundle);

            // ngcore URI Specifications
            Uri uri = Uri.parse(url);
            String command = uri.getPath();

            if (command.indexOf("/") == 0) {
                command = command.substring(1, command.length());
            }
            HashMap<String, String> params = parseFragment(uri.getEncodedFragment());

            handleOnNgCommand(command, params);
        }

        /**
         * Sends {"method": ordinal, "command": command, "params": {...}} to native code, copying
         * each map entry into the params object. A null value makes JSONObject.put drop that key,
         * and any exception is logged rather than thrown.
         */
        void handleOnNgCommand(String command, HashMap<String, String> params) {
            try {
                // Convert json
                JSONObject jsonObj = new JSONObject();

                // Set method
                jsonObj.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_NG_COMMAND.ordinal());

                // Set params
                JSONObject jsonParams = new JSONObject();

                Iterator<Map.Entry<String, String>> ite = params.entrySet().iterator();
                while ( ite.hasNext() ) {
                    Map.Entry<String, String> entry = ite.next();
                    jsonParams.put(entry.getKey() , entry.getValue());
                }

                // Set the command and params in the arguments
                jsonObj.put("command", command);
                jsonObj.put("params", jsonParams);

                // Pass to native code via JNIProxy
                JNIProxy.callNative(jsonObj.toString());
            } catch (Exception e) {
                MLog.e(TAG, "json serialize error:", e);
            }
        }

        /**
         * This dialog does not act on session, token update, SSO login or login cancel commands;
         * these four overrides only log the URL.
         */
        @Override
        protected void handleSessionResponse(String url) throws SDKException {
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
            // Outgoing, launching and in-app billing responses are not handled here but passed
            // with their URL to the WebDialogController singleton.
            WebDialogController controller = WebDialogController.getInstance();
            controller.handleOutgoingResponse(url);
        }

        @Override
        protected void handleLaunchingResponse(String url) throws SDKException {
            WebDialogController controller = WebDialogController.getInstance();
            controller.handleLaunchingResponse(url);
        }

        @Override
        protected void handleInAppBillingResponse(String url) throws SDKException {
            WebDialogController controller = WebDialogController.getInstance();
            controller.handleInAppBillingResponse(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // WebView load errors are wrapped in an Error carrying the WebViewClient error code
            // and description, then reported through onError in the same way as timeouts.
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(errorCode);
            error.setDescription(description);

            onError(error);
        }

        /**
         * Sends {"method": ordinal, "error": error.toJson()} to native code. Any exception,
         * including one from toJson or callNative, is logged here and never propagates to the
         * WebView callback.
         */
        public void onError(com.ralnevan.android.Error error) {
            try {
                // Convert json
                JSONObject jsonObj = new JSONObject();

                // Set method
                jsonObj.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal());

                // Set the error in the arguments
                jsonObj.put("error", error.toJson());

                // Pass to native code via JNIProxy
                JNIProxy.callNative(jsonObj.toString());
            } catch (Exception e) {
                MLog.e(TAG, "json serialize error:", e);
            }
        }
    
    }
}
