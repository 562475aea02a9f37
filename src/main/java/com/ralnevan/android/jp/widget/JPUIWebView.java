package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The WebView of the JP login and web dialogs. JavaScript is on: the dialogs drive their pages
 * with "javascript:" URLs (layout_portrait, can_launch, recv_can_execute_onetime_command).
 */
public class JPUIWebView extends WebView {

	public JPUIWebView(Context context) {
		super(context);
		// Scroll bars are only hidden; the pages can still scroll.
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		// Without JavaScript the dialogs' "javascript:" URLs would do nothing.
		getSettings().setJavaScriptEnabled(true);
		setWebChromeClient(new WebChromeClient());
	}
}
