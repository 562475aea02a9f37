package com.sydelix.androidpn.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.ralnevan.android.social.common.RemoteNotification;

import example.ExampleGameActivity;
import example.ExampleStart;
import standin.PushServer;

/** The CN push client: the XMPP session that NotificationService keeps and what a push does. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private static final String PUSH = "{\"message\":\"hi\",\"pn_id\":\"7\"}";

	private ServiceController<NotificationService> mService;

	@After
	public void tearDown() {
		// The listener is static; clearing it keeps a later test's pushes out of this test's list.
		RemoteNotification.setListener(null);
		if (mService != null) {
			// mService is still null when a test fails before runService.
			mService.destroy();
		}
	}

	/** Runs the NotificationService that was started, as the device would, until it has a session. */
	private List<String> runService(Intent intent) throws InterruptedException {
		// The started service is not run by itself here; it is created and given one start (flags
		// 0, start id 1).
		mService = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
		// Waits at most 500 × 10 ms = 5 s for the session. If none arrives, the empty list is
		// returned and the caller's size check fails.
		for (int i = 0; i < 500 && PushServer.users().isEmpty(); i++) {
			Thread.sleep(10);
		}
		return PushServer.users();
	}

	/** The CN start with a known player; the login starts the NotificationService. */
	private ActivityController<ExampleGameActivity> startAndConnect() throws InterruptedException {
		System.setProperty("example.user", "10001");
		ActivityController<ExampleGameActivity> game = ExampleStart.start("CN");
		Intent started = null;
		// The last NotificationService intent wins; intents with no component are skipped.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (intent.getComponent() != null && NotificationService.class.getName().equals(intent.getComponent().getClassName())) {
				started = intent;
			}
		}
		assertTrue("NotificationService started after login", started != null);
		assertEquals(1, runService(started).size());
		return game;
	}

	@Test
	public void pushInTheBackgroundPostsANotification() throws Exception {
		ActivityController<ExampleGameActivity> game = startAndConnect();
		// Paused, the game is in the background, so the push becomes a notification and not a
		// popup.
		game.pause();
		// 1 is the one session opened in startAndConnect.
		assertEquals(1, PushServer.push(null, PUSH));
		ExampleStart.settle();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals("hi", shadowOf(notifications.get(0)).getContentText().toString());
	}

	@Test
	public void pushInTheForegroundReachesTheListenerAndShowsThePopup() throws Exception {
		final List<Intent> received = new ArrayList<Intent>();
		RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
			public void handleReceive(Context context, Intent intent) {
				received.add(intent);
			}
		});
		startAndConnect();
		assertEquals(1, PushServer.push(null, PUSH));
		ExampleStart.settle();
		assertEquals(1, received.size());
		assertEquals("hi", new JSONObject(received.get(0).getStringExtra("NOTIFICATION_MESSAGE")).getString("message"));

		// The queue shows its popups one after another, a few seconds apart (the welcome comes first).
		Application app = RuntimeEnvironment.getApplication();
		int messageId = app.getResources().getIdentifier("message", "id", app.getPackageName());
		String shown = null;
		// Idles the main looper every 20 ms for up to 15 s, so delayed popups get shown. It stops
		// as soon as "hi" is on screen.
		for (long end = System.currentTimeMillis() + 15000; !"hi".equals(shown) && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			PopupWindow popup = shadowOf(app).getLatestPopupWindow();
			if (popup != null && popup.isShowing()) {
				shown = ((Button) popup.getContentView().findViewById(messageId)).getText().toString();
			}
		}
		assertEquals("hi", shown);
	}

	@Test
	public void loginNameIsAppIdAndTheSandboxSessionCookieFirst() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The app id that the login name starts with.
		app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit().putString("XMPP_APPID", "42").commit();
		CookieManager.getInstance().setCookie("ralnevan.test", "SP_LOGIN=a%2Eb");
		CookieManager.getInstance().setCookie("ralnevan.test", "SP_LOGIN_SB=c%2Ed");
		new ServiceManager(app);
		// App id 42 and the SP_LOGIN_SB value c%2Ed give "42,c_d"; SP_LOGIN's a%2Eb is not used.
		assertEquals(Arrays.asList("42,c_d"), runService(NotificationService.getIntent(app)));
	}
}
