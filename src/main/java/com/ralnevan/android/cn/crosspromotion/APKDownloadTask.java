package com.ralnevan.android.cn.crosspromotion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK of a promoted game and hands it to the package installer. Progress and
 * failure texts go to the given Handler as Message.obj, for the caller to show.
 */
public class APKDownloadTask extends AsyncTask<Handler, Void, File> {
	private static final String TAG = "APKDownloadTask";
	private static final int TIMEOUT_MS = 30 * 1000;

	private final Activity mActivity;
	private final String mApkUrl;
	private Handler mHandler;

	public APKDownloadTask(Activity activity, String apkUrl) {
		mActivity = activity;
		mApkUrl = apkUrl;
	}

	@Override
	protected File doInBackground(Handler... handlers) {
		// Only the first Handler passed to execute() is used. Calling execute() without one fails
		// here.
		mHandler = handlers[0];
		mHandler.obtainMessage(0, RalnevanResource.getInstance().getString("mbga_APKDownloadTask_download")).sendToTarget();
		File dir = mActivity.getExternalFilesDir(null);
		// There is no external files dir while shared storage is unavailable.
		if (mApkUrl == null || dir == null) {
			MLog.e(TAG, "cannot download " + mApkUrl + " into " + dir);
			return null;
		}
		// The query is not part of the path, so ".../game.apk?v=2" gives "game.apk". Any name not
		// ending in .apk falls back to one fixed name that later downloads overwrite.
		String name = Uri.parse(mApkUrl).getLastPathSegment();
		File apk = new File(dir, (name == null || !name.endsWith(".apk")) ? "download.apk" : name);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mApkUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// getResponseCode() sends the request. Anything but 200 gives up without reading a
			// body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				MLog.e(TAG, "HTTP " + conn.getResponseCode() + " from " + mApkUrl);
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			return apk;
		} catch (IOException e) {
			MLog.e(TAG, "download failed: " + mApkUrl, e);
			// Drops the partial file so it is never handed to the installer.
			apk.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(File apk) {
		// Runs on the UI thread, as does the error message it sends.
		if (apk == null) {
			mHandler.obtainMessage(0, RalnevanResource.getInstance().getString("mbga_APKDownloadTask_error")).sendToTarget();
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mActivity.startActivity(install);
		} catch (ActivityNotFoundException e) {
			MLog.e(TAG, "no installer for " + apk, e);
			mHandler.obtainMessage(0, RalnevanResource.getInstance().getString("mbga_APKDownloadTask_error")).sendToTarget();
		}
	}
}
