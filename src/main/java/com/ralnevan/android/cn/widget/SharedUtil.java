package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares the game's invitation text through the channels the server lists, or through any app
 * the user picks, and reports the chosen channel to the share statistics.
 * <p>
 * The channel list (ShareJSONStr, the menu list's "share_channel") is
 * {"content":"text","channels":[{"name":"shown name","package":"app package"}, ...]}.
 */
public class SharedUtil {
	private static final String TAG = "SharedUtil";

	/** Path of the share statistics on the API server, followed by its parameters. */
	public static final String SHARE_ANALYSE_URL = "/_share_analyse?";

	/**
	 * Empty until set. share() given an empty or malformed list still offers the "others" entry
	 * alone.
	 */
	public static String ShareJSONStr = "";

	public static String SharePopUpURL = "";

	private static SharedUtil sInstance = null;

	public static synchronized SharedUtil getInstance() {
		if (sInstance == null) {
			sInstance = new SharedUtil();
		}
		return sInstance;
	}

	/**
	 * Shows the channel chooser on the current activity.
	 */
	public void share(String channelsJson, final String analyseUrl) {
		// The chooser dialog is built on whatever activity ActivityStorage holds as current at
		// this moment.
		final Activity activity = ActivityStorage.getInstance().getCurrent();
		final RalnevanResource r = RalnevanResource.getInstance();
		String content = "";
		final List<String> names = new ArrayList<String>();
		final List<String> packages = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(channelsJson);
			content = json.optString("content", "");
			JSONArray channels = json.optJSONArray("channels");
			// A missing "channels" array is not an error: the loop does not run and only the
			// "others" entry remains.
			for (int i = 0; channels != null && i < channels.length(); i++) {
				JSONObject channel = channels.getJSONObject(i);
				names.add(channel.getString("name"));
				packages.add(channel.getString("package"));
			}
		} catch (JSONException e) {
			MLog.w(TAG, "no share channels: " + e.getMessage());
		}
		// "Others" is always last, so an index equal to packages.size() means no fixed package and
		// the system chooser instead.
		names.add(r.getString("mbga_SharedUtil_others"));

		final Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, r.getString("mbga_SharedUtil_share"));
		send.putExtra(Intent.EXTRA_TEXT, content);

		new AlertDialog.Builder(activity)
				.setTitle(r.getString("mbga_SharedUtil_choices"))
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Copy per click, so setPackage never changes the template that the
						// fallback chooser reuses.
						Intent intent = new Intent(send);
						if (which < packages.size()) {
							intent.setPackage(packages.get(which));
						}
						try {
							if (which < packages.size()) {
								activity.startActivity(intent);
							} else {
								activity.startActivity(Intent.createChooser(intent, r.getString("mbga_SharedUtil_choose")));
							}
						} catch (ActivityNotFoundException e) {
							// The listed app is not installed: let the user pick another one.
							activity.startActivity(Intent.createChooser(new Intent(send), r.getString("mbga_SharedUtil_choose")));
						}
						// Reported whichever path started the activity. Example: the pick "Mail"
						// appends "&channel=Mail", so analyseUrl must already hold the "?" query
						// start.
						report(analyseUrl + "&channel=" + Uri.encode(names.get(which)));
					}
				}).show();
	}

	/**
	 * startSyncForString blocks, so the GET runs on its own thread. The answer is only logged.
	 */
	private void report(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpConfig config = new HttpConfig(url, HttpConfig.NetMethod.SYNC,
						HttpConfig.HttpMethod.GET, HttpConfig.ResponseMethod.RP_STRING);
				MLog.d(TAG, "share reported: " + new HttpUtils().startSyncForString(config));
			}
		}).start();
	}
}
