package com.ralnevan.android.jp;

import static com.ralnevan.android.jp.JPPages.answer;
import static com.ralnevan.android.jp.JPPages.events;
import static com.ralnevan.android.jp.JPPages.loginWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;

import example.ExampleStart;
import example.Player;
import standin.NativeCore;

/**
 * These tests cover the JP login and its controllers from game start, with the server pages
 * answered through JPPages.
 */
@RunWith(RobolectricTestRunner.class)
public class JPLoginTest {

	/** The game asks for the login dialog: it opens on the login page of JPServerConfig's SSL web URL. */
	@Test
	public void loginDialogOpensOnTheLoginUrlOfTheServerConfig() throws Exception {
		ExampleStart.start("JP");
		assertTrue(ServerConfig.getInstance() instanceof JPServerConfig);
		assertEquals(NativeCore.url("sslWebUrl"), ServerConfig.getInstance().getSslWebUrl());

		Ralnevan.showLoginDialog();
		ExampleStart.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof JPLoginDialog);
		assertTrue(dialog.isShowing());
		// The login dialog loads the login page path under the SSL web URL.
		assertEquals(ServerConfig.getInstance().getSslWebUrl() + "/_lg", shadowOf(JPPages.webView(dialog)).getLastLoadedUrl());
	}

	/**
	 * From the start: the login check finds no session, the player logs in on the login page, the
	 * hidden token page hands over the OAuth token, and the game hears onLoginComplete.
	 */
	@Test
	public void loginDialogSessionAnswerEndsInOnLoginComplete() throws Exception {
		ExampleStart.start("JP");
		assertTrue(Ralnevan.isInitialized());
		assertEquals(Ralnevan.Region.JP, ServerConfig.getInstance().getRegion());
		assertTrue(LoginController.getInstance() instanceof JPLoginController);
		assertTrue(WebDialogController.getInstance() instanceof JPWebDialogController);
		assertTrue(ConfirmDialogController.getInstance() instanceof JPConfirmDialogController);
		// the splash stays two seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("onSplashComplete"), events());
		WebView page = loginWebView();
		// The first page the login WebView loads is the session check.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ServerConfig.getInstance().getSslWebUrl() + "/_sdk_chk_and_auth?"));
		// A bare please_login answer raises onLoginRequired and opens no dialog.
		answer(page, "ngcore:///session_callback?please_login");
		assertEquals(Arrays.asList("onSplashComplete", "onLoginRequired"), events());

		// The dialog reuses the same WebView, so later answers still go to page.
		Ralnevan.showLoginDialog();
		ExampleStart.settle();
		// A completed login hides the dialog and loads the token page in the same WebView.
		answer(page, "ngcore:///session_callback?login_complete&user_id=20001");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		String tokenUrl = shadowOf(page).getLastLoadedUrl();
		assertTrue(tokenUrl, tokenUrl.startsWith(ServerConfig.getInstance().getSslWebUrl() + "/_sdk_auth?"));
		// The callback URL is percent-encoded as a query value.
		assertTrue(tokenUrl, tokenUrl.contains("oauth_callback=ngcore%3A%2F%2F%2Foauth_callback"));

		// onLoginComplete comes only with the token page's answer, not with login_complete.
		answer(page, "ngcore:///oauth_callback?oauth_token=tok20001&oauth_token_secret=sec20001&oauth_expires_in=3600&user_id=20001&app_info=");
		assertEquals(Arrays.asList("onSplashComplete", "onLoginRequired", "onLoginComplete 20001"), events());
		assertEquals("tok20001", LoginController.getInstance().getCredentials().getToken());
		assertEquals("20001", Platform.getInstance().getUserId());
	}

	/** From the start, a device the account server knows: its check page logs it in with the server's token. */
	@Test
	public void knownDeviceCheckPageEndsInOnLoginComplete() throws Exception {
		// A user is set before the start, so the account server already knows this device.
		System.setProperty("example.user", "10001");
		ExampleStart.start("JP");
		Player.load();
		ExampleStart.settle();
		// The event list is the failure message, so a failing run shows everything the game heard.
		assertTrue(events().toString(), events().contains("onLoginComplete 10001"));
		assertTrue(LoginController.getInstance().getCredentials().getToken().startsWith("oat-10001-"));
	}

	@Test
	public void loginCancelEndsInOnLoginCancel() throws Exception {
		ExampleStart.start("JP");
		Ralnevan.showLoginDialog();
		ExampleStart.settle();
		answer(loginWebView(), "ngcore:///login_cancel");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(events().toString(), events().contains("onLoginCancel"));
	}

	/** A session the server already has comes with its credentials: no login page, no token page. */
	@Test
	public void checkAnswerWithCredentialsLogsInAtOnce() throws Exception {
		ExampleStart.start("JP");
		// The check URL is kept to show that no further page was loaded.
		String checkUrl = shadowOf(loginWebView()).getLastLoadedUrl();
		JPPages.loginAs("20002", "tok20002");
		assertTrue(events().toString(), events().contains("onLoginComplete 20002"));
		assertEquals("tok20002", LoginController.getInstance().getCredentials().getToken());
		assertEquals("secret-tok20002", LoginController.getInstance().getCredentials().getTokenSecret());
		// An unchanged URL means that neither the login page nor the token page was opened.
		assertEquals(checkUrl, shadowOf(loginWebView()).getLastLoadedUrl());
	}

	/** Another user's session on the device: the SSO login page opens instead of onLoginRequired. */
	@Test
	public void pleaseLoginForAnotherUserOpensTheSsoLoginPage() throws Exception {
		ExampleStart.start("JP");
		// The other_user flag turns please_login into the SSO login page.
		answer(loginWebView(), "ngcore:///session_callback?please_login&other_user");
		assertTrue(ShadowDialog.getLatestDialog() instanceof JPLoginDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=begin", shadowOf(loginWebView()).getLastLoadedUrl());
		assertFalse(events().contains("onLoginRequired"));
	}

	/** A mail link on the login page has no host: it leaves through the server's out page. */
	@Test
	public void aMailLinkOnTheLoginPageLeavesThroughTheOutPage() throws Exception {
		ExampleStart.start("JP");
		Ralnevan.showLoginDialog();
		ExampleStart.settle();
		answer(loginWebView(), "mailto:help@example.com");
		// A link with no host is percent-encoded whole into the url parameter of the out page on
		// the "sp." host.
		assertEquals("http://sp." + ServerConfig.getInstance().getWebHost() + "/_sdk_out?url=mailto%3Ahelp%40example.com",
				shadowOf(loginWebView()).getLastLoadedUrl());
	}

	@Test
	public void loginPageErrorEndsInOnLoginError() throws Exception {
		ExampleStart.start("JP");
		Ralnevan.showLoginDialog();
		ExampleStart.settle();
		WebView page = loginWebView();
		// The error code and description reach the game as the JSON argument of onLoginError.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup failed", ServerConfig.getInstance().getSslWebUrl() + "/_lg");
		ExampleStart.settle();
		assertTrue(events().toString(), events().contains("onLoginError {\"code\":-2,\"description\":\"host lookup failed\"}"));
	}
}
