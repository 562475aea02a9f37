package com.sydelix.account.weakaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.cn.RalnevanResource;
import com.sydelix.account.utils.Utility;

import example.ExampleGameActivity;
import example.ExampleStart;
import standin.AccountServer;
import standin.NativeCore;

/**
 * The weak-account screen that the TW start opens on a device the account server does not know.
 * Its pages do not load under Robolectric: the test plays them, asking the stand-in server for
 * the page the WebView would load and handing where it leads to the WebView's own client.
 */
@RunWith(RobolectricTestRunner.class)
public class WeakAccountActivityTest {
	private ExampleGameActivity mGame;

	private WeakAccountActivity open() {
		// With no user, the account server does not know the device, so the TW start opens the
		// weak-account screen.
		System.setProperty("example.user", "");
		// Starts from an empty account server, so no account from an earlier test is found.
		AccountServer.reset();
		// the device's SD card, where the SDK keeps the SSO token
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mGame = ExampleStart.start("TW").get();
		// The screen is built from the intent the game started, so it gets that intent's extras.
		return Robolectric.buildActivity(WeakAccountActivity.class, shadowOf(mGame).getNextStartedActivity()).setup().get();
	}

	private static View view(WeakAccountActivity screen, String id) {
		return screen.findViewById(RalnevanResource.getInstance().getId(id));
	}

	/** Where the page at url leads (its redirect), fetched with the cookies the WebView holds. */
	private static String follow(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location is returned for the WebView's client to
		// handle, not fetched.
		connection.setInstanceFollowRedirects(false);
		// Sends the WebView's cookies, so the server sees the same session as the page.
		String cookies = CookieManager.getInstance().getCookie(url);
		if (cookies != null) {
			connection.setRequestProperty("Cookie", cookies);
		}
		// Every page followed here must answer 302; anything else fails with the url as message.
		assertEquals(url, 302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	private static boolean answer(WebView page, String url) {
		boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		// Runs what the client posted before the result is checked.
		ExampleStart.settle();
		return handled;
	}

	/** The hidden WebView in which CNLoginController loads its token page. */
	private static WebView loginWebView() throws Exception {
		// The fields are private and read by name; renaming mLoginProcess or mWebView fails this
		// test at run time.
		Field process = CNLoginController.class.getDeclaredField("mLoginProcess");
		process.setAccessible(true);
		Object loginProcess = process.get(LoginController.getInstance());
		Field webView = loginProcess.getClass().getDeclaredField("mWebView");
		webView.setAccessible(true);
		return (WebView) webView.get(loginProcess);
	}

	private static List<String> events() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleGameActivity.TAG)) {
			events.add(item.msg);
		}
		return events;
	}

	/**
	 * The player taps "Play now": the page's login command reaches CNLoginController, which sets
	 * the user in the native core, and the game hears onLoginComplete once the token page answers.
	 */
	@Test
	public void loginCompleteCommandReachesCNLoginController() throws Exception {
		WeakAccountActivity screen = open();
		WebView page = (WebView) view(screen, "webview1");
		Uri viewUrl = Uri.parse(shadowOf(page).getLastLoadedUrl());
		assertEquals(AccountServer.WEAK_VIEW, viewUrl.getPath());

		// The register page is asked with the ticket from the view page's URL.
		String command = follow(viewUrl.getScheme() + "://" + viewUrl.getAuthority() + AccountServer.WEAK_REGISTER + "?ticket=" + viewUrl.getQueryParameter("ticket"));
		assertTrue(command, command.startsWith(NgCommands.NGCOMMAND_ONLOGINSUCCESSED));
		String user = Uri.parse(command).getQueryParameter("user_id");
		assertTrue(answer(page, command));
		assertEquals(user, NativeCore.userId());
		assertEquals(user, Platform.getInstance().getUserId());
		assertEquals(Uri.parse(command).getQueryParameter("token"), Utility.getToken());
		assertTrue(screen.isFinishing());
		// The game is not told yet; onLoginComplete waits for the token page.
		assertFalse(events().contains("onLoginComplete " + user));

		WebView login = loginWebView();
		assertTrue(answer(login, follow(shadowOf(login).getLastLoadedUrl())));
		assertTrue(events().toString(), events().contains("onLoginComplete " + user));
	}

	/** The page's other commands: hide the button, close the game; a web link loads in the page. */
	@Test
	public void pageCommandsHideTheButtonOrCloseTheGame() throws Exception {
		WeakAccountActivity screen = open();
		WebView page = (WebView) view(screen, "webview1");
		// The page's own URL is not a command, so the client returns false and lets the WebView
		// load it.
		assertFalse(answer(page, shadowOf(page).getLastLoadedUrl()));

		view(screen, "button1").performClick();
		assertTrue(shadowOf(page).getLastLoadedUrl().contains(AccountServer.WEAK_LOGIN));
		assertTrue(answer(page, NgCommands.NGCOMMAND_HIDEBUTTON));
		assertEquals(View.GONE, view(screen, "lay_btn").getVisibility());

		// A login command with only a user_id sets no user and leaves the screen open.
		assertTrue(answer(page, NgCommands.NGCOMMAND_ONLOGINSUCCESSED + "?user_id=1"));
		assertNull(NativeCore.userId());
		assertFalse(screen.isFinishing());

		assertTrue(answer(page, NgCommands.NGCOMMAND_CLOSEAPP));
		assertTrue(screen.isFinishing());
		// The close command finishes both the screen and the game.
		assertTrue(mGame.isFinishing());
	}
}
