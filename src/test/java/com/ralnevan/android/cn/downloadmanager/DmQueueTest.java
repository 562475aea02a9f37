package com.ralnevan.android.cn.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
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
public class DmQueueTest {
	/**
	 * Releasing the static hold keeps a failed test from leaving the next test's downloads
	 * stalled.
	 */
	@After
	public void release() {
		DownloadServer.setHold(false);
	}

	@Test
	public void aSecondTaskWaitsAndRunsWhenTheRunningOneIsDeleted() throws Exception {
		System.setProperty("example.user", "10001");
		Application app = RuntimeEnvironment.getApplication();
		ExampleStart.start("CN");
		final String first = StandInServer.url("ralnevan.test") + "/dl/com.example.first-1.0.apk";
		final String second = StandInServer.url("ralnevan.test") + "/dl/com.example.second-1.0.apk";
		DownloadServer.setHold(true);
		DmService.startDmService(app, new DownloadInfo(1, "First", "", first, 0), 1);
		ServiceController<DmService> service = Robolectric.buildService(DmService.class, DmTests.lastDmCommand()).create().startCommand(0, 1);
		final DmDataOperator store = DmDataOperator.getInstance(app);
		// The first task has bytes before the second is queued, so the first is the running one.
		DmTests.until(() -> store.getDownloadInfo(first).getCompleteSize() > 0);
		DmService.startDmService(app, new DownloadInfo(2, "Second", "", second, 0), 1);
		service.withIntent(DmTests.lastDmCommand()).startCommand(0, 2);
		// one download at a time
		assertEquals(DmService.WAITING, store.getDownloadItemStatus(second));

		// the trash icon of the running task in the download list
		DmActivity dm = Robolectric.buildActivity(DmActivity.class, new Intent(app, DmActivity.class)).setup().get();
		ListView downloading = (ListView) dm.findViewById(RalnevanResource.getInstance().getId("downloadingListView"));
		// The path is read before the delete, because the record is gone afterwards.
		String part = store.getDownloadInfo(first).getFilePath();
		// Row 0 is the first task, the running one.
		DmTests.clickInRow(downloading, 0, "ivTrashcan");
		service.withIntent(DmTests.lastDmCommand()).startCommand(0, 3);
		// Releasing the hold lets the deleted task's worker end and the waiting task start.
		DownloadServer.setHold(false);
		DmTests.until(() -> store.getDownloadItemStatus(second) == DmService.FINISH);
		// Waiting for FINISH alone does not mean the first worker has ended. The join comes before
		// checking that its record and part file are removed.
		DmTests.joinWorkers();
		assertNull(store.getDownloadInfo(first));
		assertFalse(new File(part).exists());
		assertArrayEquals(DownloadServer.apk("com.example.second", "1.0"),
				Files.readAllBytes(new File(store.getDownloadInfo(second).getFilePath()).toPath()));
		service.destroy();
	}
}
