package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalnevanResourceTest {
	@Test
	public void findsResourcesAndMarketValuesByName() {
		RalnevanResource r = RalnevanResource.getInstance();
		r.initialize(RuntimeEnvironment.getApplication());
		assertNotEquals(0, r.getLayoutForId("ralnevan_splash"));
		assertNotNull(r.getLayoutForView("ralnevan_splash").findViewById(r.getId("splash_imageview")));
		assertNotEquals(0, r.getDrawableForId("ralnevan_close"));
		assertEquals("Ralnevan", r.getString("app_name"));
		assertNull(r.getString("no_such_string"));
		assertEquals(0, r.getLayoutForId("no_such_layout"));
		assertEquals("100", r.getAffcode());
		assertEquals("1.0.0", r.getSdkVersion());
		assertEquals("0", r.getHideSplash());
	}
}
