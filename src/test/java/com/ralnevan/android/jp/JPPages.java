package com.ralnevan.android.jp;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

import com.ralnevan.android.LoginController;

import example.ExampleGameActivity;
import example.ExampleStart;

/**
 * Plays the JP server pages, which do not load under Robolectric: a page's answer is the ngcore
 * command URL that the page would navigate to, handed to the dialog WebView's own client.
 */
class JPPages {

	/** The WebView of a JP login or web dialog, shown or hidden. */
	static WebView webView(Object dialog) throws Exception {
		// getDeclaredField only looks at the runtime class itself, so mWebView must be declared
		// there and not on a superclass.
		Field field = dialog.getClass().getDeclaredField("mWebView");
		field.setAccessible(true);
		return (WebView) field.get(dialog);
	}

	/** The login dialog's WebView, where every login page of the JP login controller runs. */
	static WebView loginWebView() throws Exception {
		Field field = JPLoginController.class.getDeclaredField("mLoginDialog");
		field.setAccessible(true);
		// The current LoginController must be a JPLoginController, or reading mLoginDialog throws.
		return webView(field.get(LoginController.getInstance()));
	}

	/** The page in the WebView answers with the URL; the device then runs until quiet. */
	static void answer(WebView view, String url) {
		// The client's return value is ignored; the command's effects are what get checked.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		// The device settles so that work posted by the command runs before the caller asserts.
		ExampleStart.settle();
	}

	/** The login check's page answers with the session and token of the user. */
	static void loginAs(String user, String token) throws Exception {
		// The secret is always "secret-" plus the token, which tests check; Uri.encode keeps the
		// whole JSON as one query value.
		String credentials = "{\"token\":\"" + token + "\",\"token_secret\":\"secret-" + token + "\",\"expires_in\":3600}";
		answer(loginWebView(), "ngcore:///session_callback?user_id=" + user + "&credentialsInfo=" + Uri.encode(credentials) + "&appInfo=");
	}

	/** The platform events the example game printed, in order. */
	static List<String> events() {
		List<String> events = new ArrayList<String>();
		// Only lines logged under the game's tag are kept, in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleGameActivity.TAG)) {
			events.add(item.msg);
		}
		return events;
	}
}
