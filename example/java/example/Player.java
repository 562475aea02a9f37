package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import com.brarofen.login.LoginActivity;
import com.brarofen.util.RR;
import com.ralnevan.android.LoginController;
import com.sydelix.androidpn.client.NotificationService;

import standin.PushServer;

/**
 * The player's, the web page's and the device's part in the example run, for the script lines
 * `Player.page URL`, `Player.load`, `Player.close`, `Player.open`, `Player.back`, `Player.service`, `Player.pick N`,
 * `Player.push BODY`, `Player.login EMAIL,PASSWORD`, `Player.tap yes|no` and `Player.locate LAT,LON`:
 * web pages do not load under Robolectric, so the page's command URL is handed to the open dialog's
 * own WebView client, as the page would send it.
 */
public class Player {
	/** The page of the open SDK screen or web dialog sends the URL (e.g. an ngcore: command). */
	public static void page(String url) {
		// An SDK screen opened by open() takes precedence over the latest dialog. The first
		// WebView found depth-first gets the URL.
		WebView webView = webView((sScreen != null ? sScreen.get().getWindow() : ShadowDialog.getLatestDialog().getWindow()).getDecorView());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/**
	 * The SDK's login WebView (the login controller's, shown or hidden) loads its page: the URL it
	 * loaded last is fetched from the stand-in with the WebView's cookies, and the page's answer,
	 * its redirect to a command URL, goes to that WebView's own client.
	 */
	public static void load() throws Exception {
		WebView webView = loginWebView();
		String url = shadowOf(webView).getLastLoadedUrl();
		CookieManager cookies = CookieManager.getInstance();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed here, so the Location header can be handed to the WebView's
		// client as the page's command.
		connection.setInstanceFollowRedirects(false);
		// The Cookie header is sent only when the cookie manager holds cookies for the URL.
		if (cookies.getCookie(url) != null) {
			connection.setRequestProperty("Cookie", cookies.getCookie(url));
		}
		int status = connection.getResponseCode();
		List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
		// An answer without Set-Cookie stores nothing.
		for (String cookie : setCookies == null ? Collections.<String>emptyList() : setCookies) {
			cookies.setCookie(url, cookie);
		}
		String location = connection.getHeaderField("Location");
		System.out.println("Page> " + status + " " + url + (location == null ? "" : " -> " + location));
		if (location != null) {
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
		}
	}

	/** The WebView of the login controller's page holder (the JP login dialog, the CN login process). */
	private static WebView loginWebView() throws Exception {
		// Each non-null field of the controller is searched for a WebView field, and the first one
		// found is returned. getDeclaredFields has no fixed order, so with several matches which
		// one wins is not fixed. The method returns null when there is none.
		Object controller = LoginController.getInstance();
		for (Field holder : controller.getClass().getDeclaredFields()) {
			holder.setAccessible(true);
			Object pages = holder.get(controller);
			for (Field field : pages == null ? new Field[0] : pages.getClass().getDeclaredFields()) {
				if (WebView.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					return (WebView) field.get(pages);
				}
			}
		}
		return null;
	}

	/** The player closes the open dialog. */
	public static void close() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Closing only a showing dialog makes a second close harmless.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** The SDK's screen that the device shows over the game (the portal), while one is open. */
	private static ActivityController<? extends Activity> sScreen;

	/** The device shows the screen that the SDK started last over the game (the portal); the game goes to the background. */
	public static void open() throws Exception {
		// another app's screen (the store's buy page) is not the SDK's
		Intent intent = lastStarted(false, null);
		// The game is paused before the screen comes up and stopped after it, the order Android
		// uses when one screen covers another.
		ExampleStart.game.pause();
		sScreen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		ExampleStart.game.stop();
	}

	/** The player goes back from the SDK's screen (opened first if it is not yet): it closes, and the game comes back. */
	public static void back() throws Exception {
		// Going back without a prior open first opens the last started screen and lets it settle.
		if (sScreen == null) {
			open();
			ExampleStart.settle();
		}
		// finish() is called before the teardown, so the screen is already finishing during its
		// pause and stop.
		sScreen.get().finish();
		sScreen.pause().stop().destroy();
		sScreen = null;
		ExampleStart.game.restart().start().resume();
	}

	/** The device runs the service that the SDK started last (e.g. the update's download). */
	public static void service() throws Exception {
		Intent intent = lastStarted(true, null);
		// The service is started with flags 0 and start id 1.
		Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
	}

	/** The player picks the item at the index of the open list dialog (e.g. a share channel). */
	public static void pick(String index) {
		// The index must be a decimal integer; parseInt throws otherwise.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Integer.parseInt(index));
	}

	/**
	 * The push server sends the message body (e.g. {"message":"hi","pn_id":"7"}) to the device, whose
	 * push service, started by the SDK after login, runs and has its session first.
	 */
	public static void push(String body) throws Exception {
		// The push service is started only when the server has no session yet. Then up to 500 × 10
		// ms = 5 s is spent waiting for one, and the push is sent either way.
		if (PushServer.users().isEmpty()) {
			Robolectric.buildService(NotificationService.class, lastStarted(true, NotificationService.class.getName())).create().startCommand(0, 1);
			for (int i = 0; i < 500 && PushServer.users().isEmpty(); i++) {
				Thread.sleep(10);
			}
		}
		System.out.println("Push> " + PushServer.push(null, body) + " session(s): " + body);
	}

	/** The player logs in on the channel's login screen that the SDK started: "email,password". */
	public static void login(String account) {
		// The account must hold a comma; the part before it is the email and the part after it is
		// the password.
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, lastStarted(false, LoginActivity.class.getName())).setup().get();
		((TextView) screen.findViewById(RR.getItemId("email"))).setText(account.split(",")[0]);
		((TextView) screen.findViewById(RR.getItemId("password"))).setText(account.split(",")[1]);
		screen.findViewById(RR.getItemId("login")).performClick();
		// Settling runs at most 10 times and stops once the login screen is finishing.
		for (int i = 0; i < 10 && !screen.isFinishing(); i++) {
			ExampleStart.settle();
		}
	}

	/**
	 * The last service (or screen) of the app's that was started, of the class name if one is given;
	 * the others started before it are passed over.
	 */
	private static Intent lastStarted(boolean service, String className) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent last = null;
		// This drains the whole queue of started intents, so each start is seen by one call only.
		for (Intent next; (next = service ? app.getNextStartedService() : app.getNextStartedActivity()) != null;) {
			// Intents without a component are skipped, and null is returned when nothing matches.
			if (next.getComponent() != null && (className == null || className.equals(next.getComponent().getClassName()))) {
				last = next;
			}
		}
		return last;
	}

	/** The player taps the yes (positive) or no (negative) button of the open confirm dialog. */
	public static void tap(String button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Any value other than "yes" taps the negative button.
		dialog.getButton("yes".equals(button) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/** The device's GPS gets a fix at "latitude,longitude". */
	public static void locate(String position) {
		String[] parts = position.split(",");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(parts[0]));
		location.setLongitude(Double.parseDouble(parts[1]));
		// The fix claims 50 m accuracy and the current time.
		location.setAccuracy(50);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
