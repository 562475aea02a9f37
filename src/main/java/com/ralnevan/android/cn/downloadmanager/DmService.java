/*
 * Runs a background Android service that queues, starts, pauses, resumes, deletes, installs and
 * launches app downloads, keeping at most MAX_DOWNLOADING_NUM of them active at once. Commands
 * arrive either as startService intents through onStart or as broadcasts on SERVICE_NAME that
 * require COMMAND_PERMISSION, and both paths go to handleCommand, which looks up or builds a
 * DownloadInfo and dispatches on the action extra. Saved task state is kept by DmDataOperator,
 * while mDownloadThreadsMap records only the tasks this service has started. A Handler created in
 * onCreate turns network, failure and refresh messages into toasts or refreshes, and static
 * helpers pick the context of whichever package hosts the newest running service or a running
 * activity.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;
import com.ralnevan.android.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DmService extends Service {

	public static final String TAG = "DmService";
	public static final String SERVICE_NAME = "com.ralnevan.android.cn.downloadmanager.DmService";
	/** The signature permission that a sender of service commands must hold (see the manifest). */
	public static final String COMMAND_PERMISSION = "com.ralnevan.android.cn.downloadmanager.permission.COMMAND";
	public static final String DM_UPDATELIST_RECEIVER = "mbga_DmActivity_updateReceiverFilter";

	public static final String NOTIFICATION_TYPE = "notification_type";

	public static final String KEY_ACTION = "action";
	public static final String KEY_MOBILE_DOWNLOAD = "mobile_download";

	/**
	 * Caps the size of mDownloadThreadsMap as checked by startDownload, resumeDownload and
	 * refreshDownloadList; with a value of 1, resuming one task first pauses the task that is
	 * running.
	 */
	public static final int MAX_DOWNLOADING_NUM = 1;

	// download status
	public static final int UNKNOWN = 0;
	/**
	 * getAction and getDownloadStatusString compare these codes as numeric ranges: 2 to 7 count as
	 * a task still in progress, and 8 is a finished file.
	 */
	public static final int WAITING = 2;
	public static final int INIT_FAILED = 4;
	public static final int DOWNLOADING = 5;
	public static final int PAUSE = 6;
	public static final int FAILED = 7;
	public static final int FINISH = 8;
	public static final int STOP = 9;
	public static final int DELETED = 10;
	public static final int INSTALLED = 11;

	// service command actions
	public static final int NEW_ACTION = 0;
	/**
	 * Read from the KEY_ACTION extra in handleCommand; a missing extra defaults to -1, which
	 * matches no case, so nothing is dispatched.
	 */
	public static final int PAUSE_ACTION = 2;
	public static final int RESUME_ACTION = 3;
	public static final int FRESH_ACTION = 5;
	public static final int DELETE_ACTION = 6;
	public static final int INSTALL_ACTION = 7;
	public static final int RUN_ACTION = 8;
	public static final int SAVE_ACTION = 9;

	/**
	 * Message codes handled by mHandler; MSG_REFRESH_DOWNLOAD must carry a Bundle as its obj.
	 */
	public static final int MSG_NETWORK_INFO = 1001;
	public static final int MSG_REFRESH_DOWNLOAD = 1002;
	public static final int MSG_CONNECT_FAILED = 1003;


	public static final int TYPE_FRONTUI = 1;
	public static final int TYPE_BACKGROUND = 2;

	/**
	 * init sets this true only if wifi is connected when the service is created;
	 * isNetworkConnected treats it together with bDownloadUnder3G as permission to download.
	 */
	public static boolean bWifiConnected = false;
	public static boolean bAutoDownloadUnderWifi = true;
	public static boolean bDownloadUnder3G = false;

	/**
	 * Static guard so init runs once while a service instance is alive; onDestroy clears it so the
	 * next onCreate initialises again.
	 */
	private static boolean mDmServiceStarted = false;
	protected static String mUserAgentString = "";

	private PreferencesUtils mPref;
	private static Context mContext;
	/**
	 * Keyed by download url; holds only the entries whose start() returned true, and its size is
	 * what the download slot limit is compared against.
	 */
	private static Map<String, DownloadInfo> mDownloadThreadsMap;

	// Notification updater
	private static DmNotification mDownloadingNf;
	/**
	 * Created lazily by getDownloadNf, one instance per notification type.
	 */
	private static DmNotification mFinishedNf;

	private BroadcastReceiver mWifiReceiver;
	private BroadcastReceiver mDownloadNfReceiver;
	private BroadcastReceiver mCommandReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		MLog.e(TAG, "create service");

		if (!mDmServiceStarted) {
			mDmServiceStarted = true;
			init();
		}
	}

	/**
	 * mContext must be set before the preferences and network checks use it, and the handler is
	 * created before any receiver is registered because commands may call showToastOnUI, which
	 * posts to mHandler.
	 */
	private void init() {
		mContext = this;
		mPref = new PreferencesUtils(mContext);
		if (isWifiConnected()) {
			bWifiConnected = true;
		}
		initNetworkSettings();
		// A WebView is created only to read the default user agent string; WebView has to be built
		// on the main thread, which is where onCreate runs.
		mUserAgentString = new WebView(mContext).getSettings()
				.getUserAgentString();
		initHandler();
		DownloadInfo.initialize(mContext);
		downloadOperator = DmDataOperator.getInstance(mContext);
		downloadOperator.resetDownloading();
		
		DmNotification.init(mContext);
		mDownloadThreadsMap = new HashMap<String, DownloadInfo>();

		registerWifiReceiver();
		registerDownloadChangedReceiver();
		registerServiceCommandReceiver();
	}

	protected static Handler mHandler;

	private void initHandler() {
		// The no-argument Handler binds to the looper of the thread that runs init, so
		// handleMessage and posted toasts run on the main thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case MSG_NETWORK_INFO:
					String networkTypeName = (String) msg.obj;
					showToastOnUI(mContext, RalnevanResource.getInstance()
							.getString("mbga_DmService_network_state")
							+ networkTypeName);
					break;
				case MSG_CONNECT_FAILED:
					showToastOnUI(mContext, RalnevanResource.getInstance()
							.getString("mbga_DownloadInfo_connect_failed"));
					break;
				// A message without a Bundle is ignored; otherwise the url and status keys are
				// passed to refreshDownload as if they came from a FRESH_ACTION command.
				case MSG_REFRESH_DOWNLOAD:
					Bundle bundle = (Bundle) msg.obj;
					if (bundle != null) {
						String url = bundle.getString("url");
						int status = bundle.getInt("status");
						refreshDownload(url, status);
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void registerServiceCommandReceiver() {

		IntentFilter filter = new IntentFilter(SERVICE_NAME);
		mCommandReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				MLog.e(TAG, "Receive service broad:  " + intent.getAction());
				handleCommand(intent);
			}
		};
		// Broadcasts on SERVICE_NAME are delivered only from senders holding COMMAND_PERMISSION,
		// and the null scheduler means onReceive runs on the main thread.
		registerReceiver(mCommandReceiver, filter, COMMAND_PERMISSION, null);
	}

	private void initNetworkSettings() {
		// Wifi auto-download is forced on at each start, whatever was stored before; the 3G flag
		// is left false here and re-read from preferences in every handleCommand.
		mPref.setCommonBoolean("auto_download_under_wifi", true);
		bAutoDownloadUnderWifi = true;

		if (!mPref.getCommonBoolean("download_under_3g")) {
			bDownloadUnder3G = false;
		}
	}

	private void registerWifiReceiver() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		mWifiReceiver = new ConnectionChangeReceiver();
		registerReceiver(mWifiReceiver, filter);
	}

	private void registerDownloadChangedReceiver() {
		IntentFilter filter = new IntentFilter(
				"com.ralnevan.android.cn.downloadmanager.nf_changed");
		// Builds a throwaway DownloadInfo from the broadcast extras, each defaulting to 0, only to
		// drive the notifications; it is not saved through DmDataOperator.
		mDownloadNfReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int appId = intent.getIntExtra("app_id", 0);
				String appName = intent.getStringExtra("app_name");
				int completeSize = intent.getIntExtra("complete_size", 0);
				int length = intent.getIntExtra("length", 0);
				int percentage = intent.getIntExtra("percentage", 0);
				int status = intent.getIntExtra("status", 0);
				DownloadInfo di = new DownloadInfo();
				di.setAppId(appId);
				di.setAppName(appName);
				di.setCompleteSize(completeSize);
				di.setLength(length);
				di.setPercentage(percentage);
				di.setStatus(status);
				updateDownloadNotification(di);
			}
		};
		registerReceiver(mDownloadNfReceiver, filter);
	}

	/**
	 * Returns a context for the package that should host the service: the package of the running
	 * service if there is one, otherwise the package mapped to the newest version in Utils'
	 * version map. For example, a caller in package A with the newest service in package B gets
	 * B's package context; if the map is null, the name matches A, or the lookup fails, the
	 * caller's own context is returned.
	 */
	public static Context getServiceContext(Context cxt) {
		Context context = cxt;
		String pkgName = cxt.getPackageName();
		String newestPkg;
		if (Utils.isServiceRunning(cxt, SERVICE_NAME)) {
			newestPkg = Utils.getServicePackageName(cxt, SERVICE_NAME);
		} else {
			Map<String, String> verMap = Utils.getSortedVersionMap(cxt);
			if (verMap == null) {
				return context;
			} else {

				String newestVer = Utils.getNewestVersion(verMap);
				newestPkg = verMap.get(newestVer);
				MLog.i(TAG, "newest version: " + newestVer + ", pkg: "
						+ newestPkg);
			}
		}
		// An empty name or the caller's own package needs no foreign context, so the original is
		// kept.
		if (!newestPkg.equals("") && !newestPkg.equals(pkgName)) {
			try {
				context = cxt.createPackageContext(newestPkg,
						Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				MLog.e(TAG, e.toString());
			}
		}
		return context;
	}

	/**
	 * Works like getServiceContext but only switches when the named activity is running in another
	 * package; otherwise runningPkg stays empty and the caller's context is returned.
	 */
	public static Context getActivityContext(Context cxt,
			String activityClassName) {
		Context context = cxt;
		String pkgName = cxt.getPackageName();
		String runningPkg = "";
		if (Utils.isActivityRunning(context, activityClassName)) {
			runningPkg = Utils.getActivityPackageName(context,
					activityClassName);
			MLog.i(TAG, "activity: " + activityClassName
					+ " is running in " + runningPkg);
		}
		if (!runningPkg.equals("") && !runningPkg.equals(pkgName)) {
			try {
				context = cxt.createPackageContext(runningPkg,
						Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				MLog.e(TAG, e.toString());
			}
		}
		return context;
	}

	/**
	 * start up DmActivity
	 * 
	 * @param context
	 * @param di
	 */
	public static void startDmActivity(Context context, DownloadInfo di) {
		Intent intent = new Intent(context, DmActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because the given context may be a service or other
		// non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("app_id", di.getAppId());
		intent.putExtra("app_name", di.getAppName());
		intent.putExtra("url", di.getUrl());
		intent.putExtra("icon_url", di.getIconUrl());
		intent.putExtra("status", di.getStatus());
		context.startActivity(intent);
	}

	/**
	 * start up service
	 * 
	 * @param context
	 * @param di
	 * @param mobileDownload
	 */
	public static void startDmService(Context context, DownloadInfo di,
			int mobileDownload) {
		Intent intent = new Intent(context, DmService.class);
		// The command is chosen from the current status, so callers pass a DownloadInfo and never
		// an action code.
		int action = getAction(di.getStatus());
		MLog.i(TAG, "start dm service action: " + action);

		intent.putExtra(KEY_ACTION, action);
		intent.putExtra("app_id", di.getAppId());
		intent.putExtra("app_name", di.getAppName());
		intent.putExtra("url", di.getUrl());
		intent.putExtra("icon_url", di.getIconUrl());
		intent.putExtra("status", di.getStatus());
		// Read by handleCommand: a positive value turns mobile downloading on and stores it, a
		// negative value turns it off, and 0 leaves the stored setting alone.
		intent.putExtra(KEY_MOBILE_DOWNLOAD, mobileDownload);

		context.startService(intent);
	}

	/**
	 * Maps a status to a command: 0 gives NEW_ACTION, 2 to 7 give FRESH_ACTION, and 8 gives
	 * INSTALL_ACTION. Any other value, such as 1, 9, 10 or 11, leaves the initial 0, which equals
	 * NEW_ACTION.
	 */
	private static int getAction(int status) {
		int action = 0;
		if (status == 0) {
			action = NEW_ACTION;
		} else if (2 <= status && status < 8) {
			action = FRESH_ACTION;
		}else if (8 == status) {
			MLog.e(TAG," can be installed now!");
			action = INSTALL_ACTION;
		}
		return action;
	}

	/**
	 * Here url is used as a file path. A status from 0 to 7 yields the "in download task" text, 8
	 * yields the "downloaded" text only while that file exists, and anything else returns an empty
	 * string.
	 */
	public static String getDownloadStatusString(int status, String url) {
		String string = "";
		if (status >= 0 && status < 8) {
			string = RalnevanResource.getInstance().getString(
					"mbga_DmService_isInDownloadTask");
		} else if (8 == status) {
			File f = new File(url);
			if (f.exists()) {
				string = RalnevanResource.getInstance().getString(
						"mbga_DmService_hasBeenDownloaded");
			}
		}
		return string;
	}

	/**
	 * startService intents are delivered here and share the broadcast receiver's handleCommand
	 * path.
	 */
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	public void handleCommand(Intent intent) {
		// Re-read on every command so the static flag follows the stored preference before any
		// download starts.
		bDownloadUnder3G = mPref.getCommonBoolean("download_under_3g");
		MLog.i(TAG, "DM SERVICE start ... download in 3G: " + bDownloadUnder3G);
		if (intent != null) {

			int action = intent.getIntExtra(KEY_ACTION, -1);

			DownloadInfo di = null;
			String url = intent.getStringExtra("url");
			int status = 0;
			String filePath = "";
			// A DownloadInfo is built only when a non-empty url is present; without one, di stays
			// null for the switch below.
			if (url != null && !url.equals("")) {
				int mobileDownload = intent
						.getIntExtra(KEY_MOBILE_DOWNLOAD, 0);
				if (mobileDownload > 0) {
					setMobileDownloadStatus(true);
					mPref.setCommonBoolean("download_under_3g", true);
				} else if (mobileDownload < 0) {
					setMobileDownloadStatus(false);
					mPref.setCommonBoolean("download_under_3g", false);
				}
				
				int appId = intent.getIntExtra("app_id", -1);
				String appName = intent.getStringExtra("app_name");
				String iconUrl = intent.getStringExtra("icon_url");
				status = intent.getIntExtra("status", 0);
				// Despite the local name, this extra holds the package name that RUN_ACTION passes
				// to getLaunchIntentForPackage.
				filePath = intent.getStringExtra("package_name");

				// A stored record wins over the intent extras; a new record is forced to WAITING
				// whatever status the intent carried, so initNewTask will try to start it.
				di = downloadOperator.getDownloadInfo(url);
				if (di == null) {
					di = new DownloadInfo(appId, appName, iconUrl, url,
							status);
					di.setStatus(WAITING);
					di.setDescription(RalnevanResource.getInstance().getString(
							"mbga_DownloadInfo_waiting"));
				}
			}

			switch (action) {
			case NEW_ACTION:
				MLog.i(TAG, "start new task " + url);
				if (di != null) {
					insertNewTask(di);
					initNewTask(di);
				}
				break;

			case INSTALL_ACTION:
				if (!installApplication(url)) {
					showToastOnUI(
							mContext,
							RalnevanResource.getInstance().getString(
									"mbga_DmService_parseFileError"));
				}
				break;

			case PAUSE_ACTION:
				pauseDownload(url);
				break;

			case RESUME_ACTION:
				resumeDownload(url);
				break;
			case FRESH_ACTION:
				refreshDownload(url, status);
				break;

			// The slot is freed first, then the record is marked DELETED and uploaded, the
			// notifications are updated with that status, and only then is the stored data removed
			// and the list saved.
			case DELETE_ACTION:
				releaseDownloadThread(url);
				di.setStatus(DELETED);
				di.uploadDownloadInfo();
				updateDownloadNotification(di);
				deleteDownloadData(url);
				saveDownloadInfo();
				break;
			case RUN_ACTION:
				runApplication(filePath);
				break;
			case SAVE_ACTION:
				saveDownloadInfo();
				break;
			}
		}
	}

	private void insertNewTask(DownloadInfo di) {
		
		// Statistics are sent and the list saved only when DmDataOperator accepts the insert.
		if (downloadOperator.insertNewTask(di)) {
			di.sendStatisticsInfo("/_downloadmanager_start?", di);
			saveDownloadInfo();
		}
	}

	/**
	 * Takes a WAITING item from DmDataOperator and starts it if a slot is free.
	 */
	public void initTaskInQueue() {
		DownloadInfo di = downloadOperator.getDownloadItem(WAITING);
		if (di != null) {
			initNewTask(di);
		}
	}

	private void initNewTask(DownloadInfo di) {
		if (WAITING == di.getStatus())
			startDownload(di);
	}

	private void saveDownloadInfo() {
		downloadOperator.saveToFile();
	}

	/**
	 * Starts the task only while a slot is free. For example, with one entry in the map and a
	 * limit of 1, nothing happens and the task stays WAITING. The map entry and the downloading
	 * notification are added only when start() succeeds.
	 */
	private void startDownload(DownloadInfo di) {
		MLog.i(TAG, "start download   map size: "
				+ mDownloadThreadsMap.size());
		if (mDownloadThreadsMap.size() < MAX_DOWNLOADING_NUM) {
			if (di.start()) {
				if (!mDownloadThreadsMap.containsKey(di.getUrl())) {
					mDownloadThreadsMap.put(di.getUrl(), di);
				}
			
				// downloading notification type
				int type = 10009001;
				int waitingNum = DmDataOperator.getInstance(mContext)
						.getWaitingQueueNum();
				getDownloadNf(type).update(type, di, waitingNum);
			}
		}
	}

	/**
	 * A task in INIT_FAILED is reset to WAITING and sent through initNewTask, which still respects
	 * the slot limit. Any other task takes a slot by force: the operator's DOWNLOADING item is
	 * paused, or, if it reports none, the map is cleared as stale before this task is started.
	 */
	private void resumeDownload(String url) {
		MLog.i(TAG, "resume  url: " + url);

		DownloadInfo di = downloadOperator.getDownloadInfo(url);
		if (di == null) {
			MLog.i(TAG, "download app " + url + " not exists.");
		} else {
			MLog.i(TAG, "--- start download " + url
					+ ", origin status: " + di.getStatus());

			if (di.getStatus() == INIT_FAILED) {
				di.setStatus(WAITING);
				initNewTask(di);
			} else {
				if (mDownloadThreadsMap.size() >= MAX_DOWNLOADING_NUM) {
					DownloadInfo dingDi = downloadOperator
							.getDownloadItem(DOWNLOADING);
					if (dingDi != null) {
						pauseDownload(dingDi.getUrl());
					} else {
						MLog.i(TAG, "thread map: "
								+ mDownloadThreadsMap.toString());
						mDownloadThreadsMap.clear();
					}
				}
				di.setStatus(WAITING);
				startDownload(di);

			}
		}
	}

	/**
	 * A task this service started is paused and its slot released; a task not in the map is paused
	 * through its stored record, and an unknown url is ignored.
	 */
	private void pauseDownload(String url) {
		MLog.i(TAG, "pause  url : " + url);

		if (mDownloadThreadsMap.containsKey(url)) {
			DownloadInfo di = mDownloadThreadsMap.get(url);
			di.pause();
			releaseDownloadThread(url);
		} else {
			MLog.i(TAG, "---mDownloadThreadsMap does not contain "
					+ url);
			DownloadInfo di = downloadOperator.getDownloadInfo(url);
			if (di != null) {
				di.pause();
			}
		}
	}

	/**
	 * An empty url means the operator's current DOWNLOADING item, if any. FINISH, WAITING and
	 * PAUSE free that url's slot, and when wifi auto-download is on, waiting tasks are started to
	 * fill free slots.
	 */
	public void refreshDownload(String url, int status) {
		MLog.i(TAG, "refresh  status: " + status);
		
		if(url == null || url.equals("")){
    	DownloadInfo di = downloadOperator.getDownloadItem(DOWNLOADING);
    	if(di != null){
    		url = di.getUrl();
    		status = DOWNLOADING;
    	}
    }
		
		if (FINISH == status 
				|| WAITING == status 
				|| PAUSE == status) {
			releaseDownloadThread(url);
		}
		downloadOperator.refreshDataMap();
		if (bAutoDownloadUnderWifi) {
			initTaskInQueue();
			refreshDownloadList();
		}
	}

	public void refreshDownloadList() {
		// Keeps starting WAITING items until the map reaches the slot limit or DmDataOperator has
		// no waiting item left.
		while (mDownloadThreadsMap.size() < MAX_DOWNLOADING_NUM) {
			DownloadInfo di = downloadOperator
					.getDownloadItem(WAITING);
			if (di == null) {
				break;
			} else {
				if (di.start()) {
					if (!mDownloadThreadsMap.containsKey(di.getUrl())) {
						mDownloadThreadsMap.put(di.getUrl(), di);
					}
				}
			}
		}
	}

	/**
	 * Removes only a non-empty url that is present in the map; in any other case the map is left
	 * unchanged and a message is logged only when the map holds entries while the operator reports
	 * no downloading item.
	 */
	public void releaseDownloadThread(String url) {
		if (url != null && (!url.equals("")) && mDownloadThreadsMap.containsKey(url)) {
			mDownloadThreadsMap.remove(url);
			MLog.i(TAG, "released thread app : " + url);
		} else {
			DownloadInfo di = downloadOperator.getDownloadItem(DOWNLOADING);
			if(di == null && mDownloadThreadsMap.size() > 0){
				MLog.e(TAG, "clear thread map!");
			}
		}
	}

	public void deleteDownloadData(String url) {
		downloadOperator.deleteData(url);

	}

	/**
	 * The argument is a package name; when it has no launch intent, nothing is started, and any
	 * exception is logged and swallowed.
	 */
	public void runApplication(String filePath) {
		Intent it = null;
		try {
			it = this.getPackageManager().getLaunchIntentForPackage(filePath);
			if (it != null)
				startActivity(it);
		} catch (Exception e) {
			MLog.e(TAG, e.toString());
		}
	}

	/**
	 * Checks the downloaded file with getPackageArchiveInfo before handing it to the system
	 * installer. A true result means only that the installer activity was started, not that the
	 * package was installed.
	 */
	public boolean installApplication(String url) {
		if (url == null || url.equals(""))
			return false;
		boolean isInstalled = false;
		Intent it;
		try {
			String filepath = downloadOperator.getFilePath(url);
			PackageInfo pi = this.getPackageManager()
					.getPackageArchiveInfo(filepath, 0);
			if (pi != null) {
				it = new Intent();
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setAction("android.intent.action.VIEW");
				it.setDataAndType(Uri.fromFile(new File(filepath)),
						"application/vnd.android.package-archive");
				startActivity(it);
				isInstalled = true;
			} else {
				MLog.w(TAG, "the file is not OK!");
			}
		} catch (Exception e) {
			MLog.e(TAG, e.toString());
		}
		return isInstalled;
	}

	/**
	 * Reports only the wifi network state at the moment of the call.
	 */
	public boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifiState = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (NetworkInfo.State.CONNECTED == wifiState) {
			MLog.i(TAG, "wifi connected.");
			return true;
		}
		return false;
	}

	/**
	 * A device without a mobile network returns null from getNetworkInfo, which counts as not
	 * connected.
	 */
	public static boolean isMobileConnected(Context cxt) {
		ConnectivityManager cm = (ConnectivityManager) cxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobileInfo = cm.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null
				&& NetworkInfo.State.CONNECTED == mobileInfo.getState()) {
			MLog.i(TAG, "mobile connected.");
			return true;
		}
		return false;
	}

	/**
	 * Uses the cached flags rather than querying the system, and shows a "network not available"
	 * toast whenever it returns false.
	 */
	public static boolean isNetworkConnected() {
		if (bWifiConnected || bDownloadUnder3G) {
			return true;
		} else {
			showToastOnUI(
					mContext,
					RalnevanResource.getInstance().getString(
							"mbga_DmService_network_not_available"));
		}
		return false;
	}

	public static void setMobileDownloadStatus(boolean bMobileDownload) {
		bDownloadUnder3G = bMobileDownload;
	}

	/**
	 * FINISH and DELETED refresh or remove the finished notification using the finished count,
	 * then repoint the downloading notification at the waiting queue. This changes the given di to
	 * a blank name, 0 percent and PAUSE. Statuses 1 to 7 only update the downloading notification,
	 * and others such as 0, 9 and 11 change nothing.
	 */
	private void updateDownloadNotification(DownloadInfo di) {
		int status = di.getStatus();
		int type;
		int num;
		if (FINISH == status || DELETED == status) {
			// finished notification type
			type = 10009002;
			num = downloadOperator.getFinishedQueueNum();
			if (num > 0) {
				getDownloadNf(type).update(type, di, num);
			} else {
				getDownloadNf(type).delete(type);
			}

			// downloading notification type
			type = 10009001;
			num = downloadOperator.getWaitingQueueNum();
			if (num > 0) {
				di.setAppName("");
				di.setPercentage(0);
				di.setStatus(PAUSE);
				getDownloadNf(type).update(type, di, num);
			} else {
				getDownloadNf(type).delete(type);
			}
		} else if (status > 0 && status < 8) {
			type = 10009001;
			num = downloadOperator.getWaitingQueueNum();
			getDownloadNf(type).update(type, di, num);
		}

	}

	private DmDataOperator downloadOperator;

	/**
	 * Returns the shared notification for the two known type codes, creating it on first use, and
	 * null for any other code.
	 */
	private DmNotification getDownloadNf(int type) {
		DmNotification nf = null;
		if (10009001 == type) {
			if (mDownloadingNf == null)
				mDownloadingNf = new DmNotification(type);
			nf = mDownloadingNf;
		} else if (10009002 == type) {
			if (mFinishedNf == null)
				mFinishedNf = new DmNotification(type);
			nf = mFinishedNf;
		}
		return nf;
	}

	/**
	 * Posting through mHandler shows the toast on the handler's thread from any caller; mHandler
	 * is set in init, so this needs the service to have been created first.
	 */
	public static void showToastOnUI(final Context context, final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The task list is saved and all three receivers are unregistered, and the started flag is
	 * cleared so a later onCreate initialises again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		MLog.i(TAG, "service destoryed");
		mDmServiceStarted = false;
		downloadOperator.saveToFile();
		unregisterReceiver(mWifiReceiver);
		unregisterReceiver(mDownloadNfReceiver);
		unregisterReceiver(mCommandReceiver);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		MLog.e(TAG, "OnUnbind");
		return super.onUnbind(intent);
	}
}
