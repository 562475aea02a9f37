package com.ralnevan.android.cn.userfreeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import example.ExampleGameActivity;
import example.ExampleStart;
import standin.PollServer;

@RunWith(RobolectricTestRunner.class)
public class UserFreezeActivityTest {
	@Test
	public void aFrozenAccountSeesTheMessageAndItsOkReportsOnUserFreeze() {
		PollServer.reset();
		// The server marks this player frozen, with this message.
		PollServer.freeze("10001", "Account 10001 is frozen.");
		System.setProperty("example.user", "10001");
		ExampleGameActivity game = ExampleStart.start("CN").get();

		// The notice is only recorded as started, so the activity is built from that intent.
		Intent notice = shadowOf(game).getNextStartedActivity();
		assertEquals(UserFreezeActivity.class.getName(), notice.getComponent().getClassName());
		UserFreezeActivity freeze = Robolectric.buildActivity(UserFreezeActivity.class, notice).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Account 10001 is frozen.", shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ExampleStart.settle();
		List<String> events = new ArrayList<String>();
		// The example game logs its callbacks under its TAG. OK must lead to onUserFreeze.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleGameActivity.TAG)) {
			events.add(item.msg);
		}
		assertTrue(events.toString(), events.contains("onUserFreeze"));
		// OK also finishes the notice activity.
		assertTrue(freeze.isFinishing());
	}
}
