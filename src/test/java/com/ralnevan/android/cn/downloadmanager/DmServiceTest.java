package com.ralnevan.android.cn.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import example.ExampleStart;
import standin.DownloadServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DmServiceTest {
	@Test
	public void portalDownloadRunsToTheEndShowsFinishedAndInstalls() throws Exception {
		System.setProperty("example.user", "10001");
		Application app = RuntimeEnvironment.getApplication();
		ExampleStart.start("CN");
		final String url = StandInServer.url("ralnevan.test") + "/dl/com.example.game-1.2.3.apk";
		// the portal page asks for the download; on the mobile network the player confirms it
		LaunchDashBoardItem.launchDashboardURL("http://ralnevan.test/_game_top", false);
		// Launching the dashboard URL only records the activity start, so the portal is built from
		// that intent.
		RalnevanActivity portal = Robolectric.buildActivity(RalnevanActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		WebView web = (WebView) portal.findViewById(RalnevanResource.getInstance().getId("web_view"));
		// The page's download command goes straight to the WebView client as a navigation. The APK
		// URL is encoded because it is itself a query value.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"ngcore:///download_manager?appId=7&appName=Game&iconUrl=&url=" + Uri.encode(url));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the confirm click posted, including the service start.
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<DmService> service = Robolectric.buildService(DmService.class, DmTests.lastDmCommand()).create().startCommand(0, 1);
		final DmDataOperator store = DmDataOperator.getInstance(app);
		DmTests.until(() -> store.getDownloadItemStatus(url) == DmService.FINISH);

		DownloadInfo di = store.getDownloadInfo(url);
		assertArrayEquals(DownloadServer.apk("com.example.game", "1.2.3"), Files.readAllBytes(new File(di.getFilePath()).toPath()));
		// Package name, version name and version code are read from the downloaded file once it
		// finishes.
		assertEquals("com.example.game", di.getPackageName());
		assertEquals("1.2.3", di.getVersionName());
		assertEquals(DownloadServer.versionCode("1.2.3"), di.getVersionCode());
		Notification nf = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10009002);
		// The ticker is the app name followed by the "complete" text.
		assertEquals("Game" + RalnevanResource.getInstance().getString("mbga_DmNotification_complete"), nf.tickerText.toString());

		// the notification opens the finished tab, whose row button installs the package
		DmActivity dm = Robolectric.buildActivity(DmActivity.class, shadowOf(nf.contentIntent).getSavedIntent()).setup().get();
		// Idling lets the activity settle on the finished tab before its list is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView finished = (ListView) dm.findViewById(RalnevanResource.getInstance().getId("finishedListView"));
		assertEquals(View.VISIBLE, finished.getVisibility());
		assertEquals(1, finished.getAdapter().getCount());
		assertEquals("Game", ((Map<?, ?>) finished.getAdapter().getItem(0)).get("app_name"));
		// On a finished row the button sends an install command. Only after DmService handles it
		// does the installer view start.
		DmTests.clickInRow(finished, 0, "btStatus");
		service.withIntent(DmTests.lastDmCommand()).startCommand(0, 2);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(di.getFilePath())), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// an older build of the package is installed: the download is its update
		PackageInfo older = new PackageInfo();
		older.packageName = "com.example.game";
		// A version code one below the download's makes the state APP_UPDATE.
		older.versionCode = di.getVersionCode() - 1;
		shadowOf(app.getPackageManager()).installPackage(older);
		assertEquals(AppManager.APP_UPDATE, AppManager.getInstance(app).getApplicationState(url, "com.example.game", di.getVersionCode()));
		service.destroy();
	}
}
