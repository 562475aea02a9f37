package com.ralnevan.android.cn.datacollect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects usage data (device, network, game, login time and play time) into one JSON object
 * that is kept in the preferences until it has been sent, so data a run could not send goes out
 * after the next login.
 */
public class DataCollectCenter {
	private static final String TAG = "DataCollectCenter";
	private static final String PREFS_NAME = "ralnevan_data_collect";
	private static final String KEY_INFO = "info";
	public static final String DATA_COLLECT_PATH = "/_data_collect";

	private static DataCollectCenter sInstance = null;

	private Context mContext = null;
	private JSONObject mInfo = new JSONObject();
	private long mInitTime = 0;
	private long mSessionStart = 0;

	public static synchronized DataCollectCenter getInstance() {
		if (sInstance == null) {
			sInstance = new DataCollectCenter();
		}
		return sInstance;
	}

	/**
	 * Loads what an earlier run collected and did not send.
	 */
	public synchronized void init(Context context) {
		// The application context keeps this singleton from holding an activity.
		mContext = context.getApplicationContext();
		// login_time is measured from here. elapsedRealtime() is unaffected by changes to the wall
		// clock.
		mInitTime = SystemClock.elapsedRealtime();
		String saved = getPrefs().getString(KEY_INFO, null);
		if (saved != null) {
			try {
				// When the saved text cannot be parsed, the data already in memory is kept.
				mInfo = new JSONObject(saved);
			} catch (JSONException e) {
				MLog.e(TAG, "dropping unreadable data: " + e.getMessage());
			}
		}
	}

	public synchronized void getDeviceInfo() {
		put("device_name", GlobalVAR.deviceName);
		put("os", GlobalVAR.platformOs);
		put("os_version", GlobalVAR.platformOsVersion);
		put("carrier", GlobalVAR.carrier);
		put("screen", GlobalVAR.screenWidth + "x" + GlobalVAR.screenHeight);
	}

	public synchronized void getNetWorkStatus() {
		if (mContext != null) {
			// Before init there is no context, so netstate is skipped.
			put("netstate", Utility.getNetworkState(mContext));
		}
	}

	public synchronized void getGameInfo() {
		put("app_ver", GlobalVAR.appVersion);
		put("aff_code", GlobalVAR.affcode);
		put("channel_id", GlobalVAR.channelid);
		put("sdk_ver", GlobalVAR.sdkVersion);
	}

	/**
	 * Records how long the login took, counted from init.
	 */
	public synchronized void getApiPerformance() {
		try {
			mInfo.put("login_time", SystemClock.elapsedRealtime() - mInitTime);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
		// Only this method, end() and clearInfo() write the preferences. Values put by the other
		// collectors are persisted with the next of these.
		save();
	}

	/**
	 * Read when the record is sent: the game id is set by initialize, after getGameInfo.
	 */
	public synchronized void getCommonInfo() {
		put("game_id", GlobalVAR.gameId);
		put("user_id", GlobalVAR.userid);
		put("region", GlobalVAR.REGION == null ? null : GlobalVAR.REGION.name());
	}

	/**
	 * A play session starts when the game resumes.
	 */
	public synchronized void start() {
		mSessionStart = SystemClock.elapsedRealtime();
		try {
			// Counts start() calls; the count stays in memory until end() saves it.
			mInfo.put("launch_count", mInfo.optInt("launch_count", 0) + 1);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
	}

	/**
	 * Adds the time since start() to the play time.
	 */
	public synchronized void end() {
		// 0 means no open session, so end() without start(), or a second end(), adds nothing.
		if (mSessionStart > 0) {
			try {
				// For example, resumed at 10000 ms and ended at 70000 ms with 5000 ms stored gives
				// 65000 ms.
				mInfo.put("play_time", mInfo.optLong("play_time", 0) + SystemClock.elapsedRealtime() - mSessionStart);
			} catch (JSONException e) {
				MLog.e(TAG, e.toString());
			}
			mSessionStart = 0;
		}
		save();
	}

	public synchronized void destroy() {
		end();
	}

	/**
	 * The collected data as JSON text, or "" when nothing is collected.
	 */
	public synchronized String extractInfo() {
		// An empty object yields "" so callers can skip sending.
		return mInfo.length() == 0 ? "" : mInfo.toString();
	}

	public synchronized void clearInfo() {
		mInfo = new JSONObject();
		// The cleared state is saved too; otherwise the next init would reload data that was
		// already sent.
		save();
	}

	/**
	 * Sends the encoded data in the background; the listener hears the answer on that thread.
	 */
	public void sendDataInfo(String encodedInfo, final HttpUtils.ResponseListener listener) {
		String url = GlobalVAR.API_SERVER + DATA_COLLECT_PATH;
		try {
			url += "?data=" + URLEncoder.encode(encodedInfo, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			MLog.e(TAG, e.toString());
		}
		final HttpConfig config = new HttpConfig(url, HttpConfig.NetMethod.SYNC,
				HttpConfig.HttpMethod.POST, HttpConfig.ResponseMethod.RP_STRING);
		// Not synchronized: the thread uses only the URL built here and the listener. The listener
		// must not be null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = new HttpUtils().startSyncForString(config);
				if (response == null) {
					listener.onFail(null);
				} else {
					listener.onSuccess(response);
				}
			}
		}).start();
	}

	private void put(String key, String value) {
		try {
			// org.json drops a key put with null, so null is stored as "" to keep the key present.
			mInfo.put(key, value == null ? "" : value);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
	}

	private SharedPreferences getPrefs() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void save() {
		if (mContext != null) {
			// commit() writes synchronously on the caller's thread, while the instance lock is
			// held.
			getPrefs().edit().putString(KEY_INFO, mInfo.toString()).commit();
		}
	}
}
