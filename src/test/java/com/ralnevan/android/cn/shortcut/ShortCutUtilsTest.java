package com.ralnevan.android.cn.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.ralnevan.android.RalnevanActivity;

import example.ExampleGameActivity;
import example.ExampleStart;
import standin.PollServer;

@RunWith(RobolectricTestRunner.class)
public class ShortCutUtilsTest {
	/**
	 * Collects every INSTALL_SHORTCUT broadcast sent since the app started, so the count is
	 * cumulative.
	 */
	private static List<Intent> shortcuts() {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	@Test
	public void theShortcutIsCreatedOnceAndReported() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PollServer.reset();
		// The server asks this app to offer the shortcut with this message.
		PollServer.setShortcut(ExampleGameActivity.APP_ID, true, true, "Put the game on the home screen?");
		System.setProperty("example.user", "10001");
		ExampleGameActivity game = ExampleStart.start("CN").get();

		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog is built on the main looper, so its button runs there.
		assertEquals(Looper.getMainLooper(), ask.getWindow().getDecorView().getHandler().getLooper());
		assertEquals("Put the game on the home screen?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ExampleStart.settle();
		assertEquals(1, shortcuts().size());
		Intent shortcut = shortcuts().get(0);
		// The shortcut's name is this fixed text, not the server's message.
		assertEquals("游戏中心", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(RalnevanActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(PollServer.requests.toString(), PollServer.requests
				.contains("/_statistic?_from=shortcut&_action=shortcut_created&gid=12000118&uid=10001&type=0"));

		// the next login finds the shortcut it recorded: it neither asks the server nor adds another
		new ShortCutUtils(game).createShortCut();
		ExampleStart.settle();
		assertEquals(1, shortcuts().size());
		assertEquals(1, PollServer.requests("/_returnShortResult").size());
	}
}
