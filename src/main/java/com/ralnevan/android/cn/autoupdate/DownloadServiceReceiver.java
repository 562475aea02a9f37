package com.ralnevan.android.cn.autoupdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ralnevan.android.utils.MLog;

/**
 * Hands DownloadService's progress broadcasts to an IDownload. setIDownload registers the receiver
 * on the given activity; its owner unregisters it from there.
 */
public class DownloadServiceReceiver extends BroadcastReceiver {
	private static final String TAG = "DownloadServiceReceiver";

	public static final String ACTION = "com.ralnevan.android.cn.autoupdate.DownloadService.progress";
	public static final String KEY_EVENT = "event";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MSG = "msg";
	public static final String KEY_SIZE = "size";
	public static final String KEY_TOTAL_SIZE = "totalsize";
	public static final String KEY_FILE_PATH = "filepath";

	public static final int EVENT_CONNECTING = 1;
	public static final int EVENT_STARTED = 2;
	public static final int EVENT_PROGRESS = 3;
	public static final int EVENT_COMPLETE = 4;
	public static final int EVENT_ERROR = 5;
	public static final int EVENT_CANCELED = 6;

	private IDownload mIDownload;

	public interface IDownload {
		void onConnectingStarted(String title, String msg);

		void onDownloadStarted(String title, String msg, int size, int totalsize);

		void onUpdateProgressBar(int size, int totalsize);

		void onDownloadComplete(String filepath);

		void onEncounteredError(String msg);

		void onDownloadCanceled();
	}

	/**
	 * The listener is set before registering, so the first broadcast delivered already finds it.
	 * Each call registers this receiver on the given activity again.
	 */
	public void setIDownload(Activity activity, IDownload iDownload) {
		mIDownload = iDownload;
		// Context.RECEIVER_NOT_EXPORTED exists only from API 33. With it, broadcasts sent by other
		// apps are not delivered to this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(this, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(this, new IntentFilter(ACTION));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without an event reads as 0, which matches no EVENT_ constant, so the switch
		// ignores it.
		int event = intent.getIntExtra(KEY_EVENT, 0);
		MLog.d(TAG, "event " + event);
		// Without a listener, events are only logged.
		if (mIDownload == null) {
			return;
		}
		String title = intent.getStringExtra(KEY_TITLE);
		String msg = intent.getStringExtra(KEY_MSG);
		// Missing sizes read as 0. Only STARTED and PROGRESS pass them on.
		int size = intent.getIntExtra(KEY_SIZE, 0);
		int totalSize = intent.getIntExtra(KEY_TOTAL_SIZE, 0);
		switch (event) {
		case EVENT_CONNECTING:
			mIDownload.onConnectingStarted(title, msg);
			break;
		case EVENT_STARTED:
			mIDownload.onDownloadStarted(title, msg, size, totalSize);
			break;
		case EVENT_PROGRESS:
			mIDownload.onUpdateProgressBar(size, totalSize);
			break;
		case EVENT_COMPLETE:
			// The file path is read only for COMPLETE. It is null when the broadcast lacks it.
			mIDownload.onDownloadComplete(intent.getStringExtra(KEY_FILE_PATH));
			break;
		case EVENT_ERROR:
			mIDownload.onEncounteredError(msg);
			break;
		case EVENT_CANCELED:
			mIDownload.onDownloadCanceled();
			break;
		}
	}
}
