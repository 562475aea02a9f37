package com.ralnevan.android.cn.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.ralnevan.android.cn.RalnevanResource;

import example.ExampleStart;
import standin.PollServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CNSharePopUpDialogTest {
	@Test
	public void theSharePopupShowsTheServersPageWhenTheServerSaysSo() {
		PollServer.reset();
		// The server turns sharing on for this player, so the popup shows at start.
		PollServer.setShare("10001", true);
		System.setProperty("example.user", "10001");
		ExampleStart.start("CN");

		CNSharePopUpDialog popup = (CNSharePopUpDialog) ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		WebView page = (WebView) popup.findViewById(RalnevanResource.getInstance().getId("webview_share"));
		// The popup runs on the main looper, so its clicks and page loads run there.
		assertEquals(Looper.getMainLooper(), popup.getWindow().getDecorView().getHandler().getLooper());
		assertEquals(StandInServer.url("ralnevan.test") + "/_invite_pop?app_id=12000118&user_id=10001",
				shadowOf(page).getLastLoadedUrl());

		// Close hides the popup once the main looper settles.
		popup.findViewById(RalnevanResource.getInstance().getId("share_close_btn")).performClick();
		ExampleStart.settle();
		assertFalse(popup.isShowing());
	}
}
