package com.ralnevan.android.iab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import example.ExampleStart;
import standin.OrderServer;
import standin.PlayStore;

/**
 * The device's side of the Play Store for the billing tests: the store (bound by ExampleStart)
 * and the order server are fresh, and the service starts the SDK makes are run the way the
 * system would run them.
 */
public class PlayStoreHost {
	/**
	 * Start ids keep growing across calls, so every startCommand gets a distinct id, as the system
	 * would give.
	 */
	private static int sStartId = 1;

	/**
	 * Starts the CN game with user 10001 logged in; the account pays for paidProduct (null: for
	 * nothing). The store signs with the returned keys, whose public half the order server knows.
	 */
	public static KeyPair start(String paidProduct) throws Exception {
		KeyPair keys = prepare(paidProduct);
		ExampleStart.start("CN");
		return keys;
	}

	/** As start, without starting the game. */
	public static KeyPair prepare(String paidProduct) throws Exception {
		// Each call makes a new RSA pair, so a receipt signed for one test never verifies against
		// another test's server key.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		OrderServer.reset();
		OrderServer.setPublicKey(keys.getPublic());
		PlayStore.reset();
		if (paidProduct != null) {
			PlayStore.setPurchase(paidProduct, keys.getPrivate());
		}
		// This is set before the game starts, so the game comes up logged in as user 10001.
		System.setProperty("example.user", "10001");
		return keys;
	}

	/** Runs the started RalnevanBillingService commands until none is left. */
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		// The outer loop repeats while a pass ran any command, because a command and the settle
		// after it can start further commands.
		for (boolean ran = true; ran;) {
			ran = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// Starts of any other service are drained and dropped.
				if (intent.getComponent() != null
						&& RalnevanBillingService.class.getName().equals(intent.getComponent().getClassName())) {
					// Each command gets a fresh service, created and then started, as the system
					// delivers it.
					Robolectric.buildService(RalnevanBillingService.class, intent).create().startCommand(0, sStartId++);
					ran = true;
				}
			}
			ExampleStart.settle();
		}
	}
}
