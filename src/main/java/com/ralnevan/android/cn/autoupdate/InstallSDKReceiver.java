/*
 * On a broadcast carrying a "filePath" extra, opens the package installer for that APK file;
 * without the extra it does nothing.
 */
package com.ralnevan.android.cn.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.utils.MLog;

import java.io.File;

public class InstallSDKReceiver extends BroadcastReceiver {

	private static final String TAG = "InstallSDKReceiver";
	public static final String KEY_FILE_PATH = "filePath";

	@Override
	public void onReceive(Context context, Intent intent) {
		MLog.d(TAG, "onReceive");
		String apkFile = intent.getStringExtra(KEY_FILE_PATH);

		if (apkFile != null) {
			MLog.i(TAG, "receive apk path:" + apkFile);

			Intent intentSDK = new Intent(android.content.Intent.ACTION_VIEW);
			// A receiver's Context is not an activity, so starting an activity from it needs
			// NEW_TASK.
			intentSDK.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			File file = new File(apkFile);
			intentSDK.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intentSDK);
		}

	}
}
