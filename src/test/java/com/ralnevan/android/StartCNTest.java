package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.ralnevan.android.cn.CNConfirmDialogController;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.CNWebDialogController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;
import com.sydelix.androidpn.client.NotificationService;

import example.ExampleGameActivity;
import example.ExampleStart;
import standin.NativeCore;

/** The start in region CN, on a device the account server knows as player 10001. */
@RunWith(RobolectricTestRunner.class)
public class StartCNTest {
	private static List<String> events() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleGameActivity.TAG)) {
			events.add(item.msg);
		}
		return events;
	}

	private static ActivityController<ExampleGameActivity> start() {
		System.setProperty("example.user", "10001");
		return ExampleStart.start("CN");
	}

	@Test
	public void initializesTheRegionAndLogsInAKnownDevice() throws Exception {
		start();
		assertTrue(ServerConfig.getInstance() instanceof CNServerConfig);
		assertTrue(LoginController.getInstance() instanceof CNLoginController);
		assertTrue(WebDialogController.getInstance() instanceof CNWebDialogController);
		assertTrue(ConfirmDialogController.getInstance() instanceof CNConfirmDialogController);
		assertTrue(Ralnevan.isInitialized());
		assertTrue(events().toString(), events().contains("onSplashComplete"));
		assertTrue(events().toString(), events().contains("onLoginComplete 10001"));
		assertEquals("10001", GlobalVAR.userid);
		assertEquals("10001", NativeCore.userId());
		boolean pushStarted = false;
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			pushStarted |= intent.getComponent() != null && NotificationService.class.getName().equals(intent.getComponent().getClassName());
		}
		assertTrue(pushStarted);
	}

	@Test
	public void logoutEndsInSuccessOrCancelAsTheDialogIsAnswered() {
		start();
		final List<String> answers = new ArrayList<String>();
		Ralnevan.OnLogoutComplete handler = new Ralnevan.OnLogoutComplete() {
			public void onCancel() {
				answers.add("cancel");
			}

			public void onSuccess() {
				answers.add("success");
			}
		};
		Ralnevan.showLogoutDialog(handler);
		ExampleStart.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ExampleStart.settle();
		assertEquals("[cancel]", answers.toString());
		assertEquals("10001", NativeCore.userId());

		Ralnevan.showLogoutDialog(handler);
		ExampleStart.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ExampleStart.settle();
		assertEquals("[cancel, success]", answers.toString());
		assertEquals(null, NativeCore.userId());
	}

	@Test
	public void anSsoTokenHandedToTheGameIsSentEncoded() {
		ActivityController<ExampleGameActivity> game = start();
		MLog.setDebugLogEnabled(true);
		game.get().getIntent().putExtra("uri", "ralnevan://sso?token=ab%2Bc");
		game.pause().resume();
		String loaded = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CNLoginController")) {
			loaded = item.msg.startsWith("loading url:") ? item.msg : loaded;
		}
		assertTrue(loaded, loaded.endsWith("/_lg?sso=end&token=ab%2Bc"));
	}

	@Test
	public void pauseResumeStopAndRestartRunThroughTheSdk() {
		ActivityController<ExampleGameActivity> game = start();
		game.pause();
		assertTrue(Ralnevan.isRootActivityPaused());
		game.resume();
		assertFalse(Ralnevan.isRootActivityPaused());
		game.pause().stop();
		assertTrue(Ralnevan.isRootActivityPaused());
		game.restart().start().resume();
		ExampleStart.settle();
		assertFalse(Ralnevan.isRootActivityPaused());
	}
}
