package com.ralnevan.android.cn.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.DownloadServer;
import standin.StandInServer;

/** DmService's rules on start and on the network. */
@RunWith(RobolectricTestRunner.class)
public class DmServiceStartTest {
	private Application app;
	private ServiceController<DmService> service;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		// Id and string lookups below need the resources bound to the app first.
		RalnevanResource.getInstance().initialize(app);
		DownloadServer.install();
	}

	@After
	public void stop() {
		// DmService sets itself up only while no instance has been created since the last destroy
		if (service != null) {
			service.destroy();
		}
	}

	/**
	 * Builds task 1 with the given status and file path, ready to insert straight into the store.
	 */
	private static DownloadInfo task(String url, int status, String filePath) {
		DownloadInfo di = new DownloadInfo(1, "App", "", url, status);
		di.setFilePath(filePath);
		return di;
	}

	@Test
	public void startingTheServiceDropsDeletedTasksAndTasksWhoseFileIsGone() throws Exception {
		// no region stored here: the store keeps its tasks in memory only
		File apk = new File(app.getFilesDir(), "kept.apk");
		// Only the file's existence matters, so one byte is enough.
		Files.write(apk.toPath(), new byte[] { 1 });
		DmDataOperator store = DmDataOperator.getInstance(app);
		// DELETED is dropped whatever its file is.
		store.insertNewTask(task("http://ralnevan.test/deleted.apk", DmService.DELETED, ""));
		// A paused task whose part file does not exist is dropped.
		store.insertNewTask(task("http://ralnevan.test/gone.apk", DmService.PAUSE, apk.getPath() + ".gone.tmp"));
		store.insertNewTask(task("http://ralnevan.test/kept.apk", DmService.FINISH, apk.getPath()));
		// Create alone, with no start command, already runs the clean-up.
		service = Robolectric.buildService(DmService.class).create();
		assertNull(store.getDownloadInfo("http://ralnevan.test/deleted.apk"));
		assertNull(store.getDownloadInfo("http://ralnevan.test/gone.apk"));
		assertNotNull(store.getDownloadInfo("http://ralnevan.test/kept.apk"));
	}

	@Test
	public void aTaskKeptOffTheMobileNetworkWaitsUntilWifiConnects() throws Exception {
		new PreferencesUtils(app).setCommonString("XMPP_REGION", "CN");
		final String url = StandInServer.url("ralnevan.test") + "/dl/com.example.later-1.0.apk";
		// the device is on the mobile network, Wi-Fi off; the player answered no to mobile downloads
		DmService.startDmService(app, new DownloadInfo(3, "Later", "", url, 0), -1);
		service = Robolectric.buildService(DmService.class, DmTests.lastDmCommand()).create().startCommand(0, 1);
		final DmDataOperator store = DmDataOperator.getInstance(app);
		// With no allowed network the task is queued as WAITING rather than refused.
		assertEquals(DmService.WAITING, store.getDownloadItemStatus(url));
		// The toast is posted to the main looper, so it is polled for.
		DmTests.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(RalnevanResource.getInstance().getString("mbga_DmService_network_not_available"), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the Wi-Fi entry and the active network are set, so either lookup finds a connected
		// Wi-Fi.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// The connectivity broadcast is sent by hand. It is what makes the service retry the
		// waiting task.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		DmTests.until(() -> store.getDownloadItemStatus(url) == DmService.FINISH);
		assertArrayEquals(DownloadServer.apk("com.example.later", "1.0"),
				Files.readAllBytes(new File(store.getDownloadInfo(url).getFilePath()).toPath()));
	}
}
