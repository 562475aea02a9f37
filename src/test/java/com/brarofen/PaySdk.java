package com.brarofen;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brarofen.login.LoginActivity;
import com.brarofen.paysdk.PayConfig;
import com.brarofen.util.RR;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import example.ExampleStart;
import standin.PayServer;

/** The example game with the pay SDK set up against the stand-in pay servers, and its player. */
public class PaySdk {
	/**
	 * The app id the pay servers know this game by; postSignsRequests registers the same id with
	 * SECRET itself.
	 */
	public static final long APP_ID = 12000118L;
	/** The secret key of the app: the one xml/ralnevan_alliance gives the wdj bridge. */
	public static final String SECRET = ExampleStart.PAY_APP_KEY;
	public static final String EMAIL = "player@example.com";
	public static final String PASSWORD = "secret1";
	/** The player's uid on the account server. */
	public static long uid;

	/** Starts the stand-in servers (the player has 1 yuan) and the game; returns the game's activity. */
	public static Activity startGame() {
		// The balance is in hundredths of a yuan: 100 is 1 yuan, as a 600 price shows as "6 元" in
		// the cashier.
		uid = PayServer.addUser(EMAIL, "player", PASSWORD, 100);
		Activity game = ExampleStart.start("CN").get();
		// Drops what the game's start launched, so the next started(...) sees only activities the
		// test itself causes.
		drainStarted();
		return game;
	}

	/** startGame, then the game's PayConfig.init. */
	public static Activity initPay() {
		Activity game = startGame();
		PayConfig.init(game, APP_ID, SECRET);
		return game;
	}

	/** Idles the main looper while the SDK's threads talk to the stand-ins, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 300 rounds with a 50 ms sleep give about 15 s before the test fails.
		for (int i = 0; i < 300; i++) {
			// Idling before the check lets replies posted to the main thread run first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Forgets the activities started so far. */
	public static void drainStarted() {
		// Each call takes one started activity off the queue, so the empty loop runs until none is
		// left.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** The intent of the next started activity, which must be of the class. */
	public static Intent started(Class<? extends Activity> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("expected " + cls.getSimpleName() + ", got " + intent,
				intent != null && cls.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	/** Brings up the next started activity, which must be of the class. */
	public static <T extends Activity> T open(Class<T> cls) {
		// started(...) takes the intent off the queue, so successive open calls follow the start
		// order.
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}

	/** Types into a text field of the activity, found by RR name. */
	public static void type(Activity activity, String id, String text) {
		((TextView) activity.findViewById(RR.id(id))).setText(text);
	}

	/** On the open login screen, logs the player in and waits for the screen to close. */
	public static void logIn() throws Exception {
		final LoginActivity login = open(LoginActivity.class);
		type(login, "email", EMAIL);
		type(login, "password", PASSWORD);
		login.findViewById(RR.id("login")).performClick();
		waitFor(() -> login.isFinishing());
	}
}
