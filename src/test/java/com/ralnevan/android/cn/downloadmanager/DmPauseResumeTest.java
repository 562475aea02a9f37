package com.ralnevan.android.cn.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.ralnevan.android.cn.RalnevanResource;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import example.ExampleStart;
import standin.DownloadServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DmPauseResumeTest {
	/**
	 * The hold is static on the server. Releasing it after every test keeps a failed test from
	 * stalling the next test's downloads.
	 */
	@After
	public void release() {
		DownloadServer.setHold(false);
	}

	@Test
	public void pausingARunningTaskStopsItAndResumingCompletesIt() throws Exception {
		System.setProperty("example.user", "10001");
		Application app = RuntimeEnvironment.getApplication();
		ExampleStart.start("CN");
		final String url = StandInServer.url("ralnevan.test") + "/dl/com.example.other-2.0.apk";
		final byte[] apk = DownloadServer.apk("com.example.other", "2.0");
		// the server sends half of the file and waits, so the task is surely running
		DownloadServer.setHold(true);
		DmService.startDmService(app, new DownloadInfo(8, "Other", "", url, 0), 1);
		// Under Robolectric the start command is only recorded. The service runs when it is built
		// from that intent.
		ServiceController<DmService> service = Robolectric.buildService(DmService.class, DmTests.lastDmCommand()).create().startCommand(0, 1);
		final DmDataOperator store = DmDataOperator.getInstance(app);
		// Exactly half: the held server stops sending there, so the task is mid-download when it
		// is paused.
		DmTests.until(() -> store.getDownloadInfo(url).getCompleteSize() == apk.length / 2);

		// the downloading notification opens the list; the row's button pauses, then resumes
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		DmActivity dm = Robolectric.buildActivity(DmActivity.class,
				shadowOf(shadowOf(nm).getNotification(10009001).contentIntent).getSavedIntent()).setup().get();
		ListView downloading = (ListView) dm.findViewById(RalnevanResource.getInstance().getId("downloadingListView"));
		DmTests.clickInRow(downloading, 0, "btStatus");
		// Each click sends DmService a new command, delivered here by hand with a rising start id.
		service.withIntent(DmTests.lastDmCommand()).startCommand(0, 2);
		// Releasing the hold lets the paused worker notice the pause and end. The join makes sure
		// the status and the part file are read after it stops.
		DownloadServer.setHold(false);
		DmTests.joinWorkers();
		DownloadInfo paused = store.getDownloadInfo(url);
		assertEquals(DmService.PAUSE, paused.getStatus());
		assertTrue(paused.getFilePath().endsWith(".tmp"));
		long part = new File(paused.getFilePath()).length();
		// The part file holds at least the half sent before the hold, and less than the whole
		// because the pause ends the worker first.
		assertTrue(part + " of " + apk.length, part >= apk.length / 2 && part < apk.length);

		// The same button on the paused row resumes, and the finished file must match the server's
		// bytes exactly.
		DmTests.clickInRow(downloading, 0, "btStatus");
		service.withIntent(DmTests.lastDmCommand()).startCommand(0, 3);
		DmTests.until(() -> store.getDownloadItemStatus(url) == DmService.FINISH);
		assertArrayEquals(apk, Files.readAllBytes(new File(store.getDownloadInfo(url).getFilePath()).toPath()));
		service.destroy();
	}
}
