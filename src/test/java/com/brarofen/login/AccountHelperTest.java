package com.brarofen.login;

import static com.brarofen.PaySdk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.brarofen.paydef.LoginCallBack;
import com.brarofen.paydef.User;
import com.brarofen.util.RR;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {
	Activity game;
	User user;
	int code;
	String error;

	final LoginCallBack callback = new LoginCallBack() {
		public void onSuccess(User u, int c) {
			user = u;
			code = c;
		}

		public void onError(int c, String info) {
			code = c;
			error = info;
		}
	};

	@Before
	public void setUp() {
		game = initPay();
	}

	@Test
	public void loginScreenRefusesBadPasswordsAndLogsInThePlayer() throws Exception {
		new AccountHelper().doLogin(game, callback);
		final LoginActivity login = open(LoginActivity.class);
		type(login, "email", EMAIL);
		login.findViewById(RR.id("login")).performClick();
		assertEquals("请输入账户名和密码", ShadowToast.getTextOfLatestToast());
		type(login, "password", "wrong");
		login.findViewById(RR.id("login")).performClick();
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		type(login, "password", PASSWORD);
		login.findViewById(RR.id("login")).performClick();
		waitFor(() -> user != null);
		assertEquals(LoginActivity.MSG_NORMAL_LOGIN_SUCCESS, code);
		assertEquals(Long.valueOf(uid), user.getUid());
		assertEquals("player", user.getNick());
		assertEquals(user.getToken(), new AccountHelper().getUser().getToken());
		assertTrue(user.getToken().startsWith(uid + "."));
	}

	@Test
	public void registrationReturnsToLoginWhichLogsTheNewAccountIn() throws Exception {
		new AccountHelper().doLogin(game, callback);
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(RR.id("register")).performClick();
		Intent intent = started(RegisterActivity.class);
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		type(register, "email", "new@example.com");
		type(register, "nick", "newbie");
		type(register, "password", "abcdef");
		register.findViewById(RR.id("register")).performClick();
		waitFor(() -> register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		shadowOf(login).receiveResult(intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		waitFor(() -> user != null);
		assertEquals(LoginActivity.MSG_REGISTER_LOGIN_SUCCESS, code);
		assertEquals("newbie", user.getNick());
		assertEquals("new@example.com", user.getUsername());
	}

	/** A saved login is offered on the next opening: the login button checks its session, no password sent. */
	@Test
	public void savedLoginIsCheckedWithTheServerWithoutPassword() throws Exception {
		new AccountHelper().doLogin(game, null);
		logIn();
		new AccountHelper().doLogin(game, callback);
		LoginActivity login = open(LoginActivity.class);
		assertEquals("******", ((TextView) login.findViewById(RR.id("password"))).getText().toString());
		login.findViewById(RR.id("login")).performClick();
		waitFor(() -> user != null);
		assertEquals(Long.valueOf(uid), user.getUid());
	}

	@Test
	public void theForgotPasswordPageFollowsItsLinks() throws Exception {
		new AccountHelper().doLogin(game, callback);
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(RR.id("forgot_password")).performClick();
		WebView page = (WebView) login.findViewById(RR.id("webview"));
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://account.example/web/forgetpassword/mail"));
	}

	@Test
	public void backOnTheLoginScreenCancels() throws Exception {
		new AccountHelper().doLogin(game, callback);
		LoginActivity login = open(LoginActivity.class);
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> error != null);
		assertEquals(LoginUtil.LOGIN_USER_CANCEL, code);
		assertEquals("USER_CANCEL_LOGIN", error);
		assertNull(user);
	}
}
