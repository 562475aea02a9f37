package com.ralnevan.android.cn.dynamicmenubar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;

import example.ExampleGameActivity;
import example.ExampleStart;
import standin.PollServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DynamicMenuBarTest {
	/**
	 * Depth-first, returns the first DynamicMenuBar in the tree, or null if there is none.
	 */
	static DynamicMenuBar menuBar(View view) {
		if (view instanceof DynamicMenuBar) {
			return (DynamicMenuBar) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			DynamicMenuBar bar = menuBar(((ViewGroup) view).getChildAt(i));
			if (bar != null) {
				return bar;
			}
		}
		return null;
	}

	@Test
	public void showsTheServersButtonsAndAButtonOpensItsPage() {
		PollServer.reset();
		System.setProperty("example.user", "10001");
		ExampleGameActivity game = ExampleStart.start("CN").get();
		RalnevanResource r = RalnevanResource.getInstance();
		DynamicMenuBar bar = menuBar(game.getWindow().getDecorView());

		bar.findViewById(r.getId("btn_mobageicon")).performClick();
		// Settling lets the icon_clicked statistic request reach the server before it is checked.
		ExampleStart.settle();
		assertEquals(View.VISIBLE, bar.findViewById(r.getId("includemenu")).getVisibility());
		// uid is the example.user set above.
		assertTrue(PollServer.requests.contains("/_statistic?_from=menubar&_action=icon_clicked&gid=12000118&uid=10001"));

		// the app's three buttons in the order the server lists them, two empty slots in portrait
		LinearLayout row = (LinearLayout) bar.findViewById(r.getId("linearLayout2"));
		assertEquals(5, row.getChildCount());
		String[] ids = { "201", "202", "203" };
		for (int i = 0; i < ids.length; i++) {
			ImageButton button = (ImageButton) row.getChildAt(i).findViewById(r.getId("menu_item_btn"));
			// Each button's tag is its id from the server, and the image has been loaded.
			assertEquals(ids[i], button.getTag());
			assertNotNull(button.getDrawable());
		}
		assertEquals(View.INVISIBLE, row.getChildAt(3).getVisibility());

		// Button 201 opens the portal page with frm=game and the player id as both u and user_id.
		row.findViewWithTag("201").performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RalnevanActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(StandInServer.url("ralnevan.test") + "/_game_top?frm=game&u=10001&user_id=10001",
				page.getBundleExtra(LaunchDashBoardItem.EXTRA_KEY).getString(LaunchDashBoardItem.LAUNCH_URL));

		// the server said nothing else for this player: no share popup, no freeze notice
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void newsOnAButtonLightsTheIconAtTheNextPoll() throws Exception {
		PollServer.reset();
		System.setProperty("example.user", "10001");
		ExampleGameActivity game = ExampleStart.start("CN").get();
		RalnevanResource r = RalnevanResource.getInstance();
		DynamicMenuBar bar = menuBar(game.getWindow().getDecorView());
		// With no news yet, the marker starts GONE.
		assertEquals(View.GONE, bar.findViewById(r.getId("img_new")).getVisibility());

		PollServer.setNews("10001", "202");
		// Five minutes of main-looper time brings the next poll. The loop then waits up to 200 x
		// 10 ms for its second /_update_btn_info request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		for (int i = 0; i < 200 && PollServer.requests("/_update_btn_info").size() < 2; i++) {
			Thread.sleep(10);
		}
		ExampleStart.settle();
		assertEquals(View.VISIBLE, bar.findViewById(r.getId("img_new")).getVisibility());
		ImageButton news = (ImageButton) bar.findViewWithTag("202");
		// The button with news shows its entry's notice image in place of its usual one.
		assertEquals(DynamicMenuBarController.menuList.get("202").getNoticeImage(),
				((BitmapDrawable) news.getDrawable()).getBitmap());
	}
}
