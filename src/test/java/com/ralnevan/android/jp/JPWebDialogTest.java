package com.ralnevan.android.jp;

import static com.ralnevan.android.jp.JPPages.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.social.common.Service;

import example.ExampleStart;

/**
 * These tests cover the JP web dialog and how its WebView client handles page commands and outside
 * links.
 */
@RunWith(RobolectricTestRunner.class)
public class JPWebDialogTest {

	/** The friend picker page's "users_picked" command goes through the native core back to the game. */
	@Test
	public void webDialogHandsItsPageCommandToTheGame() throws Exception {
		ExampleStart.start("JP");
		// The player logs in through the check page's answer before the picker opens.
		JPPages.loginAs("20001", "tok20001");
		final ArrayList<String> picked = new ArrayList<String>();
		Service.openFriendPicker(2, new Service.OnFriendPickerComplete() {
			public void onPicked(ArrayList<String> friends) {
				picked.addAll(friends);
			}

			public void onInviteSent(ArrayList<String> friends) {
			}

			public void onDismiss() {
			}
		});
		ExampleStart.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof JPWebDialog);
		assertTrue(dialog.isShowing());
		WebView page = JPPages.webView(dialog);
		// max_friends carries the 2 passed to openFriendPicker.
		assertEquals(ServerConfig.getInstance().getWebUrl() + "/_friend_picker?max_friends=2", shadowOf(page).getLastLoadedUrl());

		// The ids are comma-separated, sent as %2C, and reach onPicked in the same order.
		answer(page, "ngcore:///users_picked#user_ids=20002%2C20003");
		assertEquals(Arrays.asList("20002", "20003"), picked);
	}

	/** webview_api takes its parameters from the fragment; a command with none is let go. */
	@Test
	public void webviewApiCommandIsAnsweredFromItsFragment() throws Exception {
		WebView page = openWebDialog("/_bank");
		// Without a fragment the command is dropped and the page stays on the bank page.
		answer(page, "ngcore:///webview_api");
		assertEquals(ServerConfig.getInstance().getWebUrl() + "/_bank", shadowOf(page).getLastLoadedUrl());
		answer(page, "ngcore:///webview_api#command=can_execute_onetime_command");
		// The answer returns to the page as a javascript: call of recv_ followed by the command
		// name.
		assertEquals("javascript: recv_can_execute_onetime_command(1)", shadowOf(page).getLastLoadedUrl());
	}

	/** A link to a host other than the SDK's is loaded through the SDK host's _sdk_out page. */
	@Test
	public void linkToAnotherHostGoesThroughTheSdkHost() throws Exception {
		WebView page = openWebDialog("/_bank");
		String link = "http://shop.example/item?a=1&b=2";
		// true means the WebView does not load the link itself.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		// The whole link is encoded, so its own "&" and "=" stay inside the url parameter.
		assertEquals("http://sp." + ServerConfig.getInstance().getWebHost() + "/_sdk_out?url=" + Uri.encode(link), shadowOf(page).getLastLoadedUrl());
	}

	/** Opens the JP web dialog on a page of the web URL, as the native core does. */
	private static WebView openWebDialog(String path) throws Exception {
		// This starts the game itself, so tests that use it must not start it again.
		ExampleStart.start("JP");
		// The URL is loaded first and the dialog shown after, in the order the native core calls
		// them.
		JNIProxy.loadUrlWebviewDialog(ServerConfig.getInstance().getWebUrl() + path);
		JNIProxy.showWebviewDialog();
		ExampleStart.settle();
		return JPPages.webView(ShadowDialog.getLatestDialog());
	}
}
