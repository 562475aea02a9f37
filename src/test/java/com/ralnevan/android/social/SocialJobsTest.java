package com.ralnevan.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.social.cn.Feeds;
import com.ralnevan.android.social.cn.LBS;
import com.ralnevan.android.social.cn.RankingApi;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Textdata;

import example.ExampleStart;
import example.Player;
import standin.SocialWebServer;

/** The social jobs from the start (region CN, player 10001), answered by the native core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
	private Activity mGame;
	private final Answers mAnswers = new Answers();

	@Before
	public void start() {
		System.setProperty("example.user", "10001");
		mGame = ExampleStart.start("CN").get();
	}

	private <T> T listener(Class<T> type) {
		return mAnswers.of(type);
	}

	private static PagingOption page(int start, int count) {
		PagingOption options = new PagingOption();
		options.start = start;
		options.count = count;
		return options;
	}

	@Test
	public void people() {
		People.getCurrentUser(new User.Field[] { User.Field.NICKNAME }, listener(People.OnGetUserComplete.class));
		assertEquals("onSuccess {\"id\":\"10001\",\"nickname\":\"alice\"}", mAnswers.next());
		People.getUser("10002", new User.Field[] { User.Field.NICKNAME, User.Field.GENDER }, listener(People.OnGetUserComplete.class));
		assertEquals("onSuccess {\"id\":\"10002\",\"nickname\":\"bob\",\"gender\":\"male\"}", mAnswers.next());
		People.getUsers(new ArrayList<String>(Arrays.asList("10003", "10004")), new User.Field[] { User.Field.HAS_APP }, listener(People.OnGetUsersComplete.class));
		assertEquals("onSuccess [{\"id\":\"10003\",\"hasApp\":false}, {\"id\":\"10004\",\"hasApp\":true}] 1/2/2", mAnswers.next());
		People.getFriends("10001", new User.Field[] { User.Field.NICKNAME }, page(2, 1), listener(People.OnGetUsersComplete.class));
		assertEquals("onSuccess [{\"id\":\"10003\",\"nickname\":\"carol\"}] 2/1/2", mAnswers.next());
		People.getFriendsWithGame("10001", new User.Field[] { User.Field.NICKNAME }, null, listener(People.OnGetUsersComplete.class));
		assertEquals("onSuccess [{\"id\":\"10002\",\"nickname\":\"bob\"}] 1/1/1", mAnswers.next());

		People.getUser(null, null, listener(People.OnGetUserComplete.class));
		assertEquals("onError {\"code\":400,\"description\":\"UserID are empty\"}", mAnswers.last());
		People.getUser("99999", null, listener(People.OnGetUserComplete.class));
		assertEquals("onError {\"code\":404,\"description\":\"no user: 99999\"}", mAnswers.next());
	}

	@Test
	public void appdata() {
		HashMap<String, String> entries = new HashMap<String, String>();
		entries.put("level", "3");
		entries.put("coins", "250");
		Appdata.updateEntries(entries, listener(Appdata.OnUpdateEntriesComplete.class));
		assertTrue(mAnswers.next(), mAnswers.last().matches("onSuccess \\[(level, coins|coins, level)\\]"));
		Appdata.getEntries(new ArrayList<String>(Arrays.asList("level", "coins")), listener(Appdata.OnGetEntriesComplete.class));
		assertEquals("onSuccess {coins=250, level=3}", mAnswers.next());
		Appdata.deleteEntries(new ArrayList<String>(Arrays.asList("coins")), listener(Appdata.OnDeleteEntriesComplete.class));
		assertEquals("onSuccess [coins]", mAnswers.next());
		Appdata.getEntries(new ArrayList<String>(Arrays.asList("coins")), listener(Appdata.OnGetEntriesComplete.class));
		assertEquals("onError {\"code\":404,\"description\":\"no entry: coins\"}", mAnswers.next());

		Appdata.deleteEntries(new ArrayList<String>(), listener(Appdata.OnDeleteEntriesComplete.class));
		assertEquals("onSuccess null", mAnswers.last());
		Appdata.getEntries(new ArrayList<String>(Arrays.asList("level")), listener(Appdata.OnGetEntriesComplete.class));
		assertEquals("onSuccess {level=3}", mAnswers.next());
	}

	@Test
	public void leaderboard() {
		Leaderboard.getLeaderboard("2", null, listener(Leaderboard.OnGetLeaderboardComplete.class));
		assertEquals("onSuccess 2:Fastest lap", mAnswers.next());
		Leaderboard.getLeaderboards(new ArrayList<String>(Arrays.asList("2", "1")), null, listener(Leaderboard.OnGetLeaderboardsComplete.class));
		assertEquals("onSuccess [2:Fastest lap, 1:High score]", mAnswers.next());
		Leaderboard.getAllLeaderboards(null, listener(Leaderboard.OnGetAllLeaderboardsComplete.class));
		assertEquals("onSuccess [1:High score, 2:Fastest lap]", mAnswers.next());
		Leaderboard.updateCurrentUserScore("1", 700, listener(Leaderboard.OnUpdateCurrentUserScoreComplete.class));
		assertEquals("onSuccess 10001#2=700", mAnswers.next());
		Leaderboard.getTopScoresList("1", null, page(1, 2), listener(Leaderboard.OnGetTopScoresListComplete.class));
		assertEquals("onSuccess [10004#1=900, 10001#2=700]", mAnswers.next());
		Leaderboard.getFriendsScoresList("1", null, page(1, 10), listener(Leaderboard.OnGetFriendsScoresListComplete.class));
		assertEquals("onSuccess [10001#2=700, 10002#3=500, 10003#4=300]", mAnswers.next());
		// no paging options: the whole list
		Leaderboard.getTopScoresList("1", null, null, listener(Leaderboard.OnGetTopScoresListComplete.class));
		assertEquals("onSuccess [10004#1=900, 10001#2=700, 10002#3=500, 10003#4=300]", mAnswers.next());
		Leaderboard.getFriendsScoresList("1", null, null, listener(Leaderboard.OnGetFriendsScoresListComplete.class));
		assertEquals("onSuccess [10001#2=700, 10002#3=500, 10003#4=300]", mAnswers.next());
		Leaderboard.getScore("1", "10002", null, listener(Leaderboard.OnGetScoreComplete.class));
		assertEquals("onSuccess 10002#3=500", mAnswers.next());
		Leaderboard.deleteCurrentUserScore("1", listener(Leaderboard.OnDeleteCurrentUserScoreComplete.class));
		assertEquals("onSuccess", mAnswers.next());
		Leaderboard.getScore("1", null, null, listener(Leaderboard.OnGetScoreComplete.class));
		assertEquals("onError {\"code\":404,\"description\":\"no score of 10001 in 1\"}", mAnswers.next());

		Leaderboard.getLeaderboard("9", null, listener(Leaderboard.OnGetLeaderboardComplete.class));
		assertEquals("onError {\"code\":404,\"description\":\"no leaderboard: 9\"}", mAnswers.next());
	}

	@Test
	public void authBlacklistAndProfanity() {
		Auth.authorizeToken("request-token-1", listener(Auth.OnAuthorizeTokenComplete.class));
		assertTrue(mAnswers.next(), mAnswers.last().matches("onSuccess [0-9a-f]+"));
		Auth.authorizeToken(null, listener(Auth.OnAuthorizeTokenComplete.class));
		assertEquals("onError {\"code\":400,\"description\":\"empty token\"}", mAnswers.next());
		Blacklist.checkBlacklist("10001", "10004", null, listener(Blacklist.OnCheckBlacklistComplete.class));
		assertEquals("onSuccess [10004] 1/1/1", mAnswers.next());
		Blacklist.checkBlacklist(null, "10002", null, listener(Blacklist.OnCheckBlacklistComplete.class));
		assertEquals("onSuccess [] 1/0/0", mAnswers.next());
		Profanity.checkProfanity("You IDIOT", listener(Profanity.OnCheckProfanityComplete.class));
		assertEquals("onSuccess true", mAnswers.next());
		Profanity.checkProfanity("Good game", listener(Profanity.OnCheckProfanityComplete.class));
		assertEquals("onSuccess false", mAnswers.next());
	}

	@Test
	public void remoteNotification() {
		RemoteNotification.send("10002", new RemoteNotificationPayload("Come and play"), listener(RemoteNotification.OnSendComplete.class));
		assertEquals("onSuccess 10001:Come and play", mAnswers.next());
		RemoteNotification.getRemoteNotificationsEnabled(listener(RemoteNotification.OnGetRemoteNotificationsEnabledComplete.class));
		assertEquals("onSuccess true", mAnswers.next());
		RemoteNotification.setRemoteNotificationsEnabled(false, listener(RemoteNotification.OnSetRemoteNotificationsEnabledComplete.class));
		assertEquals("onSuccess", mAnswers.next());
		RemoteNotification.getRemoteNotificationsEnabled(listener(RemoteNotification.OnGetRemoteNotificationsEnabledComplete.class));
		assertEquals("onSuccess false", mAnswers.next());

		RemoteNotification.send("99999", new RemoteNotificationPayload("Hello"), listener(RemoteNotification.OnSendComplete.class));
		assertEquals("onError {\"code\":404,\"description\":\"no user: 99999\"}", mAnswers.next());
	}

	@Test
	public void textdata() {
		Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
		entry.setData("first words");
		Textdata.createEntry("diary", entry, listener(Textdata.OnCreateEntryComplete.class));
		assertTrue(mAnswers.next(), mAnswers.last().matches("onSuccess diary/\\d+ 10001:first words"));
		String id = ((Textdata.TextdataEntry) mAnswers.lastArg()).getEntryId();
		entry.setData("second words");
		Textdata.updateEntry("diary", id, entry, listener(Textdata.OnUpdateEntryComplete.class));
		assertEquals("onSuccess", mAnswers.next());
		Textdata.getEntries("diary", new ArrayList<String>(Arrays.asList(id)), listener(Textdata.OnGetEntriesComplete.class));
		assertEquals("onSuccess [diary/" + id + " 10001:second words]", mAnswers.next());
		Textdata.deleteEntry("diary", id, listener(Textdata.OnUpdateEntryComplete.class));
		assertEquals("onSuccess", mAnswers.next());
		Textdata.getEntries("diary", new ArrayList<String>(Arrays.asList(id)), listener(Textdata.OnGetEntriesComplete.class));
		assertEquals("onError {\"code\":404,\"description\":\"no entry: " + id + "\"}", mAnswers.next());

		Textdata.getEntries("nogroup", new ArrayList<String>(), listener(Textdata.OnGetEntriesComplete.class));
		assertEquals("onError {\"code\":404,\"description\":\"no group: nogroup\"}", mAnswers.next());
	}

	@Test
	public void lbs() {
		LBS.updateLocation(listener(LBS.OnUpdateLocationComplete.class));
		assertEquals("onError {\"code\":-1,\"description\":\"Location has not been retrieved yet.\"}", mAnswers.last());

		LBS.getLocation(listener(LBS.OnGetLocationComplete.class));
		ExampleStart.settle();
		Player.locate("39.9000,116.4000");
		assertEquals("onSuccess 39.9,116.4", mAnswers.next());
		// a second request gets its own fix
		LBS.getLocation(listener(LBS.OnGetLocationComplete.class));
		ExampleStart.settle();
		Player.locate("31.2310,121.4740");
		assertEquals("onSuccess 31.231,121.474", mAnswers.next());
		LBS.updateLocation(listener(LBS.OnUpdateLocationComplete.class));
		assertEquals("onSuccess [longitude, latitude, accuracy]", mAnswers.next());
		LBS.getNearbyUsers(5, null, listener(LBS.OnGetNearbyUsersComplete.class));
		assertTrue(mAnswers.next(), mAnswers.last().matches("onSuccess \\[\\{\"id\":\"10002\",.*\"distance\":0.7\\d*\\}\\] 1/1/1"));
		LBS.getNearbyFriends(2000, null, listener(LBS.OnGetNearbyUsersComplete.class));
		assertTrue(mAnswers.next(), mAnswers.last().matches("onSuccess \\[\\{\"id\":\"10002\".*\\}, \\{\"id\":\"10003\".*\\}\\] 1/2/2"));
	}

	@Test
	public void documentsAndFriendPicker() {
		com.ralnevan.android.social.cn.Service.openDocument(com.ralnevan.android.social.cn.Service.DocumentType.AGREEMENT,
				listener(com.ralnevan.android.social.cn.Service.OnDialogComplete.class));
		ExampleStart.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Player.close();
		assertEquals("onDismiss", mAnswers.next());
		com.ralnevan.android.social.jp.Service.openDocument(com.ralnevan.android.social.jp.Service.DocumentType.LEGAL,
				listener(com.ralnevan.android.social.jp.Service.OnDialogComplete.class));
		ExampleStart.settle();
		Player.close();
		assertEquals("onDismiss", mAnswers.next());

		Service.openFriendPicker(2, listener(Service.OnFriendPickerComplete.class));
		ExampleStart.settle();
		Player.page("ngcore:///users_picked#user_ids=10002,10003");
		ExampleStart.settle();
		assertEquals("[onDismiss, onDismiss, onPicked [10002, 10003], onDismiss]", mAnswers.all().toString());
		Service.openFriendPicker(3, listener(Service.OnFriendPickerComplete.class));
		ExampleStart.settle();
		Player.page("ngcore:///invite_sent#user_ids=10004");
		assertEquals("onInviteSent [10004]", mAnswers.next());
		Player.close();
		assertEquals("onDismiss", mAnswers.next());
	}

	@Test
	public void feedsAndRanking() {
		Feeds.openActivityFeeds(new Feed("Level up", "I reached level 3", "", "Play"));
		Intent portal = shadowOf(mGame).getNextStartedActivity();
		String url = portal.getBundleExtra(LaunchDashBoardItem.EXTRA_KEY).getString(LaunchDashBoardItem.LAUNCH_URL);
		assertTrue(url, url.matches("http://ralnevan.test:\\d+/_new_feed\\?app_id=12000118&title=Level%20up&content=I%20reached%20level%203&.*"));

		Feeds.openActivityFeedsWithoutUi(new Feed("Level up", "I reached level 3", "", "Play"), listener(Feeds.OnActivityFeedsComplete.class));
		assertEquals("onSuccess", mAnswers.last());
		assertEquals("{app_id=12000118, user=10001, title=Level up, content=I reached level 3, image_url=, link_text=Play}",
				SocialWebServer.feeds().get(SocialWebServer.feeds().size() - 1).toString());
		Feeds.openActivityFeedsWithoutUi(new Feed("", "no title", "", ""), listener(Feeds.OnActivityFeedsComplete.class));
		assertTrue(mAnswers.last(), mAnswers.last().contains("onError") && mAnswers.last().contains("400"));

		HashMap<String, String> finish = new HashMap<String, String>();
		finish.put("score", "1200");
		finish.put("score_str", "1,200 points");
		new RankingApi().saveFinishData(mGame, mGame, finish, listener(RankingApi.SaveFinishDataListner.class));
		assertEquals("ralnevanDidSaveFinishData {score=1200, score_str=1,200 points} true", mAnswers.next());
		assertEquals(Long.valueOf(1200), SocialWebServer.bestScore("12000118", "10001"));
		finish.put("score", "lots");
		new RankingApi().saveFinishData(mGame, mGame, finish, listener(RankingApi.SaveFinishDataListner.class));
		assertEquals("ralnevanDidSaveFinishData {score=lots, score_str=1,200 points} false", mAnswers.next());

		Service.openUserProfile("10002", listener(Service.OnDialogComplete.class));
		assertEquals("onDismiss", mAnswers.next());
	}
}
