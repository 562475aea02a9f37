package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.cn.autoupdate.DownloadService;
import com.ralnevan.android.unity3d.UnityProxy;

import standin.AccountServer;
import standin.DownloadServer;
import standin.NativeCore;
import standin.PayServer;
import standin.PollServer;
import standin.SocialWebServer;
import standin.OrderServer;
import standin.PlayStore;
import standin.TrackingCodeServer;
import standin.UploadServer;

/**
 * Starts the example game under Robolectric (the device), with the stand-in servers on this
 * machine, the way a player starts it: the game's activity comes up, then the Unity game's
 * script lines run one by one (`Method argument`, as the scripts call UnityProxy), then the game
 * goes to the background and comes back.
 * <p>
 * Run: mvn -q test -Dtest=ExampleStart -Dexample.region=CN -Dexample.user=10001
 * -Dexample.script=example/unity-script.txt (example.user: the player the device is known as;
 * example.update: a newer SDK version for the update server to offer;
 * example.channel, e.g. wdj: the channel of res/xml/ralnevan_alliance.xml that the device's
 * account belongs to)
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
	/** The device this example runs on: its id is the telephony device id the SDK reads. */
	public static final String DEVICE_ID = "356938035643809";
	/** The game's key on the pay server: the one res/xml/ralnevan_alliance.xml gives the wdj bridge. */
	public static final String PAY_APP_KEY = "c02b999eff6643c3d0f76c0897fecb67";
	/** The channel account (example.channel) that the player logs in with on the channel's login screen. */
	public static final String CHANNEL_ACCOUNT = "player@example.com,secret1";
	/** The game's activity of the last start, which the player's part sends to the background and back. */
	static ActivityController<ExampleGameActivity> game;

	/** Brings up the stand-in servers and the game's activity for the region. */
	public static ActivityController<ExampleGameActivity> start(String region) {
		Application app = RuntimeEnvironment.getApplication();
		// The SDK reads the telephony device id, and that read needs READ_PHONE_STATE.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		AccountServer.install();
		SocialWebServer.install();
		PollServer.install();
		TrackingCodeServer.install();
		// The key and secret must be the same constants the activity passes to initialize.
		AccountServer.registerApp(ExampleGameActivity.CONSUMER_KEY, ExampleGameActivity.CONSUMER_SECRET);
		// The ids are built from APP_ID, e.g. "fb-12000118" and "tc-12000118".
		AccountServer.registerAdvertise(ExampleGameActivity.CONSUMER_KEY,
				"{\"facebook\":\"fb-" + ExampleGameActivity.APP_ID + "\",\"madhouse\":\"tc-" + ExampleGameActivity.APP_ID + "\"}");
		OrderServer.install();
		OrderServer.setConsumerSecret(ExampleGameActivity.CONSUMER_SECRET);
		DownloadServer.install();
		// the SDK version the update server offers (example.update); by default it offers none
		DownloadServer.setLatestVersion(System.getProperty("example.update"));
		// the game's own update service answers the SDK's bind, as on the device
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				Robolectric.setupService(DownloadService.class).onBind(null));
		PayServer.install();
		// The pay server keys apps by number: "12000118" becomes 12000118L.
		PayServer.addApp(Long.parseLong(ExampleGameActivity.APP_ID), PAY_APP_KEY);
		UploadServer.install();
		// the device's Play Store app, which opens market: links, and its billing services (v2, v3) that answer the SDK's binds
		PackageInfo store = new PackageInfo();
		store.packageName = PlayStore.PACKAGE;
		store.versionName = "4.0.27";
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = PlayStore.PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(store);
		ComponentName market = new ComponentName(PlayStore.PACKAGE, "Market");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("market");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, links);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PlayStore.V2_BIND).setPackage(PlayStore.PACKAGE),
				new ComponentName(PlayStore.PACKAGE, "MarketBillingService"), PlayStore.marketBillingService(app));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PlayStore.V3_BIND).setPackage(PlayStore.PACKAGE),
				new ComponentName(PlayStore.PACKAGE, "InAppBillingService"), PlayStore.inAppBillingService(app));
		String user = System.getProperty("example.user", "");
		// A user is registered only when example.user is set and the device has none yet, so a
		// second start in the same JVM does not register it twice.
		if (user.length() > 0 && AccountServer.userOfDevice(DEVICE_ID) == null) {
			AccountServer.registerUser(user, "player" + user, "secret" + user, DEVICE_ID);
		}
		if (System.getProperty("example.channel", "").length() > 0) {
			AccountServer.registerChannel(DEVICE_ID, System.getProperty("example.channel"));
			String[] account = CHANNEL_ACCOUNT.split(",");
			PayServer.addUser(account[0], "player", account[1], 100);
		}
		// The debug switch file lives on external storage, so the storage has to be reported
		// mounted before the file is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			// The developer's debug switch on the device: the SDK then logs at debug level.
			new File(Environment.getExternalStorageDirectory(), ".ralnevan.debug").createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		NativeCore.reset();
		Intent intent = new Intent(app, ExampleGameActivity.class).putExtra(ExampleGameActivity.EXTRA_REGION, region);
		// setup() takes the activity through create, start and resume, so the SDK's onCreate and
		// login check have run by the time this returns.
		game = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup();
		settle();
		return game;
	}

	/**
	 * Lets the device run: the main looper, the SDK's background tasks and the native core's tick,
	 * until nothing is left to do for 300 ms of real time and 3 s of the device's clock.
	 */
	public static void settle() {
		// quietSince restarts whenever a step finds work. Thirty quiet steps of 100 ms each make 3
		// s of device clock, and more than 300 ms of real time must also pass.
		long quietSince = System.currentTimeMillis();
		int quietSteps = 0;
		// Real time is capped at 15 s, and settle returns even if the device is still busy then.
		long deadline = quietSince + 15000;
		while (System.currentTimeMillis() < deadline) {
			// Busy is read before idling, so a step that ran work counts as busy even though the
			// looper is idle afterwards.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			JNIProxy.tick();
			if (busy) {
				quietSince = System.currentTimeMillis();
				quietSteps = 0;
			} else if (++quietSteps >= 30 && System.currentTimeMillis() - quietSince > 300) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends settling early without restoring the interrupt flag.
				return;
			}
		}
	}

	/** Calls one UnityProxy method as a script line `Method argument` names it (`Player.x`: see Player). */
	public static void unity(String line) throws Exception {
		// The line splits at most once, so the argument keeps its spaces (e.g. a push body).
		String[] parts = line.trim().split("\\s+", 2);
		System.out.println("Unity> " + line.trim());
		Class<?> owner = parts[0].startsWith("Player.") ? Player.class : UnityProxy.class;
		// "Player.page" names Player's "page". "login", with no dot, gives indexOf -1 + 1 = 0, so
		// the whole word is the name.
		String name = parts[0].substring(parts[0].indexOf('.') + 1);
		if (parts.length == 2) {
			// Script methods are static and take either one String or nothing.
			owner.getMethod(name, String.class).invoke(null, parts[1]);
		} else {
			Method method = owner.getMethod(name);
			method.invoke(null);
		}
		settle();
	}

	private static List<String> script(String path) throws IOException {
		List<String> lines = new ArrayList<String>();
		// With no script path the run is only the start and the lifecycle round.
		if (path == null || path.length() == 0) {
			return lines;
		}
		BufferedReader in = new BufferedReader(new FileReader(new File(path)));
		try {
			for (String line; (line = in.readLine()) != null;) {
				// Blank lines and lines starting with "#" are skipped. Kept lines stay untrimmed,
				// and unity() trims them.
				if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
					lines.add(line);
				}
			}
		} finally {
			in.close();
		}
		return lines;
	}

	@Test
	public void run() throws Exception {
		start(System.getProperty("example.region", "CN"));
		for (String line : script(System.getProperty("example.script"))) {
			unity(line);
		}
		System.out.println("Game> pause, resume, stop, restart");
		// The game goes pause and resume, then pause and stop, then restart, start and resume.
		game.pause();
		game.resume();
		game.pause().stop();
		game.restart().start().resume();
		settle();
		// the login controller's re-check on resume: its hidden page loads
		Player.load();
		settle();
	}
}
