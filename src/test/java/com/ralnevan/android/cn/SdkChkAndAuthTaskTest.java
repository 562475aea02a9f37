package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.ralnevan.android.Ralnevan;
import com.sydelix.account.weakaccount.WeakAccountActivity;

import example.ExampleGameActivity;
import example.ExampleStart;
import example.Player;
import standin.AccountServer;

/** The start-up login check of region CN on a device the account server does not know, or knows as a channel's. */
@RunWith(RobolectricTestRunner.class)
public class SdkChkAndAuthTaskTest {

	/**
	 * The server refuses the check (it no longer knows the app's secret, so the OAuth signature
	 * fails with 401): the exit/retry dialog shows, and retry runs the check again, which now
	 * opens the weak-account screen.
	 */
	@Test
	public void serverErrorShowsTheExitRetryDialogAndRetryChecksAgain() {
		System.setProperty("example.user", "");
		// Starts from the account server's reset state, so no app registered by an earlier step
		// carries over.
		AccountServer.reset();
		ExampleGameActivity game = ExampleStart.start("CN").get();
		// The first check succeeds: an unknown device goes straight to the weak-account screen.
		assertEquals(WeakAccountActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// With a different secret registered, the server rejects the app's signature, so the check
		// fails.
		AccountServer.registerApp(ExampleGameActivity.CONSUMER_KEY, "rotated-" + ExampleGameActivity.CONSUMER_SECRET);
		Ralnevan.checkLoginStatus();
		ExampleStart.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RalnevanResource.getInstance().getString("mbga_SdkChkAndAuthTask_Server_error"), shadowOf(dialog).getMessage());
		// No screen opens while the error dialog is up.
		assertNull(shadowOf(game).getNextStartedActivity());

		// The real secret must be back before retry, or the retry would fail again.
		AccountServer.registerApp(ExampleGameActivity.CONSUMER_KEY, ExampleGameActivity.CONSUMER_SECRET);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ExampleStart.settle();
		assertFalse(dialog.isShowing());
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(WeakAccountActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra(WeakAccountActivity.EXTRA_VIEW_URL).contains(AccountServer.WEAK_VIEW));
	}

	/**
	 * A device of a wdj channel account: the check sends it to the wdj login screen, and the
	 * channel's answer, sent to the check's redirect URL, logs in the account of the channel user.
	 */
	@Test
	public void channelDeviceLogsInThroughTheChannelLoginScreen() throws Exception {
		System.setProperty("example.user", "");
		System.setProperty("example.channel", "wdj");
		// The finally clears the channel property even when a step fails, so later tests start
		// without a channel.
		try {
			ExampleStart.start("CN");
			Player.login(ExampleStart.CHANNEL_ACCOUNT);
			ExampleStart.settle();
		} finally {
			System.clearProperty("example.channel");
		}
		List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag(ExampleGameActivity.TAG);
		assertTrue(GlobalVAR.userid != null);
		// The login must be the last event logged and must name the channel user's id.
		assertEquals("onLoginComplete " + GlobalVAR.userid, events.get(events.size() - 1).msg);
	}
}
