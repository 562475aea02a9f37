package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.ralnevan.android.cn.CNServerConfig;
import com.sydelix.account.weakaccount.WeakAccountActivity;

import example.ExampleGameActivity;
import example.ExampleStart;
import standin.AccountServer;

/** The start in region TW, on a device the account server does not know. */
@RunWith(RobolectricTestRunner.class)
public class StartTWTest {
	@Test
	public void anUnknownDeviceIsSentToTheWeakAccountScreen() throws Exception {
		// An empty user makes the device unknown to the account server.
		System.setProperty("example.user", "");
		ExampleGameActivity game = ExampleStart.start("TW").get();
		// Region TW uses the CN config class, so only getRegion() tells the two apart.
		assertTrue(ServerConfig.getInstance() instanceof CNServerConfig);
		assertEquals(Ralnevan.Region.TW, ServerConfig.getInstance().getRegion());
		assertTrue(Ralnevan.isInitialized());
		boolean splash = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleGameActivity.TAG)) {
			splash |= item.msg.equals("onSplashComplete");
		}
		assertTrue(splash);
		// The first activity started after the start is the weak-account screen.
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(WeakAccountActivity.class.getName(), next.getComponent().getClassName());
		// The URL is the assert message, so a failure shows it.
		assertTrue(next.getStringExtra("view_url"), next.getStringExtra("view_url").contains(AccountServer.WEAK_VIEW));
	}
}
