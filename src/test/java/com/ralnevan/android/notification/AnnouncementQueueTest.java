package com.ralnevan.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.widget.CNAutoScrollTextView;

import example.ExampleStart;
import standin.PollServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementQueueTest {
	/** The scrolling text of the announcement window on the activity's screen, or null. */
	private static CNAutoScrollTextView ticker(Activity activity) {
		// Every window the activity's window manager holds is searched, not just the activity's
		// own.
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
		for (View root : windows.getViews()) {
			// The expected shape is root, then a group, then the scrolling text as that group's
			// first child; the link is the group's second child.
			if (root instanceof ViewGroup && ((ViewGroup) root).getChildAt(0) instanceof ViewGroup
					&& ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(0) instanceof CNAutoScrollTextView) {
				return (CNAutoScrollTextView) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(0);
			}
		}
		return null;
	}

	@Test
	public void anAnnouncementScrollsAndItsLinkOpens() {
		// The announcement is queued before the start, so the game's first poll finds it.
		PollServer.reset();
		PollServer.announce("10001", "/_event?id=7", "#FFCC00FF", "New event");
		System.setProperty("example.user", "10001");
		Activity game = ExampleStart.start("CN").get();

		CNAutoScrollTextView text = ticker(game);
		// The text's handler must be on the main looper, which is the one the test drives.
		assertEquals(Looper.getMainLooper(), text.getHandler().getLooper());
		// The colour wraps the text as an opening and a closing tag.
		assertEquals("<#FFCC00FF>New event</#FFCC00FF>", text.getText().toString());
		assertTrue(text.isStarting);

		View link = ((ViewGroup) text.getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, link.getVisibility());
		link.performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StandInServer.url("ralnevan.test") + "/_event?id=7",
				page.getBundleExtra(LaunchDashBoardItem.EXTRA_KEY).getString(LaunchDashBoardItem.LAUNCH_URL));

		// the screen's part: frames drawn until the text has scrolled out; the queue is then empty
		// and the window goes
		Canvas screen = new Canvas(Bitmap.createBitmap(320, 60, Bitmap.Config.ARGB_8888));
		// The loop stops at 10000 frames, so a scroll that never ends fails the assert below
		// instead of hanging.
		for (int frame = 0; frame < 10000 && !text.isScrollFinished(); frame++) {
			text.draw(screen);
		}
		assertTrue(text.isScrollFinished());
		// The device settles so the window removal queued after the scroll runs.
		ExampleStart.settle();
		assertNull(ticker(game));
	}
}
