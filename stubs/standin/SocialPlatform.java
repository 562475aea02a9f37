package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.NativeToJavaFunctions;
import com.ralnevan.android.JNIProxy.SocialAPIs;
import com.ralnevan.android.cn.NgCommands;

/**
 * Stand-in for the social and bank platform behind the native core: the users and friendships it
 * knows, app data, leaderboards and scores, text data, remote-notification settings, locations,
 * items, transactions and the balance. It starts from stubs/standin/platform.json and from the
 * login, keeps what the requests store, and answers each request with the keys its handler in
 * JNIProxy reads; an unknown id or key, or a request that lacks a key, is an error with a code and
 * a description. The friend picker, bank, document and payment-confirm dialogs are web pages: it
 * shows them on the main thread through JNIProxy's web-dialog entry points and answers when the
 * page reports a command (users_picked or invite_sent with user_ids="a,b" for the picker,
 * authorize for the payment confirm, which charges the balance), a load error, or the dialog its
 * dismiss (a transaction left unconfirmed stays new, to be continued or canceled). The portal and
 * a user's profile are the SDK's own screens: it asks Java for them (LAUNCH_PORTAL_APP,
 * OPEN_USER_PROFILE) and answers when their dismiss comes back or the game returns from them.
 */
public class SocialPlatform {
	private static final String DATA_FILE = "stubs/standin/platform.json";

	private final Map<String, JSONObject> mUsers = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Set<String>> mFriends = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> mBlacklist = new HashMap<String, Set<String>>();
	private final Map<String, Map<String, String>> mAppdata = new HashMap<String, Map<String, String>>();
	private final Map<String, JSONObject> mLeaderboards = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Map<String, Double>> mScores = new HashMap<String, Map<String, Double>>();
	private final Map<String, Map<String, JSONObject>> mTextdata = new HashMap<String, Map<String, JSONObject>>();
	private final Map<String, JSONObject> mPositions = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> mItems = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> mTransactions = new LinkedHashMap<String, JSONObject>();
	private final List<String> mProfanity = new ArrayList<String>();
	private final Map<String, Boolean> mNotificationsEnabled = new HashMap<String, Boolean>();
	private int mBalance;
	private int mLimitation;
	private int mNextId = 1;
	/** The request that the open web dialog answers, and its method. */
	private JSONObject mDialogRequest;
	/** The portal and profile requests that the SDK's own screens serve, by the callback given to them. */
	private final Map<String, JSONObject> mPortalRequests = new LinkedHashMap<String, JSONObject>();

	public SocialPlatform() {
		try {
			JSONObject data = new JSONObject(read(new File(DATA_FILE)));
			JSONArray users = data.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				JSONObject position = (JSONObject) user.remove("position");
				mUsers.put(user.getString("id"), user);
				if (position != null) {
					mPositions.put(user.getString("id"), position);
				}
			}
			pairs(data.getJSONArray("friends"), mFriends, true);
			pairs(data.getJSONArray("blacklist"), mBlacklist, false);
			JSONArray boards = data.getJSONArray("leaderboards");
			for (int i = 0; i < boards.length(); i++) {
				mLeaderboards.put(boards.getJSONObject(i).getString("id"), boards.getJSONObject(i));
			}
			JSONArray scores = data.getJSONArray("scores");
			for (int i = 0; i < scores.length(); i++) {
				JSONObject s = scores.getJSONObject(i);
				scores(s.getString("leaderboardId")).put(s.getString("userId"), s.getDouble("value"));
			}
			JSONArray items = data.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				mItems.put(items.getJSONObject(i).getString("id"), items.getJSONObject(i));
			}
			JSONArray words = data.getJSONArray("profanity");
			for (int i = 0; i < words.length(); i++) {
				mProfanity.add(words.getString(i).toLowerCase(Locale.US));
			}
			mBalance = data.getInt("balance");
			mLimitation = data.getInt("limitation");
		} catch (JSONException e) {
			throw new IllegalStateException(DATA_FILE, e);
		} catch (IOException e) {
			throw new IllegalStateException(DATA_FILE, e);
		}
	}

	private static String read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			while (off < data.length) {
				off += in.read(data, off, data.length - off);
			}
			return new String(data, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void pairs(JSONArray pairs, Map<String, Set<String>> into, boolean mutual) throws JSONException {
		for (int i = 0; i < pairs.length(); i++) {
			String a = pairs.getJSONArray(i).getString(0);
			String b = pairs.getJSONArray(i).getString(1);
			set(into, a).add(b);
			if (mutual) {
				set(into, b).add(a);
			}
		}
	}

	private static Set<String> set(Map<String, Set<String>> map, String key) {
		Set<String> set = map.get(key);
		if (set == null) {
			set = new HashSet<String>();
			map.put(key, set);
		}
		return set;
	}

	private Map<String, Double> scores(String leaderboardId) {
		Map<String, Double> scores = mScores.get(leaderboardId);
		if (scores == null) {
			scores = new HashMap<String, Double>();
			mScores.put(leaderboardId, scores);
		}
		return scores;
	}

	/** An error answer: the request's keys with result false, a code and a description. */
	static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	/**
	 * Answers a request. Returns the answer, or null when a web dialog answers it later.
	 */
	public synchronized JSONObject handle(JSONObject request, String userId) throws JSONException {
		JSONObject answer = new JSONObject();
		answer.put("request_id", request.getString("request_id"));
		answer.put("method", request.getInt("method"));
		try {
			int method = request.getInt("method");
			if (method == SocialAPIs.COMMON_SERVICE_LAUNCH_PORTAL_APP.ordinal() || method == SocialAPIs.COMMON_SERVICE_OPEN_USER_PROFILE.ordinal()) {
				// the SDK's own portal screens serve it: Java is asked with a callback, and their dismiss answers
				final JSONObject launch = new JSONObject();
				boolean profile = method == SocialAPIs.COMMON_SERVICE_OPEN_USER_PROFILE.ordinal();
				launch.put("method", (profile ? NativeToJavaFunctions.OPEN_USER_PROFILE : NativeToJavaFunctions.LAUNCH_PORTAL_APP).ordinal());
				launch.put("callback", answer.getString("request_id"));
				if (profile) {
					launch.put("user_id", request.getString("user_id"));
				}
				mPortalRequests.put(answer.getString("request_id"), answer);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						JNIProxy.callJava(launch.toString());
					}
				});
				return null;
			}
			if (userId == null) {
				throw new Failure(401, "not logged in");
			}
			if (!mUsers.containsKey(userId)) {
				JSONObject user = new JSONObject();
				user.put("id", userId);
				user.put("nickname", userId);
				user.put("displayName", userId);
				user.put("hasApp", true);
				mUsers.put(userId, user);
			}
			if (!answer(SocialAPIs.values()[request.getInt("method")], request, userId, answer)) {
				mDialogRequest = answer;
				return null;
			}
			answer.put("result", true);
		} catch (Failure f) {
			answer.put("result", false);
			answer.put("code", f.code);
			answer.put("description", f.getMessage());
		} catch (JSONException e) {
			// a key the request lacks or gives in the wrong type
			answer.put("result", false);
			answer.put("code", 400);
			answer.put("description", e.getMessage());
		}
		return answer;
	}

	/** Fills the answer; false when a web dialog answers the request later. */
	private boolean answer(SocialAPIs api, JSONObject req, String me, JSONObject out) throws JSONException, Failure {
		switch (api) {
		case COMMON_APPDATA_GET_ENTRIES: {
			Map<String, String> data = appdata(me);
			JSONObject entries = new JSONObject();
			JSONArray keys = req.getJSONArray("keys");
			for (int i = 0; i < keys.length(); i++) {
				String key = keys.getString(i);
				if (!data.containsKey(key)) {
					throw new Failure(404, "no entry: " + key);
				}
				entries.put(key, data.get(key));
			}
			out.put("entries", entries);
			return true;
		}
		case COMMON_APPDATA_UPDATE_ENTRIES: {
			JSONObject entries = req.getJSONObject("entries");
			JSONArray keys = new JSONArray();
			for (Iterator<?> it = entries.keys(); it.hasNext();) {
				String key = (String) it.next();
				appdata(me).put(key, entries.getString(key));
				keys.put(key);
			}
			out.put("keys", keys);
			return true;
		}
		case COMMON_APPDATA_DELETE_ENTRIES: {
			JSONArray keys = req.getJSONArray("keys");
			for (int i = 0; i < keys.length(); i++) {
				if (!appdata(me).containsKey(keys.getString(i))) {
					throw new Failure(404, "no entry: " + keys.getString(i));
				}
			}
			for (int i = 0; i < keys.length(); i++) {
				appdata(me).remove(keys.getString(i));
			}
			out.put("keys", keys);
			return true;
		}
		case COMMON_AUTH_AUTHORIZE_TOKEN: {
			String token = req.getString("token");
			if (token.length() == 0) {
				throw new Failure(400, "empty token");
			}
			out.put("verifier", Integer.toHexString((me + ":" + token).hashCode()));
			return true;
		}
		case COMMON_BLACKLIST_CHECK_BLACKLIST: {
			String target = req.getString("target_user_id");
			user(target);
			String owner = req.optString("user_id").length() == 0 ? me : req.getString("user_id");
			List<JSONObject> listed = new ArrayList<JSONObject>();
			if (set(mBlacklist, user(owner).getString("id")).contains(target)) {
				listed.add(user(target));
			}
			page(listed, req.optJSONObject("options"), "listed_users", out);
			JSONArray ids = new JSONArray();
			for (int i = 0; i < out.getJSONArray("listed_users").length(); i++) {
				ids.put(out.getJSONArray("listed_users").getJSONObject(i).getString("id"));
			}
			out.put("listed_users", ids);
			return true;
		}
		case COMMON_PEOPLE_GET_USER:
			copy(fields(user(req.getString("user_id")), req), out);
			return true;
		case COMMON_PEOPLE_GET_CURRENT_USER:
			copy(fields(user(me), req), out);
			return true;
		case COMMON_PEOPLE_GET_USERS: {
			JSONArray ids = req.getJSONArray("user_ids");
			JSONArray users = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				users.put(fields(user(ids.getString(i)), req));
			}
			out.put("users", users);
			out.put("paging_result", paging(1, users.length(), users.length()));
			return true;
		}
		case COMMON_PEOPLE_GET_FRIENDS:
		case COMMON_PEOPLE_GET_FRIENDS_WITH_GAME: {
			List<JSONObject> friends = new ArrayList<JSONObject>();
			String of = user(req.getString("user_id")).getString("id");
			List<String> ids = new ArrayList<String>(set(mFriends, of));
			Collections.sort(ids);
			for (String id : ids) {
				JSONObject friend = user(id);
				if (api == SocialAPIs.COMMON_PEOPLE_GET_FRIENDS || friend.optBoolean("hasApp")) {
					friends.add(fields(friend, req));
				}
			}
			page(friends, req.optJSONObject("options"), "users", out);
			return true;
		}
		case COMMON_PROFANITY_CHECK_PROFANITY: {
			String text = req.getString("text").toLowerCase(Locale.US);
			boolean profane = false;
			for (String word : mProfanity) {
				profane |= text.contains(word);
			}
			out.put("profane", profane);
			return true;
		}
		case COMMON_REMOTENOTIFICATION_SEND:
			user(req.getString("recipientId"));
			out.put("senderId", me);
			out.put("published", now());
			out.put("payload", req.getJSONObject("payload"));
			return true;
		case COMMON_REMOTENOTIFICATION_UPDATE_TOKEN:
			req.getJSONObject("token");
			return true;
		case COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED:
			out.put("state", !Boolean.FALSE.equals(mNotificationsEnabled.get(me)));
			return true;
		case COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED:
			mNotificationsEnabled.put(me, req.getBoolean("enabled"));
			return true;
		case COMMON_LEADERBOARD_GET_LEADERBOARD:
			copy(leaderboard(req.getString("leaderboardId")), out);
			return true;
		case COMMON_LEADERBOARD_GET_LEADERBOARDS: {
			JSONArray ids = req.getJSONArray("leaderboardId");
			JSONArray entry = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				entry.put(leaderboard(ids.getString(i)));
			}
			out.put("entry", entry);
			return true;
		}
		case COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS:
			out.put("entry", new JSONArray(mLeaderboards.values()));
			return true;
		case COMMON_LEADERBOARD_GET_TOP_SCORES_LIST:
		case COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST: {
			String board = req.getString("leaderboardId");
			List<JSONObject> ranked = ranking(board);
			if (api == SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST) {
				Set<String> circle = new HashSet<String>(set(mFriends, me));
				circle.add(me);
				for (Iterator<JSONObject> it = ranked.iterator(); it.hasNext();) {
					if (!circle.contains(it.next().getString("userId"))) {
						it.remove();
					}
				}
			}
			page(ranked, req.optJSONObject("options"), "entry", out);
			return true;
		}
		case COMMON_LEADERBOARD_GET_SCORE:
			copy(score(req.getString("leaderboardId"), req.optString("userId", me)), out);
			return true;
		case COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE: {
			String board = req.getString("leaderboardId");
			JSONObject leaderboard = leaderboard(board);
			double value = req.getDouble("value");
			Double old = scores(board).get(me);
			boolean lower = leaderboard.optBoolean("reverse") ? old != null && value > old : old != null && value < old;
			if (!lower || leaderboard.optBoolean("allowLowerScore")) {
				scores(board).put(me, value);
			}
			copy(score(board, me), out);
			return true;
		}
		case COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE: {
			String board = req.getString("leaderboardId");
			leaderboard(board);
			if (scores(board).remove(me) == null) {
				throw new Failure(404, "no score of " + me + " in " + board);
			}
			return true;
		}
		case COMMON_SERVICE_OPEN_FRIEND_PICKER:
			showDialog("/_friend_picker?max_friends=" + req.getInt("max_friends"));
			return false;
		case COMMON_SERVICE_SHOW_BANK_UI:
			showDialog("/_bank");
			return false;
		case JP_SERVICE_OPEN_DOCUMENT:
		case CN_SERVICE_OPEN_DOCUMENT:
			showDialog("/_document?type=" + req.getInt("document_type"));
			return false;
		case JP_TEXTDATA_GET_ENTRIES: {
			Map<String, JSONObject> group = group(req.getString("group_name"), false);
			JSONArray ids = req.getJSONArray("entry_ids");
			JSONArray entries = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				entries.put(entry(group, ids.getString(i)));
			}
			out.put("entries", entries);
			return true;
		}
		case JP_TEXTDATA_CREATE_ENTRY: {
			JSONObject entry = textEntry(req.getString("group_name"), Integer.toString(mNextId++), req.getJSONObject("entry"), me);
			group(req.getString("group_name"), true).put(entry.getString("id"), entry);
			out.put("entry", entry);
			return true;
		}
		case JP_TEXTDATA_UPDATE_ENTRY: {
			Map<String, JSONObject> group = group(req.getString("group_name"), false);
			String id = req.getString("entry_id");
			JSONObject old = entry(group, id);
			JSONObject entry = textEntry(req.getString("group_name"), id, req.getJSONObject("entry"), old.getString("writerId"));
			entry.put("publish", old.getString("publish"));
			group.put(id, entry);
			return true;
		}
		case JP_TEXTDATA_DELETE_ENTRY: {
			Map<String, JSONObject> group = group(req.getString("group_name"), false);
			entry(group, req.getString("entry_id"));
			group.remove(req.getString("entry_id"));
			return true;
		}
		case BANK_DEBIT_CREATE_TRANSACTION: {
			JSONArray items = req.getJSONArray("items");
			if (items.length() == 0) {
				throw new Failure(400, "no items");
			}
			JSONArray billed = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				int quantity = items.getJSONObject(i).optInt("quantity");
				if (quantity <= 0) {
					throw new Failure(400, "quantity " + quantity);
				}
				JSONObject billing = new JSONObject();
				billing.put("item", item(items.getJSONObject(i).getJSONObject("item").getString("id")));
				billing.put("quantity", quantity);
				billed.put(billing);
			}
			JSONObject t = new JSONObject();
			t.put("id", "t" + (mNextId++));
			t.put("items", billed);
			t.put("comment", req.optString("comment"));
			t.put("state", "new");
			t.put("published", now());
			t.put("updated", now());
			mTransactions.put(t.getString("id"), t);
			copy(t, out);
			showDialog("/_bank_confirm?transaction_id=" + t.getString("id"));
			return false;
		}
		case BANK_DEBIT_CONTINUE_TRANSACTION: {
			JSONObject t = transaction(req.getString("transaction_id"), "new");
			copy(t, out);
			showDialog("/_bank_confirm?transaction_id=" + t.getString("id"));
			return false;
		}
		case BANK_DEBIT_CANCEL_TRANSACTION: {
			JSONObject t = transaction(req.getString("transaction_id"), null);
			String state = t.getString("state");
			if (state.equals("authorized") || state.equals("open")) {
				mBalance += total(t);
			} else if (!state.equals("new")) {
				throw new Failure(409, "transaction " + t.getString("id") + " is " + state);
			}
			copy(change(t, "canceled"), out);
			return true;
		}
		case BANK_DEBIT_GET_TRANSACTION:
			copy(transaction(req.getString("transaction_id"), null), out);
			return true;
		case BANK_DEBIT_GET_PENDING_TRANSACTIONS: {
			JSONObject pending = null;
			for (JSONObject t : mTransactions.values()) {
				String state = t.getString("state");
				if (state.equals("authorized") || state.equals("open")) {
					pending = t;
				}
			}
			if (pending == null) {
				throw new Failure(404, "no pending transaction");
			}
			copy(pending, out);
			return true;
		}
		case BANK_DEBIT_OPEN_TRANSACTION:
			copy(change(transaction(req.getString("transaction_id"), "authorized"), "open"), out);
			return true;
		case BANK_DEBIT_CLOSE_TRANSACTION: {
			JSONObject t = transaction(req.getString("transaction_id"), null);
			String state = t.getString("state");
			if (!state.equals("authorized") && !state.equals("open")) {
				throw new Failure(409, "transaction " + t.getString("id") + " is " + state);
			}
			copy(change(t, "closed"), out);
			return true;
		}
		case BANK_INVENTORY_GET_ITEM:
			copy(item(req.getString("item_id")), out);
			return true;
		case BANK_JP_BALANCE_GET_BALANCE:
		case BANK_CN_BALANCE_GET_BALANCE:
			out.put("balance", mBalance);
			out.put("limitation", mLimitation);
			out.put("state", "active");
			return true;
		case UPDATE_LBS: {
			JSONObject entries = req.getJSONObject("entries");
			entries.getDouble("latitude");
			entries.getDouble("longitude");
			mPositions.put(me, entries);
			out.put("keys", new JSONArray(Collections.list(new IteratorEnumeration(entries.keys()))));
			return true;
		}
		case GET_NEARBY_FRIENDS:
		case GET_NEARBY_USERS: {
			JSONObject mine = mPositions.get(me);
			if (mine == null) {
				throw new Failure(403, "no location of " + me);
			}
			double distance = req.getDouble("distance");
			List<JSONObject> near = new ArrayList<JSONObject>();
			for (Map.Entry<String, JSONObject> e : mPositions.entrySet()) {
				boolean friend = set(mFriends, me).contains(e.getKey());
				if (e.getKey().equals(me) || (api == SocialAPIs.GET_NEARBY_FRIENDS && !friend)) {
					continue;
				}
				double d = distanceKm(mine, e.getValue());
				if (d <= distance) {
					JSONObject user = new JSONObject(user(e.getKey()).toString());
					user.put("distance", Math.round(d * 1000) / 1000.0);
					near.add(user);
				}
			}
			Collections.sort(near, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
				}
			});
			page(near, req.optJSONObject("options"), "users", out);
			return true;
		}
		default:
			throw new Failure(501, "not served: " + api);
		}
	}

	/**
	 * A command from the open dialog's page, or its dismiss (command null). Returns the answer of
	 * the request the dialog serves, or null when that request goes on.
	 */
	public synchronized JSONObject onDialog(String command, JSONObject params) throws JSONException {
		JSONObject answer = mDialogRequest;
		if (answer == null) {
			return null;
		}
		SocialAPIs api = SocialAPIs.values()[answer.getInt("method")];
		JSONObject out = new JSONObject(answer.toString());
		out.put("result", true);
		if (api == SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER) {
			boolean picked = NgCommands.NGCOMMAND_USERS_PICKED.endsWith("/" + command);
			if (picked || "invite_sent".equals(command)) {
				JSONArray ids = new JSONArray();
				for (String id : params.optString("user_ids").split(",")) {
					if (id.length() > 0) {
						ids.put(id);
					}
				}
				out.put("case", picked ? "on_picked" : "invite_sent");
				out.put(picked ? "picked_user_ids" : "user_ids", ids);
				return out;
			}
			out.put("case", "dismiss");
		} else if (api == SocialAPIs.BANK_DEBIT_CREATE_TRANSACTION || api == SocialAPIs.BANK_DEBIT_CONTINUE_TRANSACTION) {
			JSONObject t = mTransactions.get(answer.getString("id"));
			if ("authorize".equals(command)) {
				// the player pays on the confirm page; the dialog has done its part
				int total = total(t);
				if (total > mBalance) {
					out.put("result", false);
					out.put("code", 402);
					out.put("description", "balance " + mBalance + " is less than " + total);
				} else {
					mBalance -= total;
					copy(change(t, "authorized"), out);
				}
				dismissDialog();
			} else if (command == null) {
				// closed without a choice: the transaction stays new, to be continued or canceled
				out.put("result", false);
				out.put("case", "cancel");
			} else {
				return null;
			}
		} else if (command != null) {
			return null;
		}
		mDialogRequest = null;
		return out;
	}

	/** The open web dialog's page did not load: its request ends with the error, and the dialog closes. */
	public synchronized JSONObject onDialogError(JSONObject error) throws JSONException {
		JSONObject out = mDialogRequest;
		if (out == null) {
			return null;
		}
		mDialogRequest = null;
		out.put("result", false);
		out.put("case", "dismiss");
		copy(error, out);
		dismissDialog();
		return out;
	}

	/** The portal or profile dialog of the callback was dismissed: the answer of its request, if still open. */
	public synchronized List<JSONObject> onPortalDialogDismissed(String callback) throws JSONException {
		List<JSONObject> answers = new ArrayList<JSONObject>();
		JSONObject request = mPortalRequests.remove(callback);
		if (request != null) {
			answers.add(request.put("result", true));
		}
		return answers;
	}

	private static void showDialog(final String path) {
		final String url = NativeCore.url("webUrl") + path;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JNIProxy.loadUrlWebviewDialog(url);
				JNIProxy.showWebviewDialog();
			}
		});
	}

	private static void dismissDialog() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JNIProxy.dismissWebviewDialog();
			}
		});
	}

	private Map<String, String> appdata(String userId) {
		Map<String, String> data = mAppdata.get(userId);
		if (data == null) {
			data = new LinkedHashMap<String, String>();
			mAppdata.put(userId, data);
		}
		return data;
	}

	private JSONObject user(String id) throws Failure {
		JSONObject user = mUsers.get(id);
		if (user == null) {
			throw new Failure(404, "no user: " + id);
		}
		return user;
	}

	/** The user's keys that the request's "fields" ask for (all when it names none); the id always. */
	private static JSONObject fields(JSONObject user, JSONObject req) throws JSONException {
		JSONArray fields = req.optJSONArray("fields");
		if (fields == null || fields.length() == 0) {
			return user;
		}
		JSONObject some = new JSONObject();
		some.put("id", user.get("id"));
		for (int i = 0; i < fields.length(); i++) {
			some.putOpt(fields.getString(i), user.opt(fields.getString(i)));
		}
		return some;
	}

	private JSONObject item(String id) throws Failure {
		JSONObject item = mItems.get(id);
		if (item == null) {
			throw new Failure(404, "no item: " + id);
		}
		return item;
	}

	private static int total(JSONObject t) throws JSONException {
		int total = 0;
		JSONArray items = t.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			total += items.getJSONObject(i).getJSONObject("item").getInt("price") * items.getJSONObject(i).getInt("quantity");
		}
		return total;
	}

	private JSONObject leaderboard(String id) throws Failure {
		JSONObject board = mLeaderboards.get(id);
		if (board == null) {
			throw new Failure(404, "no leaderboard: " + id);
		}
		return board;
	}

	private List<JSONObject> ranking(String board) throws JSONException, Failure {
		final boolean reverse = leaderboard(board).optBoolean("reverse");
		List<Map.Entry<String, Double>> entries = new ArrayList<Map.Entry<String, Double>>(scores(board).entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<String, Double>>() {
			public int compare(Map.Entry<String, Double> a, Map.Entry<String, Double> b) {
				return reverse ? a.getValue().compareTo(b.getValue()) : b.getValue().compareTo(a.getValue());
			}
		});
		List<JSONObject> ranked = new ArrayList<JSONObject>();
		for (int i = 0; i < entries.size(); i++) {
			JSONObject score = new JSONObject();
			score.put("userId", entries.get(i).getKey());
			score.put("rank", i + 1);
			score.put("value", entries.get(i).getValue());
			double value = entries.get(i).getValue();
			score.put("displayValue", value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value));
			ranked.add(score);
		}
		return ranked;
	}

	private JSONObject score(String board, String userId) throws JSONException, Failure {
		for (JSONObject score : ranking(board)) {
			if (score.getString("userId").equals(userId)) {
				return score;
			}
		}
		throw new Failure(404, "no score of " + userId + " in " + board);
	}

	private Map<String, JSONObject> group(String name, boolean create) throws Failure {
		Map<String, JSONObject> group = mTextdata.get(name);
		if (group == null) {
			if (!create) {
				throw new Failure(404, "no group: " + name);
			}
			group = new LinkedHashMap<String, JSONObject>();
			mTextdata.put(name, group);
		}
		return group;
	}

	private static JSONObject entry(Map<String, JSONObject> group, String id) throws Failure {
		JSONObject entry = group.get(id);
		if (entry == null) {
			throw new Failure(404, "no entry: " + id);
		}
		return entry;
	}

	private static JSONObject textEntry(String group, String id, JSONObject fields, String writer) throws JSONException {
		JSONObject entry = new JSONObject();
		entry.put("id", id);
		entry.put("groupName", group);
		entry.put("parentId", fields.optString("parentId"));
		entry.put("writerId", writer);
		entry.put("ownerId", fields.optString("ownerId", writer));
		entry.put("data", fields.optString("data"));
		entry.put("status", fields.optInt("status"));
		entry.put("publish", now());
		entry.put("updated", now());
		return entry;
	}

	private JSONObject transaction(String id, String state) throws JSONException, Failure {
		JSONObject t = mTransactions.get(id);
		if (t == null) {
			throw new Failure(404, "no transaction: " + id);
		}
		if (state != null && !state.equals(t.getString("state"))) {
			throw new Failure(409, "transaction " + id + " is " + t.getString("state"));
		}
		return t;
	}

	private static JSONObject change(JSONObject t, String state) throws JSONException {
		t.put("state", state);
		t.put("updated", now());
		return t;
	}

	private static void page(List<JSONObject> all, JSONObject options, String key, JSONObject out) throws JSONException {
		int start = options == null ? 1 : Math.max(1, options.optInt("start", 1));
		int count = options == null || options.optInt("count") <= 0 ? all.size() : options.getInt("count");
		JSONArray page = new JSONArray();
		for (int i = start - 1; i < all.size() && page.length() < count; i++) {
			page.put(all.get(i));
		}
		out.put(key, page);
		out.put("paging_result", paging(start, page.length(), all.size()));
	}

	private static JSONObject paging(int start, int count, int total) throws JSONException {
		JSONObject paging = new JSONObject();
		paging.put("start", start);
		paging.put("count", count);
		paging.put("total", total);
		return paging;
	}

	private static void copy(JSONObject from, JSONObject to) throws JSONException {
		for (Iterator<?> it = from.keys(); it.hasNext();) {
			String key = (String) it.next();
			to.put(key, from.get(key));
		}
	}

	private static double distanceKm(JSONObject a, JSONObject b) throws JSONException {
		double lat1 = Math.toRadians(a.getDouble("latitude"));
		double lat2 = Math.toRadians(b.getDouble("latitude"));
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getDouble("longitude") - a.getDouble("longitude"));
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static class IteratorEnumeration implements java.util.Enumeration<Object> {
		private final Iterator<?> mIterator;

		IteratorEnumeration(Iterator<?> iterator) {
			mIterator = iterator;
		}

		public boolean hasMoreElements() {
			return mIterator.hasNext();
		}

		public Object nextElement() {
			return mIterator.next();
		}
	}
}
