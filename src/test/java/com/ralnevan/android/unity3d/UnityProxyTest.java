package com.ralnevan.android.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

import example.ExampleStart;

/** UnityProxy: how it parses the scripts' arguments, and its answers to RalnevanCallback. */
@RunWith(RobolectricTestRunner.class)
public class UnityProxyTest {
	/**
	 * The real System.out, kept so that release can put it back; otherwise later tests would keep
	 * printing into mPrinted.
	 */
	private final PrintStream mOut = System.out;
	private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();

	@Before
	public void capture() {
		// Autoflush pushes each println into mPrinted, so sent() sees every line printed so far.
		System.setOut(new PrintStream(mPrinted, true));
	}

	@After
	public void release() {
		System.setOut(mOut);
	}

	/** The request the API class sent to the native core, from its verbose log. */
	private static JSONObject request(String tag) throws Exception {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// Only the last log line for the tag is read, so each call's request must be checked
		// before the next call logs under the same tag.
		String msg = logs.get(logs.size() - 1).msg;
		// The JSON starts at the first brace and anything before it is dropped; a message with no
		// brace makes substring throw.
		return new JSONObject(msg.substring(msg.indexOf('{')));
	}

	/** The UnitySendMessage lines printed so far. */
	private List<String> sent() {
		List<String> lines = new ArrayList<String>();
		for (String line : mPrinted.toString().split("\n")) {
			if (line.startsWith("UnitySendMessage ")) {
				// The prefix is cut by length, so every matched line is assumed to target
				// RalnevanCallback. For example, "UnitySendMessage RalnevanCallback.LogoutComp"
				// becomes "LogoutComp".
				lines.add(line.substring("UnitySendMessage RalnevanCallback.".length()).trim());
			}
		}
		return lines;
	}

	@Test
	public void parsesKeyValueArguments() throws Exception {
		// request() reads the verbose log, so verbose logging has to be on before the first call.
		MLog.setVerboseLogEnabled(true);
		// "key::value" pairs become fields and OptStart/OptCount go into options as start/count.
		// Bare names become the fields array.
		UnityProxy.GetFriends("{userId::10001,OptStart::2,OptCount::1,nickname,hasApp}");
		JSONObject friends = request("People");
		assertEquals("10001", friends.getString("user_id"));
		assertEquals("{\"start\":2,\"count\":1}", friends.getJSONObject("options").toString());
		assertEquals("[\"nickname\",\"hasApp\"]", friends.getJSONArray("fields").toString());

		// The description holds a comma yet stays one value. The second brace group carries the
		// transaction's comment.
		UnityProxy.CreateTransaction("{id::sword,name::Sword,price::100,description::A sharp, bright sword,imageUrl::none,quantity::2},{Comment::two swords}");
		JSONObject transaction = request("Debit");
		assertEquals("[{\"item\":{\"id\":\"sword\",\"name\":\"Sword\",\"price\":100,\"description\":\"A sharp, bright sword\",\"imageUrl\":\"none\"},\"quantity\":2}]",
				transaction.getJSONArray("items").toString());
		assertEquals("two swords", transaction.getString("comment"));

		// A single key still becomes a one-element array.
		UnityProxy.GetEntries("{level}");
		assertEquals("[\"level\"]", request("Appdata").getJSONArray("keys").toString());
		UnityProxy.GetEntries("{level,coins,gems}");
		assertEquals("[\"level\",\"coins\",\"gems\"]", request("Appdata").getJSONArray("keys").toString());
	}

	@Test
	public void answersRalnevanCallbackFromTheStart() throws Exception {
		// The example start logs in as this user, which is why 10001 appears below.
		System.setProperty("example.user", "10001");
		ExampleStart.start("CN");
		ExampleStart.unity("LoginListener");
		ExampleStart.unity("LoginStatus");
		ExampleStart.unity("GetUser {userId::10002,nickname}");
		ExampleStart.unity("GetUser {userId::nobody,nickname}");
		ExampleStart.unity("UpdateCurrentUserScore {leaderboardId::2,value::81.5}");
		ExampleStart.unity("getLocation");
		ExampleStart.unity("Player.locate 31.2310,121.4740");
		ExampleStart.unity("updateLocation");
		ExampleStart.unity("openDocument 2");
		ExampleStart.unity("Player.close");
		ExampleStart.unity("openFriendPicker 2");
		ExampleStart.unity("Player.page ngcore:///users_picked#user_ids=10002");
		ExampleStart.unity("Logout");
		ExampleStart.unity("Player.tap yes");
		List<String> sent = sent();
		// The login listener answers first; everything after it follows the order of the calls
		// above.
		assertEquals("addLoginListenerComp 10001", sent.get(0));
		// a second login check may report the login more than once
		while (sent.get(0).startsWith("addLoginListenerComp")) {
			sent.remove(0);
		}
		assertEquals("[OnGetUserCompleteSuccess {\"id\":\"10002\",\"nickname\":\"bob\"},"
				+ " OnGetUserCompleteError {\"code\":404,\"description\":\"no user: nobody\"},"
				+ " OnUpdateUserScoreCompleteSuccess {\"displayValue\":\"81.5\",\"userId\":\"10001\",\"rank\":1,\"value\":81.5},"
				+ " OnGetLocationCompleteSuccess {\"longitude\":121.474,\"latitude\":31.231,\"altitude\":0,\"accuracy\":50},"
				+ " OnUpdateLBSCompleteSuccess {longitude,latitude,accuracy},"
				+ " OnDialogComplete openDocument.onDismiss(),"
				+ " OnFriendPickerCompletePicked [\"10002\"], OnFriendPickerCompleteDismiss,"
				+ " LogoutComp]", sent.toString());
	}

	@Test
	public void setMenubarVisibilityHidesTheGamesMenuBar() throws Exception {
		System.setProperty("example.user", "10001");
		View icon = ExampleStart.start("CN").get().findViewById(RalnevanResource.getInstance().getId("btn_mobageicon"));
		assertTrue(icon.isShown());
		ExampleStart.unity("setMenubarVisibility false");
		assertFalse(icon.isShown());
		assertEquals("[OnSetMenuToolBarVisibilityCompleteSuccess]", sent().toString());
	}

	@Test
	public void launchPortalAppAsksFirstAndAnswersOnceWhenThePortalOpens() throws Exception {
		System.setProperty("example.user", "10001");
		ExampleStart.start("CN");
		ExampleStart.unity("LaunchPortalApp");
		assertEquals(RalnevanResource.getInstance().getString("mbga_CNPlatform_launchPortalApp"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Tapping yes answers the dialog with "LaunchPortalApp:".
		ExampleStart.unity("Player.tap yes");
		assertEquals("[OnDialogComplete LaunchPortalApp:]", sent().toString());
		ExampleStart.unity("Player.back");
		// Going back after the answer sends nothing more; the dialog is answered only once.
		assertEquals("[OnDialogComplete LaunchPortalApp:]", sent().toString());
	}
}
