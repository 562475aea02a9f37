package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.RalnevanActivityTest;
import com.ralnevan.android.cn.downloadmanager.DmService;

import example.ExampleGameActivity;
import example.ExampleStart;

/**
 * The ngcore commands a portal page sends, run through the portal's web view client for player
 * 10001.
 */
@RunWith(RobolectricTestRunner.class)
public class CNCommunityWebViewClientTest {
	private RalnevanActivity mPortal;
	private WebView mWebView;

	@Before
	public void openPortal() {
		System.setProperty("example.user", "10001");
		mPortal = RalnevanActivityTest.openPortal("http://ralnevan.test/_game_top?frm=game");
		mWebView = RalnevanActivityTest.webView(mPortal);
	}

	/** Plays the page's part: the page navigates to url. */
	private void page(String url) {
		// The client must claim every command URL by returning true. Otherwise the web view would
		// load it as a page.
		assertTrue(shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, url));
		ExampleStart.settle();
	}

	private static String encode(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	@Test
	public void outBrowserOpensTheUrlOutside() throws Exception {
		page(NgCommands.NGCOMMAND_OUT_BROWSER + "?url=" + encode("http://x/"));
		Intent intent = shadowOf(mPortal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://x/"), intent.getData());
	}

	@Test
	public void fileUrlOpensTheLinkAfterTheFilePrefix() {
		page("file://http://ralnevan.test/dl/cn.example.other-1.0.apk");
		Intent intent = shadowOf(mPortal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://ralnevan.test/dl/cn.example.other-1.0.apk"), intent.getData());
	}

	@Test
	public void downloadManagerStartsTheDownloadAndMarksTheButton() throws Exception {
		String apk = "http://ralnevan.test/dl/cn.example.other-1.0.apk";
		page(NgCommands.NGCOMMAND_DOWNLOAD_MANAGER + "?appId=7&appName=Other&iconUrl=&url=" + encode(apk));
		// a new download on the mobile network asks first
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExampleStart.settle();

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Other services may have started first, so this skips ahead to the one for this apk.
		while (service != null && !apk.equals(service.getStringExtra("url"))) {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertEquals(DmService.class.getName(), service.getComponent().getClassName());
		assertEquals(7, service.getIntExtra("app_id", 0));
		// 1 marks the download as allowed on the mobile network, because the dialog's positive
		// button was clicked above.
		assertEquals(1, service.getIntExtra(DmService.KEY_MOBILE_DOWNLOAD, 0));
		ImageButton button = (ImageButton) mPortal.findViewById(RalnevanResource.getInstance().getId("download_button"));
		// Once a download starts, the download button shows the dot drawable.
		assertEquals(RalnevanResource.getInstance().getDrawableForId("ralnevan_download_dot"),
				shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void canLaunchAnswersFirstInstalledPackage() throws Exception {
		// b.market is installed and shows market: links
		ComponentName market = new ComponentName("b.market", "b.market.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(market);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(market, filter);
		String target = encode("market://details?id=cn.example.other");
		// Packages are colon-separated. The answer is the 1-based position of the first installed
		// package (b.market, so 2), or 0 when none is installed.
		page(NgCommands.NGCOMMAND_CAN_LAUNCH + "?url=" + target + "&packages=a.market:b.market");
		assertEquals("javascript:can_launch(2);", shadowOf(mWebView).getLastLoadedUrl());
		page(NgCommands.NGCOMMAND_CAN_LAUNCH + "?url=" + target + "&packages=a.market");
		assertEquals("javascript:can_launch(0);", shadowOf(mWebView).getLastLoadedUrl());
	}

	@Test
	public void outToTheGameSchemeClosesThePortalAndStartsTheGame() throws Exception {
		// The scheme "ralnevan-cn-" plus the gameId names this game. The portal finishes, and
		// GlobalVAR.gameActivity starts the game.
		page(NgCommands.NGCOMMAND_OUT + "?url=" + encode("ralnevan-cn-" + GlobalVAR.gameId + "://start"));
		assertTrue(mPortal.isFinishing());
		Intent game = shadowOf(GlobalVAR.gameActivity).getNextStartedActivity();
		assertEquals(ExampleGameActivity.class.getName(), game.getComponent().getClassName());
	}
}
