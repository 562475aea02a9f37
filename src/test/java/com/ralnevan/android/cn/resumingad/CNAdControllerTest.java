package com.ralnevan.android.cn.resumingad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;

import example.ExampleGameActivity;
import example.ExampleStart;
import standin.PollServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CNAdControllerTest {
	/**
	 * Pause then resume, as when the player leaves and comes back. Settling lets the ad request
	 * and the dialog run.
	 */
	private static void away(ActivityController<ExampleGameActivity> game) {
		game.pause().resume();
		ExampleStart.settle();
	}

	@Test
	public void theResumeAdShowsOnResumeAndNotAgainWithin30Minutes() {
		PollServer.reset();
		System.setProperty("example.user", "10001");
		ActivityController<ExampleGameActivity> game = ExampleStart.start("CN");
		away(game);
		CNAdDialog ad = (CNAdDialog) ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		// Showing the ad reports position 43 and ad 377 with an empty guest_id.
		assertTrue(PollServer.requests.toString(), PollServer.requests.contains("/_statistic?position_id=43&guest_id="
				+ "&device_id=" + ExampleStart.DEVICE_ID + "&from_gameid=12000118&game_id=12000118&aff_code=100&user_id=10001&advid=377"));
		ad.findViewById(RalnevanResource.getInstance().getId("mbga_resume_ad")).performClick();
		Intent page = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(StandInServer.url("ralnevan.test") + "/_game_top?_from=resume&user_id=10001",
				page.getBundleExtra(LaunchDashBoardItem.EXTRA_KEY).getString(LaunchDashBoardItem.LAUNCH_URL));
		assertFalse(ad.isShowing());

		// A second return inside the window shows nothing and asks for no ad.
		away(game);
		assertFalse(ad.isShowing());
		assertEquals(1, PollServer.requests("/_api_get_advertise").size());

		// the last ad was 31 minutes ago (the time the rule keeps)
		SharedPreferences prefs = game.get().getSharedPreferences("RalnevanPrefs", 0);
		// Moves the stored time back 31 minutes (1,860,000 ms) rather than waiting, which puts the
		// last ad past the 30-minute window.
		prefs.edit().putLong("ResumeAdMillis", prefs.getLong("ResumeAdMillis", 0) - 31 * 60 * 1000L).commit();
		away(game);
		// A new dialog instance, not the old one shown again.
		assertTrue(ShadowDialog.getLatestDialog() != ad && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, PollServer.requests("/_api_get_advertise").size());
	}
}
