package com.ralnevan.android.cn.widget;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The WebView of the CN dialogs: no scroll bars, and JavaScript on, because the pages answer
 * commands such as can_launch through javascript: calls.
 */
public class CNUIWebView extends WebView {

	public CNUIWebView(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		// A default WebChromeClient, so JavaScript alert dialogs from the pages are shown by the
		// WebView.
		setWebChromeClient(new WebChromeClient());
	}
}
