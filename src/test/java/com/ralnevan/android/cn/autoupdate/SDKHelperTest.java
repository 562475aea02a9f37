package com.ralnevan.android.cn.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.downloadmanager.DmTests;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import example.ExampleStart;
import standin.DownloadServer;

/** The SDK self-update of the game (manifest version 1.0) against the update server. */
@RunWith(RobolectricTestRunner.class)
public class SDKHelperTest {
	private Application app;
	private SDKHelper helper;

	@Before
	public void start() {
		System.setProperty("example.user", "10001");
		app = RuntimeEnvironment.getApplication();
		DownloadServer.setLatestVersion("1.0.1");
		Activity game = ExampleStart.start("CN").get();
		// SDKHelper binds DownloadService; Robolectric hands out the binder the service returns
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				Robolectric.setupService(DownloadService.class).onBind(null));
		helper = new SDKHelper(game, "100");
	}

	@After
	public void stop() {
		helper.destroy();
	}

	private Dialog updateDialog() throws InterruptedException {
		final Dialog before = ShadowDialog.getLatestDialog();
		helper.doUpdate();
		DmTests.until(() -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	/** Accepts the offered update and returns the start of the download it asks for. */
	private Intent acceptUpdate() throws InterruptedException {
		((AlertDialog) updateDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return downloadStart();
	}

	private Intent downloadStart() {
		for (Intent it; (it = shadowOf(app).getNextStartedService()) != null;) {
			if (it.hasExtra(DownloadService.KEY_DOWNLOAD_URL)) {
				return it;
			}
		}
		return null;
	}

	private void download(Intent start) throws InterruptedException {
		final DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
		DmTests.until(() -> !service.downloaderThread.isAlive());
	}

	/** The package installer's start among the activities started, or null. */
	private Intent installerStart() {
		for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null;) {
			if (Intent.ACTION_VIEW.equals(it.getAction()) && "application/vnd.android.package-archive".equals(it.getType())) {
				return it;
			}
		}
		return null;
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent it : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(it.getAction())) {
				found.add(it);
			}
		}
		return found;
	}

	@Test
	public void aNewerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
		Dialog dialog = updateDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Version 1.0.1 is available (you have 1.0).", shadowOf((AlertDialog) dialog).getMessage().toString());
	}

	@Test
	public void aNewerMajorVersionForcesTheUpdate() throws Exception {
		DownloadServer.setLatestVersion("2.0.0");
		Dialog dialog = updateDialog();
		assertTrue(dialog instanceof ForceUpgradeDialog);
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(downloadStart().getStringExtra(DownloadService.KEY_DOWNLOAD_URL).endsWith("-2.0.0.apk"));
		assertEquals(RalnevanResource.getInstance().getString("mbga_SDKHelper_ForceDownloading"),
				shadowOf((AlertDialog) dialog).getMessage().toString());
	}

	@Test
	public void aDownloadWhoseMd5DoesNotMatchIsRefused() throws Exception {
		Intent start = acceptUpdate();
		String url = start.getStringExtra(DownloadService.KEY_DOWNLOAD_URL);
		// the update check announced another checksum than the file served
		new PreferencesUtils(app).setCommonString(url, DownloadServer.md5(new byte[0]));
		download(start);
		int refused = 0;
		for (Intent event : broadcasts(DownloadServiceReceiver.ACTION)) {
			if (event.getIntExtra(DownloadServiceReceiver.KEY_EVENT, 0) == DownloadServiceReceiver.EVENT_ERROR) {
				assertEquals(RalnevanResource.getInstance().getString("mbga_DownloadService_md5error"), event.getStringExtra("msg"));
				refused++;
			}
		}
		assertEquals(3, refused);
		File apk = new File(Environment.getExternalStorageDirectory(), start.getStringExtra(DownloadService.KEY_DOWNLOAD_PATH) + "/"
				+ Uri.parse(url).getLastPathSegment());
		assertFalse(apk.exists());
		assertTrue(broadcasts(DownloadService.INSTALL_SDK_ACTION).isEmpty());
		assertNull(installerStart());
	}

	@Test
	public void aDownloadWhoseMd5MatchesIsInstalled() throws Exception {
		Intent start = acceptUpdate();
		download(start);
		String url = start.getStringExtra(DownloadService.KEY_DOWNLOAD_URL);
		File apk = new File(Environment.getExternalStorageDirectory(), start.getStringExtra(DownloadService.KEY_DOWNLOAD_PATH) + "/"
				+ Uri.parse(url).getLastPathSegment());
		assertEquals(new PreferencesUtils(app).getCommonString(url), DownloadServer.md5(Files.readAllBytes(apk.toPath())));
		assertEquals(apk.getPath(), broadcasts(DownloadService.INSTALL_SDK_ACTION).get(0).getStringExtra(InstallSDKReceiver.KEY_FILE_PATH));
		assertEquals(Uri.fromFile(apk), installerStart().getData());
	}
}
