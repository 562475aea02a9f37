package com.brarofen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.res.Resources;

import com.brarofen.paysdk.PayConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RRTest {
	/** Names given without the wdj_ prefix of the resource find it; full names find themselves. */
	@Test
	public void findsResourcesByNameWithOrWithoutTheWdjPrefix() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PayConfig.init(activity, 12000118L, "c0d5a2f6e1b84a7d9e3f5b6a7c8d9e0f");
		Resources res = activity.getResources();
		String pkg = activity.getPackageName();
		int login = res.getIdentifier("wdj_mini_login_layout", "layout", pkg);
		assertNotEquals(0, login);
		assertEquals(login, RR.getLayoutId("mini_login_layout"));
		assertEquals(login, RR.layout("wdj_mini_login_layout"));
		assertEquals(res.getIdentifier("wdj_agreement_detail", "string", pkg), RR.getIdentifier("agreement_detail", "string"));
		assertEquals(res.getIdentifier("purchase_item_price", "string", pkg), RR.string("purchase_item_price"));
		assertNotEquals(0, RR.getItemId("email"));
		assertEquals(0, RR.string("no_such_name"));
	}
}
