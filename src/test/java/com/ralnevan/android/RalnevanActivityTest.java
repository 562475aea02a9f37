package com.ralnevan.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.cn.RankingApi;

import example.ExampleGameActivity;
import example.ExampleStart;
import standin.StandInServer;
import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class RalnevanActivityTest {
	private static final String PAGE = "http://ralnevan.test/_game_top?frm=game";

	@Before
	public void user() {
		// Set before each test; user 10001 shows up as u= and user_id= in the page URLs.
		System.setProperty("example.user", "10001");
	}

	/** Starts the game from the CN start, then the portal on the given page as the SDK opens it. */
	public static RalnevanActivity openPortal(String url) {
		Activity game = ExampleStart.start("CN").get();
		LaunchDashBoardItem.launchDashboardURL(url, false);
		// The portal is started from the game activity, so its intent is read from the game's
		// queue.
		return startPortal(shadowOf(game).getNextStartedActivity());
	}

	private static RalnevanActivity startPortal(Intent intent) {
		assertEquals(RalnevanActivity.class.getName(), intent.getComponent().getClassName());
		RalnevanActivity portal = Robolectric.buildActivity(RalnevanActivity.class, intent).setup().get();
		// settle lets the portal load its page before the test reads the URL.
		ExampleStart.settle();
		return portal;
	}

	public static WebView webView(Activity portal) {
		return (WebView) portal.findViewById(RalnevanResource.getInstance().getId("web_view"));
	}

	@Test
	public void launchDashboardUrlLoadsThePage() {
		RalnevanActivity portal = openPortal(PAGE);
		assertEquals(PAGE, shadowOf(webView(portal)).getLastLoadedUrl());
	}

	@Test
	public void userPageAndShortcutOpenTheirPages() {
		Activity game = ExampleStart.start("CN").get();
		LaunchDashBoardItem.launchDashboardWithUserPage(game, game, "10002");
		RalnevanActivity portal = startPortal(shadowOf(game).getNextStartedActivity());
		assertEquals(GlobalVAR.API_SERVER + "/_u?u=10002", shadowOf(webView(portal)).getLastLoadedUrl());

		// the home-screen shortcut names the activity and carries no page: the portal top opens
		Intent shortcut = new Intent(game, RalnevanActivity.class).putExtra(RalnevanActivity.EXTRA_SHORTCUT, true);
		portal = startPortal(shortcut);
		assertEquals(GlobalVAR.API_SERVER_PATH, shadowOf(webView(portal)).getLastLoadedUrl());
		assertTrue(GlobalVAR.isShortCut);
	}

	@Test
	public void pageCodesOpenTheirPagesWithTheirParameters() {
		Activity game = ExampleStart.start("CN").get();
		HashMap<String, String> finish = new HashMap<String, String>();
		finish.put("score", "1200");
		finish.put("score_str", "1,200 points");
		RankingApi.showFinishDataPage(game, game, finish);
		RalnevanActivity portal = startPortal(shadowOf(game).getNextStartedActivity());
		// The player's parameters always come after the page's own ones.
		String player = "u=10001&gid=" + ExampleGameActivity.APP_ID + "&user_id=10001";
		// Values are URL-encoded: "1,200 points" becomes "1%2C200%20points".
		assertEquals(GlobalVAR.API_SERVER + "/_finish_data?score=1200&score_str=1%2C200%20points&" + player,
				shadowOf(webView(portal)).getLastLoadedUrl());
		LaunchDashBoardItem.launchMessagePage(game, game);
		portal = startPortal(shadowOf(game).getNextStartedActivity());
		assertEquals(GlobalVAR.API_SERVER + "/_mm_list?frm=game&" + player, shadowOf(webView(portal)).getLastLoadedUrl());
	}

	@Test
	public void backKeyGoesBackInThePageBeforeClosing() {
		RalnevanActivity portal = openPortal(PAGE);
		// the pages the WebView went through
		shadowOf(webView(portal)).pushEntryToHistory(PAGE);
		shadowOf(webView(portal)).pushEntryToHistory("http://ralnevan.test/_mm_list?frm=game");
		pressBack(portal);
		// The first back goes back in the page and leaves the portal open.
		assertEquals(1, shadowOf(webView(portal)).getGoBackInvocations());
		assertFalse(portal.isFinishing());
		pressBack(portal);
		// One page is left, so the second back closes the portal.
		assertTrue(portal.isFinishing());
	}

	private static void pressBack(Activity activity) {
		// Both down and up are sent, as a real key press sends both.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pagePictureUploadReachesServerAndPage() throws Exception {
		// Robolectric's MediaStore reads every picture as a 100x100 bitmap, so it is not cropped
		// again and its own bytes are posted
		byte[] jpeg = jpeg(64);
		RalnevanActivity portal = openPortal(PAGE);
		// a later portal, opened and closed, leaves the pictures of this one to this one
		Robolectric.buildActivity(RalnevanActivity.class, portal.getIntent()).setup().destroy();
		String answer = upload(portal, UploadServer.PATH, jpeg);
		// The answer is a javascript: URL carrying the picture's number, e.g.
		// "upload_complete(12);".
		assertTrue(answer, answer.matches("javascript:upload_complete\\(\\d+\\);"));
		// Dropping every non-digit leaves the number: "javascript:upload_complete(12);" gives 12.
		int id = Integer.parseInt(answer.replaceAll("\\D", ""));
		// The server holds exactly the bytes picked.
		assertArrayEquals(jpeg, UploadServer.picture(id));
	}

	@Test
	public void failedUploadsReachPageAsErrors() throws Exception {
		RalnevanActivity portal = openPortal(PAGE);
		// the server's own refusal carries its text
		assertEquals("javascript:upload_error(\"no picture\");", upload(portal, UploadServer.PATH, new byte[0]));
		// an answer that is not the server's JSON (here a 404 page) has none
		assertEquals("javascript:upload_error(\"\");", upload(portal, "/_no_such_upload", jpeg(8)));
	}

	/**
	 * Plays the page's data_uploader command to the stand-in's path, picks "from album" and hands
	 * back a file with the given bytes; returns the page's answer.
	 */
	private static String upload(RalnevanActivity portal, String path, byte[] picture) throws Exception {
		WebView webView = webView(portal);
		// The upload URL is encoded so its own ':' and '/' stay inside the parameter value.
		String command = NgCommands.NGCOMMAND_DATA_UPLOADER + "?type=1&upload_url="
				+ URLEncoder.encode(StandInServer.url(StandInServer.HOST) + path, "UTF-8");
		// Calling the client directly plays the page navigating to the command.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, command);

		// Item 1 is "from album".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(portal).getNextStartedActivity();
		// The chooser carries the real pick intent in EXTRA_INTENT.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// The file goes in the app's cache dir, where the portal can read it back.
		File file = File.createTempFile("picked", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		out.write(picture);
		out.close();
		// The answer is detected as a change of the last loaded URL from this one.
		String before = shadowOf(webView).getLastLoadedUrl();
		shadowOf(portal).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		// the post runs on a pool thread; its answer comes back through the main looper
		long deadline = System.currentTimeMillis() + 20000;
		String url = before;
		while (url.equals(before) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			url = shadowOf(webView).getLastLoadedUrl();
		}
		return url;
	}

	private static byte[] jpeg(int side) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Any side gives a valid JPEG; the bytes are compared, not the picture.
		Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
