package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One task of the download manager: the fields DmDataOperator stores for it, and the worker that
 * downloads its file. The worker writes FILE_NAME.tmp in the region's app directory, stores its
 * progress through DmDataOperator.updateDownload, and stops as soon as the stored status is no
 * longer DOWNLOADING (a pause or delete from DmService, possibly through another instance). When
 * the file is complete it loses the .tmp suffix and its package name and version are read from it.
 * String fields start as "", never null.
 */
public class DownloadInfo {
	private static final String TAG = "DownloadInfo";
	private static final String TMP_SUFFIX = ".tmp";
	private static final int BUFFER_SIZE = 4096;
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * Set by initialize(), which must run before any instance starts, pauses or stores.
	 */
	private static Context mContext;
	/** The instance whose thread downloads each url; an older thread for the url stops. */
	private static final Map<String, DownloadInfo> mWorkers = new HashMap<String, DownloadInfo>();

	private int appId;
	private String appName = "";
	private String iconUrl = "";
	private String url = "";
	private String location = "";
	private int status;
	private String fileName = "";
	private String filePath = "";
	private int percentage;
	private String percentageText = "";
	private int completeSize;
	private int length;
	private String description = "";
	private String packageName = "";
	private int versionCode;
	private String versionName = "";

	private Thread mThread;

	/**
	 * Keeps the application context for file paths, the store and broadcasts.
	 */
	public static void initialize(Context context) {
		mContext = context.getApplicationContext();
	}

	public DownloadInfo() {
	}

	public DownloadInfo(int appId, String appName, String iconUrl, String url, int status) {
		this.appId = appId;
		this.appName = appName;
		this.iconUrl = iconUrl;
		this.url = url;
		this.status = status;
	}

	/**
	 * Starts the download thread, unless one already runs for this instance or the network may not
	 * be used (DmService.isNetworkConnected shows why). The task must be in the store already.
	 */
	public boolean start() {
		// This guards one instance only. A second instance for the same url may start and take
		// over mWorkers, and the older thread then stops at its next check.
		if (mThread != null && mThread.isAlive()) {
			MLog.i(TAG, "already downloading " + url);
			return false;
		}
		if (!DmService.isNetworkConnected()) {
			return false;
		}
		sendNetworkInfo();
		DmDataOperator operator = DmDataOperator.getInstance(mContext);
		// Registering as the worker and storing DOWNLOADING under one lock orders this start
		// against a pause and against an older worker's check.
		synchronized (operator) {
			mWorkers.put(url, this);
			setStatus(DmService.DOWNLOADING);
			setDescription(getString("mbga_DownloadInfo_downloading"));
			operator.updateDownload(this);
		}
		// The thread starts only after the store shows DOWNLOADING and this instance is the
		// worker; otherwise its first check would stop it.
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}, TAG);
		mThread.start();
		return true;
	}

	/**
	 * Stores the task as paused; its download thread, if any, sees it and stops.
	 */
	public void pause() {
		MLog.i(TAG, "pause " + url);
		// Leaves mWorkers alone. The download thread removes its own entry when it stops.
		setStatus(DmService.PAUSE);
		setDescription(getString("mbga_DownloadInfo_pause"));
		uploadDownloadInfo();
	}

	public void uploadDownloadInfo() {
		DmDataOperator.getInstance(mContext).updateDownload(this);
	}

	/**
	 * Reports the task to the region's analytics server in the background. path is the action,
	 * e.g. "/_downloadmanager_start?", and the task's parameters follow it.
	 */
	public void sendStatisticsInfo(String path, DownloadInfo di) {
		String server = isTW() ? RalnevanSettings.ANALYTICS_SERVER_TW : RalnevanSettings.ANALYTICS_SERVER_CN;
		// Only the package name is encoded; the other values go into the query as they are.
		final String statUrl = server + path + "app_id=" + di.getAppId() + "&package_name=" + Uri.encode(di.getPackageName())
				+ "&game_id=" + GlobalVAR.gameId + "&user_id=" + GlobalVAR.userid + "&aff_code=" + GlobalVAR.affcode;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(statUrl).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setRequestProperty("User-Agent", DmService.mUserAgentString);
					// Only the response code is read; that alone sends the request.
					MLog.i(TAG, "statistics " + statUrl + " : " + conn.getResponseCode());
				} catch (IOException e) {
					MLog.e(TAG, "statistics " + statUrl + " failed: " + e.toString());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private void download() {
		DmDataOperator operator = DmDataOperator.getInstance(mContext);
		File dir = new File(FileUtils.getInstance(mContext).getPath(isTW() ? RalnevanSettings.APK_DIR_TW
				: RalnevanSettings.APK_DIR_CN));
		dir.mkdirs();
		String name = Uri.parse(url).getLastPathSegment();
		// A url without a last segment names the file after the app, e.g. appId 12 gives "12.apk".
		if (name == null || name.equals("")) {
			name = appId + ".apk";
		}
		File file = new File(dir, name);
		// Data lands in the .tmp file until complete, so the final name never holds a partial
		// download.
		File tmp = new File(dir, name + TMP_SUFFIX);
		setLocation(dir.getPath());
		setFileName(name);
		setFilePath(tmp.getPath());

		HttpURLConnection conn = null;
		InputStream in = null;
		RandomAccessFile out = null;
		int code;
		try {
			// Resumes from what the .tmp file already holds, e.g. 1048576 bytes on disk asks for
			// "bytes=1048576-".
			long done = tmp.length();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("User-Agent", DmService.mUserAgentString);
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			code = conn.getResponseCode();
		} catch (IOException e) {
			MLog.e(TAG, "connect " + url + " failed: " + e.toString());
			if (conn != null) {
				conn.disconnect();
			}
			sendServiceMessage(DmService.MSG_CONNECT_FAILED, null);
			// Connect failures end as INIT_FAILED; HTTP and read failures below end as FAILED.
			end(operator, DmService.INIT_FAILED, getString("mbga_DownloadInfo_connect_failed"));
			return;
		}

		boolean stopped = false;
		try {
			// Only 200 and 206 are accepted; other codes go to the catch below.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			// a server that ignores the range sends the whole file again
			long done = code == HttpURLConnection.HTTP_PARTIAL ? tmp.length() : 0;
			out = new RandomAccessFile(tmp, "rw");
			// setLength keeps the kept bytes and drops the rest. On a 200 that is all of the old
			// data, since the whole file is sent again.
			out.setLength(done);
			out.seek(done);
			setCompleteSize((int) done);
			// Total equals kept bytes plus this reply's length, e.g. 1000000 kept plus 3000000
			// sent gives 4000000.
			setLength((int) (done + conn.getContentLength()));
			in = conn.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while (!stopped && (read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				setCompleteSize(completeSize + read);
				// Without a positive total, the percentage keeps its previous value.
				if (length > 0) {
					// 100L makes the product a long; as an int it would overflow above about 21
					// MB. 1500000 of 4000000 gives 37.
					setPercentage((int) (completeSize * 100L / length));
					setPercentageText(percentage + DmDataOperator.PERCENTAGE_SIGN);
				}
				// The store is checked and written after every buffer of up to 4096 bytes.
				stopped = !storeIfDownloading(operator);
			}
		} catch (IOException e) {
			MLog.e(TAG, "download " + url + " failed: " + e.toString());
			end(operator, DmService.FAILED, getString("mbga_DownloadInfo_failed"));
			return;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				MLog.e(TAG, "close failed: " + e.toString());
			}
			// conn is never null here: every failure to open it returned above.
			conn.disconnect();
		}

		if (stopped) {
			int stored = operator.getDownloadItemStatus(url);
			MLog.i(TAG, "download " + url + " stopped, status " + stored);
			synchronized (operator) {
				// Removes only its own entry, so a newer worker for the url keeps its
				// registration.
				if (mWorkers.get(url) == this) {
					mWorkers.remove(url);
				}
			}
			// A paused task keeps its .tmp file, so the next start resumes from it.
			if (stored == DmService.DELETED || stored == DmService.UNKNOWN) {
				tmp.delete();
			}
			return;
		}
		// Any earlier file of that name is removed before the .tmp file takes its name.
		file.delete();
		tmp.renameTo(file);
		setFilePath(file.getPath());
		// When the file cannot be parsed, the package fields keep their previous values.
		PackageInfo pi = AppManager.getInstance(mContext).getApkPackageInfo(file.getPath());
		if (pi != null) {
			setPackageName(pi.packageName);
			setVersionCode(pi.versionCode);
			setVersionName(pi.versionName == null ? "" : pi.versionName);
		}
		MLog.i(TAG, "downloaded " + url + " to " + filePath + ", package " + packageName);
		end(operator, DmService.FINISH, getString("mbga_DownloadInfo_complete"));
	}

	/**
	 * Stores the progress if the stored task is still downloading by this instance; false once it
	 * was paused, deleted or restarted. Check and store hold the store's lock, so a pause cannot be
	 * overwritten.
	 */
	private boolean storeIfDownloading(DmDataOperator operator) {
		// Uses the same lock as start() and end(), so check and store cannot interleave with them.
		synchronized (operator) {
			if (mWorkers.get(url) != this || operator.getDownloadItemStatus(url) != DmService.DOWNLOADING) {
				return false;
			}
			operator.updateDownload(this);
			return true;
		}
	}

	/**
	 * Stores the final status (unless the task was paused or deleted meanwhile) and tells DmService,
	 * which then frees the slot for the next waiting task.
	 */
	private void end(DmDataOperator operator, int endStatus, String text) {
		synchronized (operator) {
			// A task paused, deleted or taken over meanwhile keeps its stored state, and DmService
			// is not told.
			if (mWorkers.get(url) != this || operator.getDownloadItemStatus(url) != DmService.DOWNLOADING) {
				return;
			}
			mWorkers.remove(url);
			setStatus(endStatus);
			setDescription(text);
			operator.updateDownload(this);
			// updateDownload keeps package and version in memory only
			operator.saveToFile();
		}
		// The message is sent after the lock is released.
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("status", endStatus);
		sendServiceMessage(DmService.MSG_REFRESH_DOWNLOAD, bundle);
	}

	private void sendNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		if (active != null) {
			sendServiceMessage(DmService.MSG_NETWORK_INFO, active.getTypeName());
		}
	}

	private void sendServiceMessage(int what, Object obj) {
		if (DmService.mHandler != null) {
			// Without DmService's handler, the message is dropped.
			Message.obtain(DmService.mHandler, what, obj).sendToTarget();
		}
	}

	private static boolean isTW() {
		// The region is read from the preferences on every call.
		return new PreferencesUtils(mContext).getRegion(mContext) == Ralnevan.Region.TW;
	}

	private static String getString(String name) {
		return RalnevanResource.getInstance().getString(name);
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public void setPercentageText(String percentageText) {
		this.percentageText = percentageText;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
