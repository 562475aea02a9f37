/*
 * Shows a themed dialog holding a square WebView and a close button, and hands page loading,
 * wait-state flags and timeouts to a CNSlideDialogWebViewClient built around that WebView. The
 * constructor sizes the square from the display, wires the close button to doDismiss and installs
 * a 30-second timeout whose handler only logs the current URL. The cast on the context means the
 * dialog must be created from an Activity. doDismiss closes the dialog and then pauses and
 * destroys the WebView.
 */
package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.lang.reflect.InvocationTargetException;

/**
 * WebView pop up Dialog;
 * 
 */
public class CNSharePopUpDialog extends Dialog {

	private static final String TAG = "CNSharePopUpDialog";

	private WebView mWebView;

	private CNSlideDialogWebViewClient mWebViewClient;

	/**
	 * Default limit the constructor passes to setTimeout: 30 * 1000 = 30000 ms.
	 */
	private static int TIME_OUT = 30 * 1000;

	public CNSharePopUpDialog(Context context) {
		super(context, RalnevanResource.getInstance().getStyle("Theme_dialog"));
		RalnevanResource R = RalnevanResource.getInstance();
		setContentView(R.getLayoutForId("ralnevan_share_dialog"));

		WindowManager manager = ((Activity) context).getWindowManager();
		Display display = manager.getDefaultDisplay();

		Configuration config = context.getResources().getConfiguration();
		// 横屏
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the square side is 90% of the display height, so a 720 px tall display
			// gives (int) 648.0 = 648 px on each side.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (display.getHeight() * 0.9),
					(int) (display.getHeight() * 0.9));
			mWebView = (WebView) findViewById(R.getId("webview_share"));
			// -1 is RelativeLayout.TRUE, which centers the WebView inside its parent.
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			mWebView.setLayoutParams(params);
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (display.getWidth() * 0.9),
					(int) (display.getWidth() * 0.9));
			mWebView = (WebView) findViewById(R.getId("webview_share"));
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			mWebView.setLayoutParams(params);
		}

		ImageButton closeBtn = (ImageButton) findViewById(R.getId("share_close_btn"));
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doDismiss();
			}
		});
		// If the client throws SDKException, the trace is printed and mWebViewClient stays null;
		// the null checks in setTimeout and the wait-flag methods allow for that.
		try {
			mWebViewClient = new CNSlideDialogWebViewClient(mWebView);
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(mWebViewClient);
		// This must come after the client is created, because setTimeout does nothing while
		// mWebViewClient is null.
		this.setTimeout(TIME_OUT);

	}

	public void loadUrl(String url) {
		MLog.d(TAG, "load url: " + url);
		mWebViewClient.loadUrl(url);
	}

	public void showDialog() {

		this.show();
	}

	protected void setWaitingForNgCommand(boolean status) {
		if (mWebViewClient != null)
			mWebViewClient.setWaitingForNgCommand(status);
	}

	protected boolean isWaitingForNgCommand() {
		if (mWebViewClient != null)
			return mWebViewClient.isWaitingForNgCommand();
		else
			return false;
	}

	/**
	 * Passes the limit to the client and registers a handler that only logs; the logged URL is an
	 * empty string when there is no WebView.
	 */
	public void setTimeout(int milliseconds) {
		if (mWebViewClient != null) {
			mWebViewClient.setTimeout(milliseconds);
			mWebViewClient
					.setTimeoutHandler(new CNWebViewClient.TimeoutHandler() {
						@Override
						public void onTimeout() {
							String str = "";
							if (mWebView != null)
								str = mWebView.getUrl();
							MLog.d(TAG, "WebView is timeout!:" + str);
						}
					});
		}
	}

	/**
	 * The dialog is dismissed before the WebView is torn down. Reflection errors while calling
	 * onPause are printed and do not prevent destroy.
	 */
	public void doDismiss() {
		dismiss();

		if (mWebView != null) {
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
			mWebView.destroy();
		}
	}

	public void onPause() {
		if (mWebViewClient != null)
			mWebViewClient.onPause();
	}

}
