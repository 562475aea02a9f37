package com.ralnevan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralnevan.android.Ralnevan;

@RunWith(RobolectricTestRunner.class)
public class PreferencesUtilsTest {
	@Test
	public void roundTripsInTheFileThePushClientReadsAndGivesNullForAMissingKey() {
		Context context = RuntimeEnvironment.getApplication();
		PreferencesUtils prefs = new PreferencesUtils(context);
		assertNull(prefs.getCommonString("XMPP_APPID"));
		assertEquals("CN", prefs.getCommonString("XMPP_REGION", "CN"));
		assertNull(prefs.getRegion(context));
		assertFalse(prefs.getCommonBoolean("download_under_3g"));

		prefs.setCommonString("XMPP_APPID", "12000118");
		prefs.setCommonString("XMPP_REGION", "TW");
		prefs.setCommonBoolean("download_under_3g", true);
		PreferencesUtils again = new PreferencesUtils(context);
		assertEquals("12000118", again.getCommonString("XMPP_APPID"));
		assertEquals(Ralnevan.Region.TW, again.getRegion(context));
		assertTrue(again.getCommonBoolean("download_under_3g"));
		// androidpn's ServiceManager reads the app id straight from the file.
		assertEquals("12000118", context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getString("XMPP_APPID", null));
	}
}
