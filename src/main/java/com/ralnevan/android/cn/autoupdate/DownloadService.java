package com.ralnevan.android.cn.autoupdate;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

/**
 * Downloads the SDK update with a DownloaderThread, one at a time. Started with the url, the path
 * under external storage and the game activity's class name; bound to see whether a download
 * runs. It shows the download in a notification (unless key_hide_notice), reports it to
 * DownloadServiceReceiver, asks InstallSDKReceiver to install the finished file, and keeps the
 * task so that OnlineChangeReceiver can start it again when the network comes back.
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";

	public static final String KEY_HIDE_NOTICE = "key_hide_notice";
	public static final String KEY_DOWNLOAD_URL = "KeyDownloadURL";
	public static final String KEY_DOWNLOAD_PATH = "KeyDownloadPATH";
	public static final String KEY_ACTIVITY_NAME = "ActivityName";
	public static final String INSTALL_SDK_ACTION = "com.sydelix.nativesdk.install.sdk";

	// DownloaderThread messages
	private static final int MSG_STARTED = 1000;
	private static final int MSG_COMPLETE = 1001;
	private static final int MSG_PROGRESS = 1002;
	private static final int MSG_CONNECTING = 1004;
	private static final int MSG_ERROR = 1005;
	private static final int MSG_MD5_ERROR = 1006;

	private final IBinder mBinder = new LocalBinder();
	public DownloaderThread downloaderThread;
	/**
	 * Raised for each new download; the handler compares it with each message's "key_id".
	 */
	private int mThreadId = 0;
	private boolean mHideNotice;
	private boolean mNotifying;
	private String mActivityName;
	private PreferencesUtils mPref;
	private NotificationHelper mNotificationHelper;

	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	/**
	 * Created when the service is constructed on the main thread, so handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// messages of an earlier thread are dropped; the MD5 error carries no id
			if (msg.what != MSG_MD5_ERROR && msg.getData().getInt("key_id") != mThreadId) {
				return;
			}
			switch (msg.what) {
			case MSG_CONNECTING:
				// False when notices are hidden or the activity class is missing. Later progress
				// and completion updates then leave the notification alone.
				mNotifying = !mHideNotice && showNotification();
				sendProgress(DownloadServiceReceiver.EVENT_CONNECTING, getString("mbga_DownloadService_pdTitle"),
						(String) msg.obj, 0, 0, null);
				break;
			case MSG_STARTED:
				sendProgress(DownloadServiceReceiver.EVENT_STARTED, getString("mbga_DownloadService_pdTitle2"),
						getString("mbga_DownloadService_pdMsg") + msg.obj, 0, msg.arg2, null);
				break;
			case MSG_PROGRESS:
				if (mNotifying) {
					mNotificationHelper.progressUpdate(msg.arg1, msg.arg2);
				}
				sendProgress(DownloadServiceReceiver.EVENT_PROGRESS, null, null, msg.arg1, msg.arg2, null);
				break;
			case MSG_COMPLETE:
				String filePath = (String) msg.obj;
				MLog.i(TAG, "downloaded " + filePath);
				// Cleared so that OnlineChangeReceiver does not start the finished task again.
				mPref.setUnfinishedTaskFlag(false);
				if (mNotifying) {
					mNotificationHelper.completed(filePath, getString("mbga_NotificationHelper_done"),
							getString("mbga_NotificationHelper_install"));
				}
				sendProgress(DownloadServiceReceiver.EVENT_COMPLETE, null, null, 0, 0, filePath);
				// With key_hide_notice the file is not installed here; it is only reported through
				// EVENT_COMPLETE.
				if (!mHideNotice) {
					Intent install = new Intent(INSTALL_SDK_ACTION);
					// setPackage keeps the broadcast inside this application.
					install.setPackage(getPackageName());
					install.putExtra(InstallSDKReceiver.KEY_FILE_PATH, filePath);
					sendBroadcast(install);
				}
				stopSelf();
				break;
			case MSG_ERROR:
				MLog.e(TAG, (String) msg.obj);
				// An error while the network is up is not resumed later.
				if (!NetworkUtils.isOnline(DownloadService.this)) {
					// resumed by OnlineChangeReceiver
					mPref.setUnfinishedTaskFlag(true);
				}
				// Called even when no notification was shown.
				mNotificationHelper.dismiss();
				sendProgress(DownloadServiceReceiver.EVENT_ERROR, null, getString("mbga_DownloadService_error"), 0, 0,
						null);
				stopSelf();
				break;
			case MSG_MD5_ERROR:
				MLog.e(TAG, "md5 mismatch, file deleted");
				mNotificationHelper.dismiss();
				sendProgress(DownloadServiceReceiver.EVENT_ERROR, null, getString("mbga_DownloadService_md5error"), 0, 0,
						null);
				// Unlike MSG_ERROR, this does not stop the service.
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		RalnevanResource.getInstance().initialize(getApplicationContext());
		mPref = new PreferencesUtils(this);
		mNotificationHelper = NotificationHelper.getIntance(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A restarted service can receive a null intent; it is then ignored.
		if (intent == null) {
			return;
		}
		// A second start while a download runs is ignored, even if it asks for a different url.
		if (downloaderThread != null && downloaderThread.isAlive()) {
			MLog.i(TAG, "already downloading " + downloaderThread.getDownloadUrl());
			return;
		}
		String url = intent.getStringExtra(KEY_DOWNLOAD_URL);
		String path = intent.getStringExtra(KEY_DOWNLOAD_PATH);
		mActivityName = intent.getStringExtra(KEY_ACTIVITY_NAME);
		mHideNotice = intent.getBooleanExtra(KEY_HIDE_NOTICE, false);
		MLog.i(TAG, "download " + url + " to " + path);

		// Saved so that OnlineChangeReceiver can start the same task again.
		mPref.setUTaskUrl(url);
		mPref.setUTaskSPath(path);
		mPref.setActivityName(mActivityName);
		// SDKHelper stored the md5 under the url
		downloaderThread = new DownloaderThread(++mThreadId, mHandler, url, path, mPref.getCommonString(url));
		downloaderThread.start();
	}

	/**
	 * The notification opens the game activity; without that class there is no notification.
	 */
	private boolean showNotification() {
		Class<?> cls;
		try {
			// A null mActivityName also throws here and ends up in the catch.
			cls = Class.forName(mActivityName);
		} catch (Exception e) {
			MLog.e(TAG, "no activity " + mActivityName + ", no notification");
			return false;
		}
		String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
		mNotificationHelper.createNotification(cls, getString("mbga_NotificationHelper_downloading"),
				getString("mbga_NotificationHelper_text"), getString("mbga_NotificationHelper_status"), appName);
		return true;
	}

	private void sendProgress(int event, String title, String msg, int size, int totalSize, String filePath) {
		Intent intent = new Intent(DownloadServiceReceiver.ACTION);
		intent.setPackage(getPackageName());
		intent.putExtra(DownloadServiceReceiver.KEY_EVENT, event);
		intent.putExtra(DownloadServiceReceiver.KEY_TITLE, title);
		intent.putExtra(DownloadServiceReceiver.KEY_MSG, msg);
		intent.putExtra(DownloadServiceReceiver.KEY_SIZE, size);
		intent.putExtra(DownloadServiceReceiver.KEY_TOTAL_SIZE, totalSize);
		intent.putExtra(DownloadServiceReceiver.KEY_FILE_PATH, filePath);
		sendBroadcast(intent);
	}

	private String getString(String name) {
		return RalnevanResource.getInstance().getString(name);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a download that is still running is reported as canceled. The interrupt takes
		// effect only where DownloaderThread checks for it.
		if (downloaderThread != null && downloaderThread.isAlive()) {
			MLog.i(TAG, "download canceled");
			downloaderThread.interrupt();
			mNotificationHelper.dismiss();
			sendProgress(DownloadServiceReceiver.EVENT_CANCELED, null, getString("mbga_DownloadService_cancel"), 0, 0,
					null);
		}
	}
}
