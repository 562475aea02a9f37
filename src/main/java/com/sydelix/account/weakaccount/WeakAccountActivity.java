package com.sydelix.account.weakaccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.sydelix.account.activity.BaseActivity;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

/**
 * The weak-account screen: the server's login page (view URL) in a WebView, and one button that
 * opens the server's other page (button URL). The page ends the screen with an ngcore command,
 * which WeakAccountWebViewClient handles.
 */
public class WeakAccountActivity extends BaseActivity {
	private static final String TAG = "WeakAccountActivity";

	public static final String EXTRA_VIEW_URL = "view_url";
	public static final String EXTRA_BTN_URL = "btn_url";

	private WebView mWebView;
	private View mButtonLayout;
	private Button mButton;

	/**
	 * Opens the screen; the context may be the application context. Back asks before it closes
	 * the game.
	 */
	public static void actionWeakAccount(Context context, String viewUrl, String btnUrl) {
		Intent intent = new Intent(context, WeakAccountActivity.class);
		// Starting an activity from a non-activity context without NEW_TASK throws, and the
		// context here may be the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_VIEW_URL, viewUrl);
		intent.putExtra(EXTRA_BTN_URL, btnUrl);
		intent.putExtra(IS_SHOW_PROMPT, true);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RalnevanResource r = RalnevanResource.getInstance();
		setContentView(r.getLayoutForId("ralnevan_activity_weakaccount"));

		mWebView = (WebView) findViewById(r.getId("webview1"));
		ProgressBar progressBar = (ProgressBar) findViewById(r.getId("progressBar1"));
		mButtonLayout = findViewById(r.getId("lay_btn"));
		mButton = (Button) findViewById(r.getId("button1"));

		mWebView.getSettings().setJavaScriptEnabled(true);
		// Without a stored user agent, the WebView keeps its default one.
		if (GlobalVAR.userAgent != null) {
			mWebView.getSettings().setUserAgentString(GlobalVAR.userAgent);
		}
		mWebView.setWebViewClient(new WeakAccountWebViewClient(progressBar, this));

		String viewUrl = getIntent().getStringExtra(EXTRA_VIEW_URL);
		// Final because the click listener captures it.
		final String btnUrl = getIntent().getStringExtra(EXTRA_BTN_URL);
		// A null or empty button URL hides the button and sets no listener, so the button never
		// loads an empty URL.
		if (btnUrl == null || btnUrl.length() == 0) {
			hideButton();
		} else {
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button's page replaces the login page in the same WebView.
					// WeakAccountWebViewClient therefore still sees its commands.
					mWebView.loadUrl(btnUrl);
				}
			});
		}
		MLog.d(TAG, "loading " + viewUrl);
		mWebView.loadUrl(viewUrl);
	}

	/**
	 * Called by the page (hide-button command) when the button's page is not wanted any more.
	 */
	public void hideButton() {
		// GONE rather than INVISIBLE, so the button row takes no space.
		mButtonLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// The WebView is stopped and destroyed before super.onDestroy. destroy() must be its last
		// use.
		mWebView.stopLoading();
		mWebView.destroy();
		super.onDestroy();
	}
}
