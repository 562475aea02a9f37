package net.metaps.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Metaps ad SDK's Factory: sendAction only. It logs the action it would report.
 */
public class Factory {
	private static final String TAG = "Metaps";

	public static void sendAction(Activity activity, String userId, String applicationId, String applicationKey, int mode) {
		Log.i(TAG, "sendAction user=" + userId + " app=" + applicationId + " mode=" + mode + " " + activity.getPackageName());
	}
}
