package com.brarofen.paysdkimpl;

import static com.brarofen.PaySdk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brarofen.login.AccountHelper;
import com.brarofen.paydef.MSG;
import com.brarofen.paydef.PayCallBack;
import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.PayServer;

@RunWith(RobolectricTestRunner.class)
public class CashierTest {
	/**
	 * Only onError fills this; any onSuccess fails the test, as no payment here may succeed.
	 */
	WandouOrder result;

	final PayCallBack callback = new PayCallBack() {
		public void onSuccess(User user, WandouOrder order) {
			fail("paid " + order);
		}

		public void onError(User user, WandouOrder order) {
			result = order;
		}
	};

	static String text(Activity activity, String id) {
		return ((TextView) activity.findViewById(RR.id(id))).getText().toString();
	}

	static Activity loggedIn() throws Exception {
		Activity game = initPay();
		new AccountHelper().doLogin(game, null);
		logIn();
		return game;
	}

	/** The pay server's order reply is signed with a key not the SDK's: the cashier offers only retry. */
	@Test
	public void payOpensTheCashierAndEndsUnpaidWhenTheReplyIsRefused() throws Exception {
		Activity game = loggedIn();
		// The price is in hundredths of a yuan: 600 shows as "6 元".
		new WandouPayImpl().pay(game, new WandouOrder("Gem", "100 gems", 600L), callback);
		final PayActivity pay = open(PayActivity.class);
		assertEquals("100 gems", text(pay, "game_purchase_item_name"));
		assertEquals("价格：6 元", text(pay, "game_purchase_item_price"));
		// The retry view appears only after the background order call fails, so it is waited for.
		waitFor(() -> pay.findViewById(RR.id("payment_retry_view")).getVisibility() == View.VISIBLE);
		assertTrue(ShadowLog.getLogsForTag("PayActivity").stream().anyMatch(l -> "ILLEGAL_SIGNTYPE_FORMAT".equals(l.msg)));
		pay.findViewById(RR.id("payment_retry_back_to_game_button")).performClick();
		// Leaving asks for confirmation; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> result != null);
		assertEquals("USER_CANCEL_PAY", result.message);
		assertFalse(result.status(4L));
	}

	/** The cashier of an order opened before, whose balance the cashier cached then. */
	private PayActivity cashier(Activity game, long orderNo, String cachedBalance) {
		WandouOrder order = new WandouOrder("Gem", "100 gems", 600L);
		order.order_no = orderNo;
		// The game's trade number is "g" and the order number: 77 gives "g77".
		order.out_trade_no = "g" + orderNo;
		AppConf conf = new AppConf("wdjLogin");
		// Saving the order and its balance before pay is what makes the order count as opened
		// before.
		conf.saveOrder(game, order.toJSONString());
		// The key is the order number followed by "account_balance", e.g. "77account_balance";
		// "1000" shows as 10 元.
		conf.put(game, orderNo + "account_balance", cachedBalance);
		new WandouPayImpl().pay(game, order, callback);
		return open(PayActivity.class);
	}

	/**
	 * An order that was opened before shows the balance the cashier cached then; a balance payment
	 * is refused by the signature check; leaving drops the cached balance.
	 */
	@Test
	public void cachedBalanceIsShownAndDroppedWhenThePlayerLeaves() throws Exception {
		Activity game = loggedIn();
		PayActivity pay = cashier(game, 77L, "1000");
		// The balance view is built only after the SDK's background work, so the test waits for it
		// to exist.
		waitFor(() -> pay.findViewById(RR.id("account_balance_view")) != null);
		assertEquals("账户余额：10 元", text(pay, "account_balance_view"));
		type(pay, "balance_payment_password_input", PASSWORD);
		pay.findViewById(RR.id("balance_payment_button")).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("ILLEGAL_SIGNTYPE_FORMAT"));
		pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After back, nothing is left under this order's balance key.
		assertNull(new AppConf("wdjLogin").get(game, "77account_balance"));
	}

	/** The payment list shows the Alipay account with its name hidden after three letters, or fewer. */
	@Test
	public void theAlipayAccountIsShownHidden() {
		// "player" is cut to "pla"; "ab", shorter than three letters, keeps both.
		assertEquals("pla***@example.com", PayActivity.hideAlipayAccount("player@example.com"));
		assertEquals("ab***@example.com", PayActivity.hideAlipayAccount("ab@example.com"));
	}

	/** A game card goes to the pay server with its password encrypted; the server's reply is refused. */
	@Test
	public void gameCardPaymentReachesThePayServerAndEndsUnpaid() throws Exception {
		PayActivity pay = cashier(loggedIn(), 78L, "100");
		waitFor(() -> pay.findViewById(RR.id("game_card_in_wandoujia_payment")) != null);
		pay.findViewById(RR.id("game_card_in_wandoujia_payment")).performClick();
		waitFor(() -> pay.findViewById(RR.id("game_card_purchase_at_once_button")) != null);
		type(pay, "game_card_value_input", "10");
		type(pay, "game_card_no_input", "1234567890");
		type(pay, "game_card_password_input", "9876543210");
		pay.findViewById(RR.id("game_card_purchase_at_once_button")).performClick();
		// the pay server answered: its reply is refused by the SDK's signature check
		String refused = MSG.trans(new Exception("ILLEGAL_SIGNTYPE_FORMAT").toString());
		// getMessage may be null or another CharSequence; String.valueOf makes the equals safe to
		// call.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The refused card payment leaves the cashier open; the pay callback is not called.
		assertNull(result);
	}

	@Test
	public void helpPostsItsFormAndRejectsAMobileNotOf11Digits() throws Exception {
		Activity game = initPay();
		HelpActivity.callFeedbackActivity(game);
		HelpActivity help = open(HelpActivity.class);
		type(help, "payment_problem_description", "my gems never arrived");
		type(help, "customer_contact_information_mobile", "1380000");
		type(help, "customer_contact_information_qq", "123456");
		help.findViewById(RR.id("feed_back_submit_button")).performClick();
		// The 7-digit mobile is refused on the screen before any post, so no waitFor.
		assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
		type(help, "customer_contact_information_mobile", "13800000000");
		help.findViewById(RR.id("feed_back_submit_button")).performClick();
		waitFor(() -> !PayServer.feedback().isEmpty());
		JSONObject form = PayServer.feedback().get(0);
		assertEquals("13800000000", form.getString("mobile"));
		assertEquals("my gems never arrived", form.getString("problem"));
		// Exactly one form: the refused first submit posted nothing.
		assertEquals(1, PayServer.feedback().size());
	}

	/** post signs with the app's secret; a reply needs the pay server's own RSA signature. */
	@Test
	public void postSignsRequestsAndRefusesRepliesNotSignedByThePayServer() throws Exception {
		// This test skips initPay, so it installs the server and registers the app itself.
		PayServer.install();
		PayServer.addApp(APP_ID, SECRET);
		String content = new JSONObject().put("appkey_id", APP_ID).toString();
		try {
			// A wrong secret: the server refuses the request's signature.
			WandouPayImpl.post(WandouPayImpl.configUrl, content, "not-the-secret");
			fail();
		} catch (Exception e) {
			assertEquals("ILLEGAL_SIGN_NOTEQUALS", e.getMessage());
		}
		try {
			// The right secret: the server answers, but its reply fails the SDK's check.
			WandouPayImpl.post(WandouPayImpl.configUrl, content, SECRET);
			fail();
		} catch (Exception e) {
			assertEquals("ILLEGAL_SIGNTYPE_FORMAT", e.getMessage());
		}
	}
}
