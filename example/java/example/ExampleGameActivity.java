package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.notification.MenuBarController;

/**
 * The example game: the host's part of the SDK and no more. It registers the SDK's resources,
 * reads the platform environment from the ralnevan_init xml, initializes the SDK for the region
 * given in the intent, prints every platform event, checks the login status and forwards its
 * lifecycle.
 */
public class ExampleGameActivity extends Activity implements MenuBarController {
	/**
	 * Every value printed by event() goes to logcat and also to standard output, so the example
	 * run's console shows the platform events.
	 */
	public static final String TAG = "ExampleGame";
	public static final String EXTRA_REGION = "region";
	public static final String CONSUMER_KEY = "example-consumer-key";
	public static final String CONSUMER_SECRET = "example-consumer-secret";
	public static final String APP_ID = "12000118";

	private final Ralnevan.PlatformListener mListener = new Ralnevan.PlatformListener() {
		public void onLoginRequired() {
			event("onLoginRequired");
		}

		public void onUserFreeze() {
			event("onUserFreeze");
		}

		public void onLoginComplete(String aPlayerId) {
			event("onLoginComplete " + aPlayerId);
		}

		public void onSwitchAccount() {
			event("onSwitchAccount");
		}

		public void onLoginCancel() {
			event("onLoginCancel");
		}

		public void onLoginError(Error aError) {
			event("onLoginError " + aError);
		}

		public void onDashboardClose() {
			event("onDashboardClose");
		}

		public void onSplashComplete() {
			event("onSplashComplete");
			// the game takes its window back from the SDK's splash
			Ralnevan.hideSplashScreen();
		}
	};

	/**
	 * Standard output gets the "PlatformListener." prefix; logcat gets only the bare text under
	 * TAG.
	 */
	static void event(String text) {
		Log.i(TAG, text);
		System.out.println("PlatformListener." + text);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs outside the try. A missing region extra makes valueOf throw
		// NullPointerException, and an unknown name makes it throw IllegalArgumentException.
		Ralnevan.Region region = Ralnevan.Region.valueOf(getIntent().getStringExtra(EXTRA_REGION));
		try {
			Ralnevan.registerRalnevanResource(this, "1.0");
			// the game's content (with the SDK's menu bar) is set before initialize lays the splash over it
			setContentView(getResources().getIdentifier("example_game", "layout", getPackageName()));
			// getIdentifier returns 0 when the package has no such xml resource.
			int initXml = getResources().getIdentifier("ralnevan_init", "xml", getPackageName());
			Ralnevan.ServerMode mode = Ralnevan.getPlatformEnvironment(this, initXml);
			Ralnevan.initialize(region, mode, CONSUMER_KEY, CONSUMER_SECRET, APP_ID, this);
		} catch (Exception e) {
			// Any failure in these SDK steps ends onCreate here, so the listener is never added
			// and the SDK never sees onCreate.
			throw new IllegalStateException("SDK initialization failed", e);
		}
		// The listener is added before checkLoginStatus, so a login event raised by that check is
		// printed.
		Ralnevan.addPlatformListener(mListener);
		Ralnevan.onCreate();
		Ralnevan.checkLoginStatus();
	}

	/** The SDK toolbar the Unity scripts show, hide and place: the example prints the request. */
	public void setRalnevanToolbarVisibility(int visibility) {
		System.out.println("MenuBarController.setRalnevanToolbarVisibility " + visibility);
	}

	public void setRalnevanToolbarLocation(int location) {
		System.out.println("MenuBarController.setRalnevanToolbarLocation " + location);
	}

	/**
	 * Each lifecycle step runs the platform's super first and then forwards the step to the SDK.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Ralnevan.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ralnevan.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Ralnevan.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Ralnevan.onRestart();
	}
}
