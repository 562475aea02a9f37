package com.ralnevan.android.cn.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.cn.RalnevanResource;

import example.ExampleGameActivity;
import example.ExampleStart;
import standin.DownloadServer;
import standin.PollServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CNSlideDialogTest {
	/**
	 * Depth-first, returns the first view whose tag equals the given one, or null.
	 */
	private static View find(View view, Object tag) {
		if (tag.equals(view.getTag())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), tag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void aCrossPromotionOutCommandDownloadsItsFile() throws Exception {
		PollServer.reset();
		System.setProperty("example.user", "10001");
		ExampleGameActivity game = ExampleStart.start("CN").get();

		// the menu bar's cross-promotion button (open type 1) slides in the promotion page
		find(game.getWindow().getDecorView(), "203").performClick();
		ExampleStart.settle();
		CNSlideDialog slide = (CNSlideDialog) ShadowDialog.getLatestDialog();
		assertTrue(slide.isShowing());
		// The WebView is the second child of the title group.
		WebView page = (WebView) ((ViewGroup) slide.findViewById(RalnevanResource.getInstance().getId("mbga_cp_title"))).getChildAt(1);
		// The URL keeps its trailing "&".
		assertEquals(StandInServer.url("ralnevan.test") + "/_cross_promo?game_id=12000118&", shadowOf(page).getLastLoadedUrl());

		// the page's part: its download link
		String apk = StandInServer.url("ralnevan.test") + "/dl/cn.ralnevan.g12000777-2.1.0.apk";
		// The out command carries the link after "#url=", encoded because it is a URL inside a
		// URL.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, NgCommands.NGCOMMAND_OUT + "#url=" + Uri.encode(apk));
		// The file is named after the link's last path segment and saved in the app's external
		// files dir.
		File file = new File(game.getExternalFilesDir(null), "cn.ralnevan.g12000777-2.1.0.apk");
		Intent install = null;
		// The download runs on another thread. This polls up to 500 x 10 ms for the installer
		// start, idling the main looper each round.
		for (int i = 0; i < 500 && install == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(game).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertArrayEquals(DownloadServer.apk("cn.ralnevan.g12000777", "2.1.0"), Files.readAllBytes(file.toPath()));

		// closing slides the page out and reports it
		slide.findViewById(RalnevanResource.getInstance().getId("mbga_cp_title_close")).performClick();
		ExampleStart.settle();
		assertFalse(slide.isShowing());
		// Closing reports the page once.
		assertEquals(1, PollServer.requests("/_cross_api_close_page").size());
	}
}
