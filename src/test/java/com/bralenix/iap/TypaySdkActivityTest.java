package com.bralenix.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.CarrierBillingServer;

@RunWith(RobolectricTestRunner.class)
public class TypaySdkActivityTest {
	static final String DEVICE_ID = "860000000000001";

	static void waitFor(Callable<Boolean> done) throws Exception {
		// 300 rounds of about 20 ms give roughly 6 s. Each round idles the main looper first, so
		// posted handler messages run before the check.
		for (int i = 0; i < 300; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			// Lets work on other threads progress between checks.
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/**
	 * Collects the text of every TextView depth-first, each followed by '|'. Other leaf views add
	 * nothing.
	 */
	static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder all = new StringBuilder();
		// The instanceof test ends the loop at once for a plain View.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return all.toString();
	}

	static String dialogText() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	static TypaySdkActivity open(Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TypaySdkActivity.class).putExtras(extras);
		// setup() runs create, start and resume, so the work of onCreate has begun.
		return Robolectric.buildActivity(TypaySdkActivity.class, intent).setup().get();
	}

	/** Opens the screen for a SIM (null: none) and waits for the charge point check to end. */
	static TypaySdkActivity openOrder(String imsi) throws Exception {
		// Installed before the activity opens, so its first requests reach it.
		CarrierBillingServer.install();
		Application app = RuntimeEnvironment.getApplication();
		// The activity reads the IMSI and device id from TelephonyManager, which needs this
		// permission.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A null IMSI stands for no SIM.
		Shadows.shadowOf(tm).setSubscriberId(imsi);
		Shadows.shadowOf(tm).setDeviceId(DEVICE_ID);
		final TypaySdkActivity a = open(new Intent().putExtra("apsecret", "s1").putExtra("appcode", "c1")
				.putExtra("appid", "a1").putExtra("testFlag", true));
		// The wait ends when the result code leaves 1001, meaning the check failed, or when the
		// phone number field fills, meaning it passed.
		waitFor(() -> a.resultCode != 1001 || ((TextView) a.findViewById(id(a, "phonenum"))).getText().length() > 0);
		return a;
	}

	/** Asks for a verification code (the send button) and returns the code the server issued. */
	static String askCode(TypaySdkActivity a) throws Exception {
		final String phone = ((TextView) a.findViewById(id(a, "phonenum"))).getText().toString();
		a.findViewById(id(a, "sendBtn")).performClick();
		// issuedCode returns null until a code has been issued for this number.
		waitFor(() -> null != CarrierBillingServer.issuedCode(phone));
		return CarrierBillingServer.issuedCode(phone);
	}

	/** What the SMS receiver hands on for the carrier's SMS (no SMS is sent). */
	static void sms(TypaySdkActivity a, String code) {
		// Posts message 14 the way the SMS receiver does. The code sits inside the carrier's SMS
		// wording, so extracting it from the text is covered too.
		a.handler.sendMessage(Message.obtain(a.handler, 14, "【天翼】您的验证码为：" + code + "。"));
	}

	static int id(TypaySdkActivity a, String name) {
		return a.getIdByresid(name);
	}

	/** Missing billing secret: the init error is shown, and OK returns 1001 to the app. */
	@Test
	public void missingSecretShowsTheInitErrorAndReturns1001() throws Exception {
		TypaySdkActivity a = open(new Intent().putExtra("appcode", "c1").putExtra("appid", "a1"));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The dialog text is the assertion message, so a failure shows what was on screen.
		assertTrue(dialogText(), dialogText().contains(a.getStringByresid("err_init")));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(1001, Shadows.shadowOf(a).getResultIntent().getIntExtra("resultCode", 0));
	}

	/** Check, code by SMS, pay: the server charges nothing, the result screen says so, OK returns 1005. */
	@Test
	public void orderEndsUnpaid() throws Exception {
		TypaySdkActivity a = openOrder("460031234567890");
		TextView phone = (TextView) a.findViewById(id(a, "phonenum"));
		assertEquals("13334567890", phone.getText().toString());
		sms(a, askCode(a));
		waitFor(() -> null != a.findViewById(id(a, "successmsg")));
		String screen = texts(a.getWindow().getDecorView());
		assertTrue(screen, screen.contains("支付失败") && screen.contains("本次支付未扣费"));
		a.findViewById(id(a, "resultsure")).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		Intent result = Shadows.shadowOf(a).getResultIntent();
		assertEquals(1005, result.getIntExtra("resultCode", 0));
		// An unpaid order hands back no order serial.
		assertEquals(null, result.getStringExtra("orderSn"));
	}

	/** A wrong code in the SMS: the server refuses it (1014), the screen offers a new code, nothing is paid. */
	@Test
	public void wrongCodeIsRefusedAndTheOrderStaysOpen() throws Exception {
		final TypaySdkActivity a = openOrder("460039999000001");
		String code = askCode(a);
		// The sent code differs from the issued one, whichever code was issued.
		sms(a, code.equals("111111") ? "222222" : "111111");
		waitFor(() -> 1006 == a.resultCode);
		assertTrue(dialogText(), dialogText().contains(a.getStringByresid("err_vcode")));
		// The send button stays, so a new code can be requested.
		assertNotNull(a.findViewById(id(a, "sendBtn")));
		assertFalse(a.isFinishing());
	}

	/** No SIM (no IMSI): the server knows no phone to bill (1009), the app is told 1013. */
	@Test
	public void noSimGetsThePhoneNumberError() throws Exception {
		final TypaySdkActivity a = openOrder(null);
		waitFor(() -> 1013 == a.resultCode);
		assertTrue(dialogText(), dialogText().contains(a.getStringByresid("err_phonenum")));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1013, Shadows.shadowOf(a).getResultIntent().getIntExtra("resultCode", 0));
	}

	/** An answer that is not the server's JSON is refused: a check fails (1004), a code request fails (1011). */
	@Test
	public void malformedAnswersAreRefused() throws Exception {
		TypaySdkActivity a = openOrder("460031111222233");
		// Message 8 carries a code-request answer and message 0 a check answer. Each gets non-JSON
		// text here.
		a.handler.sendMessage(Message.obtain(a.handler, 8, "<html>busy</html>"));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1011, a.resultCode);
		assertTrue(dialogText(), dialogText().contains(a.getStringByresid("err_no_vcode")));
		a.handler.sendMessage(Message.obtain(a.handler, 0, "<html>busy</html>"));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1004, a.resultCode);
		assertTrue(dialogText(), dialogText().contains(a.getStringByresid("err_check")));
	}
}
