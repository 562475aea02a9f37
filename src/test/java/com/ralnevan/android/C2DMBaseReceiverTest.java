package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralnevan.android.social.common.RemoteNotification;

import example.ExampleStart;
import standin.PushServer;

/** GCM push in region TW: the start registers, the id is stored, a message reaches the game. */
@RunWith(RobolectricTestRunner.class)
public class C2DMBaseReceiverTest {
	@After
	public void tearDown() {
		// The listener is static; clearing it keeps one test's listener from seeing the next
		// test's messages.
		RemoteNotification.setListener(null);
	}

	@Test
	public void theTWStartRegistersWithGcmAndStoresTheId() throws Exception {
		ExampleStart.start("TW");
		Application app = RuntimeEnvironment.getApplication();
		// The expected id is the package name, a colon and the sender id.
		String id = app.getPackageName() + ":YOUR_SANDBOX_SENDER_ID";
		assertEquals(id, C2DMBaseReceiver.getRegistrationId());

		// a later registration answer with an error keeps the stored id
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
				.putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// settle lets the broadcast be handled before the id is read again.
		ExampleStart.settle();
		assertEquals(id, C2DMBaseReceiver.getRegistrationId());
	}

	@Test
	public void aGcmMessageInTheForegroundReachesTheListenerAsJson() throws Exception {
		final List<Intent> received = new ArrayList<Intent>();
		// Set before the start, so the message arrives while the game is in the foreground.
		RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
			public void handleReceive(Context context, Intent intent) {
				received.add(intent);
			}
		});
		ExampleStart.start("TW");
		Bundle data = new Bundle();
		data.putString("message", "hola");
		data.putString("extras", "{\"_mUrl\":\"/event\"}");
		assertTrue(PushServer.sendGcm(RuntimeEnvironment.getApplication(), C2DMBaseReceiver.getRegistrationId(), data));
		ExampleStart.settle();
		assertEquals(1, received.size());
		// Message and extras reach the listener as one JSON string; extras arrive parsed as an
		// object.
		JSONObject payload = new JSONObject(received.get(0).getStringExtra("NOTIFICATION_MESSAGE"));
		assertEquals("hola", payload.getString("message"));
		assertEquals("/event", payload.getJSONObject("extras").getString("_mUrl"));
	}
}
