package com.sydelix.advertise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.TrackingCodeServer;

/** The ad trackers that the login's advertise info starts: Facebook, Metaps and the tracking code. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanAdvertiseTest {
	private static List<String> log(String... tags) {
		List<String> lines = new ArrayList<String>();
		for (String tag : tags) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				// Each line carries its tag, so lines from different trackers can be told apart in
				// one list.
				lines.add(tag + ": " + item.msg);
			}
		}
		return lines;
	}

	private static void execute(String adString) throws InterruptedException {
		// Installed before execute so that it answers the tracking code's report; 201 below is its
		// answer.
		TrackingCodeServer.install();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RalnevanAdvertise.getInstance().execute(activity, adString);
		// the tracking code reports on its own thread
		for (int i = 0; i < 300 && !log("RalnevanAdvertise").toString().contains("opti is set!"); i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void executeReportsToEachTracker() throws Exception {
		execute("{\"facebook\":\"fb1\",\"madhouse\":\"code1\",\"metaps\":{\"userID\":\"u1\",\"appID\":\"a1\",\"appSecret\":\"s1\"}}");
		List<String> log = log("FacebookSettings", "Metaps", "RalnevanAdvertise");
		assertTrue(log.toString(), log.contains("FacebookSettings: publishInstall fb1 cn.ralnevan.g12000118"));
		assertTrue(log.toString(), log.contains("Metaps: sendAction user=u1 app=a1 mode=0 cn.ralnevan.g12000118"));
		assertTrue(log.toString(), log.contains("RalnevanAdvertise: opti is set! status code is 201"));
	}

	@Test
	public void aTrackerWithoutItsIdsIsSkipped() throws Exception {
		// No facebook id, and metaps without appSecret: both are skipped while the tracking code
		// still reports.
		execute("{\"madhouse\":\"code2\",\"metaps\":{\"userID\":\"u1\",\"appID\":\"a1\"}}");
		assertEquals(0, log("FacebookSettings", "Metaps").size());
		assertTrue(log("RalnevanAdvertise").toString(), log("RalnevanAdvertise").contains("RalnevanAdvertise: opti is set! status code is 201"));
	}
}
