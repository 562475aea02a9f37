package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install referrer that the store hands the app after an install. */
@RunWith(RobolectricTestRunner.class)
public class TrackingReceiverTest {
	private static void installReferrer(String referrer) {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage makes the broadcast explicit, so only receivers in this app get it.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", referrer));
		// Broadcasts are delivered on the main looper. Idling it runs the receiver before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theReferrerIsStoredDecoded() {
		// "%3D" is the URL-encoded "=", so the stored value reads "utm_source=x".
		installReferrer("utm_source%3Dx");
		assertEquals("utm_source=x", TrackingReceiver.getInstallReferrer(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void theFirstReferrerIsKept() {
		installReferrer("utm_source%3Dx");
		// A second referrer does not overwrite the first one.
		installReferrer("utm_source%3Dy");
		assertEquals("utm_source=x", TrackingReceiver.getInstallReferrer(RuntimeEnvironment.getApplication()));
	}
}
