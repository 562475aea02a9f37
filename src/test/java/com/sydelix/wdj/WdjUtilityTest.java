package com.sydelix.wdj;

import static com.brarofen.PaySdk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brarofen.login.AccountHelper;
import com.brarofen.paysdk.PayConfig;
import com.brarofen.paysdkimpl.PayActivity;
import com.brarofen.util.RR;
import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.alliance.RalnevanAllianceLoginCompleteListener;
import com.sydelix.alliance.RalnevanAllianceLogoutCompleteListener;

import java.net.URLEncoder;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WdjUtilityTest {
	HashMap<String, String> params;
	/**
	 * Boxed so that null means the logout listener has not answered yet; the wait below relies on
	 * it.
	 */
	Boolean loggedOut;

	void channelLogin(Activity game) throws Exception {
		RalnevanAlliance.getInstance().executeLogin(game, RalnevanAlliance.CHANNEL_WDJ, "tapp1",
				new RalnevanAllianceLoginCompleteListener() {
					public void onLoginComplete(boolean success, HashMap<String, String> data) {
						// A failed login stores null, so only a successful login ends the wait
						// below.
						params = success ? data : null;
					}
				});
		logIn();
		waitFor(() -> params != null);
	}

	/** The wdj channel sets the pay SDK up from xml/ralnevan_alliance and logs the player in. */
	@Test
	public void executeLoginEndsInTheListenerWithThePlayersParameters() throws Exception {
		channelLogin(startGame());
		String token = new AccountHelper().getUser().getToken();
		assertEquals("tapp1", params.get("redirectUrl"));
		assertEquals(String.valueOf(uid), params.get("uin"));
		assertEquals("player", params.get("username"));
		// The token reaches the listener URL-encoded, so it is compared with its UTF-8 encoding.
		assertEquals(URLEncoder.encode(token, "UTF-8"), params.get("token"));
		assertEquals("weak", params.get("from"));
	}

	@Test
	public void executeLogoutEndsTheSession() throws Exception {
		Activity game = startGame();
		channelLogin(game);
		RalnevanAlliance.getInstance().executeLogout(game, new RalnevanAllianceLogoutCompleteListener() {
			public void onLogoutComplete(boolean success, HashMap<String, String> data) {
				loggedOut = success;
			}
		});
		waitFor(() -> loggedOut != null);
		assertTrue(loggedOut);
		// A successful logout also clears the stored user.
		assertNull(new AccountHelper().getUser());
	}

	/** No player yet: the pay asks for a login first; once logged in, the same extras open the cashier. */
	@Test
	public void payActivityPaysTheOrderOfItsExtras() throws Exception {
		Activity game = startGame();
		PayConfig.init(game, APP_ID, SECRET);
		Intent intent = new Intent(game, WdjPayActivity.class).putExtra("orderId", "o1").putExtra("money", "600")
				.putExtra("subject", "Gem").putExtra("desc", "100 gems").putExtra("uid", String.valueOf(uid));
		Robolectric.buildActivity(WdjPayActivity.class, intent).setup();
		// Without a logged-in player the first launch only shows this toast.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		logIn();
		// The same intent, with the same extras, is launched again after the login.
		Robolectric.buildActivity(WdjPayActivity.class, intent).setup();
		PayActivity pay = open(PayActivity.class);
		assertEquals("100 gems", ((TextView) pay.findViewById(RR.id("game_purchase_item_name"))).getText().toString());
		// money is in hundredths of a yuan: the extra 600 shows as 6 元.
		assertEquals("价格：6 元", ((TextView) pay.findViewById(RR.id("game_purchase_item_price"))).getText().toString());
	}
}
