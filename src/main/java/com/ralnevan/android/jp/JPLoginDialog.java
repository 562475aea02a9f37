/*
 * Shows the login web page in a dialog with no title bar, sized to a fixed portrait or landscape
 * box, and passes its events to native code and LoginController. The WebView and its client are
 * created in the constructor, but the view joins the layout only on the first showDialog, which
 * loadUrl calls when the option asks for it. JPLoginWebViewClient keeps five login paths inside
 * the WebView and sends other links to an external viewer. It hands session, token, SSO, cancel,
 * outgoing and launching responses to LoginController, and reports load errors and timeouts to
 * native code as JSON messages. Cancelling the dialog sends a cancel message the same way.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

public class JPLoginDialog extends Dialog {

    private static final String TAG = "JPLoginDialog";

    private WebView mWebView;
    private JPLoginWebViewClient mWebViewClient = null;
    private LinearLayout mContent;
    private boolean hasAddedWebView = false;
    private boolean isPortrateLayout;

    /**
     * context must be an Activity, or the cast throws ClassCastException. setOwnerActivity must
     * run before createWebView, which builds the WebView from getOwnerActivity().
     */
    public JPLoginDialog(Context context) throws SDKException {
        super(context);
        setOwnerActivity((Activity) context);
        createWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate runs on the first show(), so mContent exists only after that. This is why
        // showDialog calls show() before addView.
        super.onCreate(savedInstanceState);
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        // requestWindowFeature must be called before any content is added, so it comes ahead of
        // addContentView.
        setTitle();
        
        // adjust window size
        Display display = getWindow().getWindowManager().getDefaultDisplay(); 
        float density = getContext().getResources().getDisplayMetrics().density; 
        MLog.v(TAG, "display scale=" + density);
        // Sizes are in dp and converted to pixels with rounding. At density 1.5 in portrait,
        // 280*1.5+0.5 = 420.5 gives 420 px wide, and 440*1.5+0.5 gives 660 px tall.
        float[] dimensions = display.getWidth() < display.getHeight() ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;
        addContentView(
        		mContent, 
        		new FrameLayout.LayoutParams(
        				(int)((dimensions[0] * density) + 0.5f),
        				(int)((dimensions[1] * density) + 0.5f)
        		)
        );
                
        // Orientation is recorded once, at creation. Later rotation does not change which layout
        // script onPageFinished runs.
        if (display.getWidth() < display.getHeight()) {
            isPortrateLayout = true;
        } else {
            isPortrateLayout = false;
        }
         
        // Cancelling, for example with the back key, sends the native side a message whose method
        // field is the enum ordinal.
        setOnCancelListener(new OnCancelListener() { //when dialog is canceled 
            
            public void onCancel(DialogInterface dialog) { 
            	try { 
					JSONObject jObject = new JSONObject(); 
					jObject.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_CANCEL.ordinal()); 
					JNIProxy.callNative(jObject.toString()); 
				} catch (Exception e) { 
					MLog.e(TAG, "json serialize error:", e); 
				} 
            } 
        });
        
    }

    private void setTitle() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    /**
     * Width then height in dp, with the two arrays swapped for each orientation.
     */
    static final float[] DIMENSIONS_LANDSCAPE = new float[] {440F, 280F}; 
    static final float[] DIMENSIONS_PORTRAIT = new float[] {280F, 440F}; 
  
    private void createWebView() throws SDKException { 
    	mWebView = new JPUIWebView(getOwnerActivity());

    	mWebViewClient = new JPLoginWebViewClient(mWebView);
    	mWebView.setWebViewClient(mWebViewClient);
    } 
    
    /**
     * Applies the given options and loads the URL.
     */
    public void loadUrl(String url, LoadUrlOption option) {
    	// With a null option no settings change, and the URL loads with whatever timeout, progress
    	// and waiting state earlier calls left.
    	if (option != null) {
    		if (option.checkTimeout) {
    			// 10000 ms arms the timeout, and 0 is passed when no timeout check is wanted.
    			setTimeout(10000);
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

    protected void showDialog() { 
        this.show(); 
        // The flag keeps the WebView from being added a second time. Adding a view that already
        // has a parent throws IllegalStateException.
        if(!hasAddedWebView) { 
            mContent.addView(mWebView); 
            hasAddedWebView = true; 
        } 
    }

    protected void toggleProgressDialog(boolean p) {
    	if (mWebViewClient != null) {
    		mWebViewClient.toggleProgressDialog(p);
    	}
    }

    protected void setWaitingForNgCommand(boolean p) {
    	if (mWebViewClient != null) {
    		mWebViewClient.setWaitingForNgCommand(p);
    	}
    }

    protected boolean isWaitingForNgCommand() {
    	// Reports false when there is no client.
    	return mWebViewClient != null ? mWebViewClient.isWaitingForNgCommand() : false;
    }

    public void setTimeout(int msec) {
    	if (mWebViewClient != null) {
    		mWebViewClient.setTimeout(msec);
    		// A handler is installed only for a positive timeout. On firing it sends code 500
    		// through onError, and the URL is used only for the log.
    		if (msec > 0) {
        		mWebViewClient.setTimeoutHandler(new JPWebViewClient.TimeoutHandler() {
					@Override
					public void onTimeout() {
						// report a timeout error
						String url = "";
						if (mWebView != null) {
							url = mWebView.getUrl();
						}
						MLog.e(TAG, "WebView is timeout!:" + url);
						com.ralnevan.android.Error err = new com.ralnevan.android.Error();
						err.setCode(500);
						err.setDescription("Error.  Request timeout.");
						if (mWebViewClient != null) {
							mWebViewClient.onError(err);
						}
					}
				});
    		}
    	}
    }

    public void onPause() {
    	if (mWebViewClient != null) {
    		mWebViewClient.onPause();
    	}
    }

	public class JPLoginWebViewClient extends JPWebViewClient {

		public JPLoginWebViewClient(WebView view) throws SDKException {
			super(view);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After each page finishes, the page's layout script for the orientation recorded in
			// onCreate is called.
			if (isPortrateLayout) { 	// Portrate. 
				view.loadUrl("javascript:layout_portrait();"); 
			} else { 	// Landscape. 
				view.loadUrl("javascript:layout_landscape();"); 
			} 
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView wview, String url) {
			// The base client gets the first chance to claim the URL.
			if (super.shouldOverrideUrlLoading(wview, url)) {
				return true;
			}
			Uri uri = Uri.parse(url);
			String path = uri.getPath();
			if ("/_lg".equals(path) || "/_logout".equals(path) || "/_sdk_auth".equals(path) || "/_sdk_chk2".equals(path) || "/_sdk_chk_and_auth".equals(path)) {
				return false;
			}

			MLog.d(TAG, "show url in default browser:" + url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Any other URL opens through ACTION_VIEW. startActivity throws
			// ActivityNotFoundException when nothing can handle it.
			wview.getContext().startActivity(intent);
			return true;
		}

		@Override
		protected void handleSessionResponse(String url) throws SDKException {
			LoginController.getInstance().handleSessionResponse(url);
		}
	
		@Override
		protected void handleTokenUpdateResponse(String url) throws SDKException {
			LoginController.getInstance().handleTokenUpdateResponse(url);
		}

		@Override
		protected void handleSsoLoginResponse(String url) throws SDKException {
			LoginController.getInstance().handleSsoLoginResponse(url);
		}

		@Override
		protected void handleLoginCancelResponse(String url) throws SDKException {
			LoginController.getInstance().handleLoginCancelResponse(url);
		}

		@Override
		protected void handleOutgoingResponse(String url) throws SDKException {
			LoginController.getInstance().handleOutgoingResponse(url);
		}

		@Override
		protected void handleLaunchingResponse(String url) throws SDKException {
			LoginController.getInstance().handleLaunchingResponse(url);
		}
		
		@Override
		protected void handleInAppBillingResponse(String url) throws SDKException {
			// In-app billing commands are only logged here.
			MLog.w(TAG, "Cannot handle in-app billing command:" + url);
		}

		@Override
		public void onReceivedError(WebView wview, int errorCode, String description, String failingUrl) {
			// WebView load errors become an Error and go through onError, the same route timeouts
			// take.
			com.ralnevan.android.Error err = new com.ralnevan.android.Error();
			err.setCode(errorCode);
			err.setDescription(description);
			onError(err);
		}

		/** Reports the error to the native side. **/
		public void onError(com.ralnevan.android.Error err) {
			// Any failure while building or sending the message is logged and not rethrown.
			try { 
				JSONObject jObject = new JSONObject(); 
				jObject.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_ERROR.ordinal()); 
				jObject.put("error", err.toJson());
				JNIProxy.callNative(jObject.toString()); 
			} catch (Exception e) { 
				MLog.e(TAG, "json serialize error:", e); 
			} 
		}

	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// The search key is always consumed and dropped, and other keys go to the platform patch
    	// first. Keys the patch does not consume, back included, reach super.dispatchKeyEvent,
    	// whose default handling can cancel the dialog and so send the cancel message.
    	if (event.getKeyCode() != KeyEvent.KEYCODE_SEARCH && !Platform.dispatchKeyEventDeviceDependPatch(event)) {
    		if (event.getAction() == KeyEvent.ACTION_DOWN) {
    			switch (event.getKeyCode()) {
    			case KeyEvent.KEYCODE_BACK:
    			}
    		}
    		return super.dispatchKeyEvent(event);
    	}
    	return true;
	}

}
