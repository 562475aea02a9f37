package com.ixrivik.multimode_billing_vac.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import cn.ralnevan.g12000118.R;

import com.bralenix.iap.TypaySdkActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** The demo's button starts the carrier billing screen for a result, in test mode, with the demo's keys. */
	@Test
	public void buttonStartsTheBillingScreen() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The button is looked up by this resource id as it stands.
		Button button = (Button) main.findViewById(R.color.weibosdk_transparent);
		button.performClick();
		// The billing screen is started for a result, so it is read from the for-result queue.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
		Intent intent = started.intent;
		assertEquals(TypaySdkActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(IlIIllIIIIIllIIl.REQUEST_BILLING, started.requestCode);
		assertTrue(intent.getBooleanExtra("testFlag", false));
		for (String key : new String[] { "apsecret", "appcode", "appid" }) {
			// Only that each key is present and non-empty is checked, not its value.
			assertTrue(key, intent.getStringExtra(key).length() > 0);
		}
	}
}
