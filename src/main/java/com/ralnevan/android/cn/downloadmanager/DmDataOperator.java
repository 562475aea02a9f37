/*
 * Keeps download tasks in memory as a map keyed by download URL, where each task is a map of
 * string fields such as status, file path, sizes and percentage, held in a static map behind one
 * lazily created instance. The constructor loads that map from a serialized file in a folder
 * chosen by the stored region, and saveToFile writes the whole map back to the same place. Query
 * methods filter tasks by their integer status code. insertNewTask and updateDownload change tasks
 * and announce changes through broadcast intents. Every method that reads or changes the map locks
 * on the instance.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DmDataOperator {
	private static final String TAG = "DownloadSQLiteOperator";

	public static final String DOWNLOAD_BROADCAST = "com.ralnevan.android.cn.downloadmanager.download_broadcast";

	public static final String DOWNLOAD_NF_CHANGED = "com.ralnevan.android.cn.downloadmanager.nf_changed";

	public static final String DATABASE_FILENAME = "download.db";

	public static final String PERCENTAGE_0 = "0";

	public static final String PERCENTAGE_SIGN = "%";

	public static final String APP_ID = "app_id";

	public static final String APP_NAME = "app_name";

	public static final String ICON_URL = "icon_url";

	public static final String URL = "url";

	public static final String LOCATION = "location";

	public static final String STATUS = "status";

	public static final String FILE_NAME = "file_name";

	public static final String FILE_PATH = "file_path";

	public static final String PERCENTAGE = "percentage";

	public static final String PERCENTAGE_TEXT = "percentage_text";

	public static final String COMPLETE_SIZE = "complete_size";

	public static final String LENGTH = "length";

	public static final String DESCRIPTION = "description";

	public static final String PACKAGE_NAME = "package_name";

	public static final String VERSION_CODE = "version_code";

	private Context mContext;

	public static final byte[] write_lock = new byte[0];

	public static final String VERSION_NAME = "version_name";

	/**
	 * Created once by getInstance and shared by every caller.
	 */
	private static volatile DmDataOperator dso = null;
	/**
	 * Task records keyed by URL, in the order keys were first inserted, which is the order the
	 * list and lookup methods scan them. Numeric fields are kept as decimal strings and parsed on
	 * each read, so a record with a missing or non-numeric STATUS makes those reads throw
	 * NumberFormatException.
	 */
	private static LinkedHashMap<String, HashMap<String, String>> dataMap = new LinkedHashMap<String, HashMap<String, String>>();

	/**
	 * Synchronized on the class so concurrent first calls cannot build two instances; only the
	 * context passed on the first call is kept, and later contexts are ignored.
	 */
	public static synchronized DmDataOperator getInstance(Context context) {
		if (null == dso) {
			dso = new DmDataOperator(context);
		}
		return dso;
	}

	/**
	 * Loads the saved map for the current region. If the file is missing or cannot be read, the
	 * map stays as it was (empty on first load). A region other than CN or TW (or none stored yet)
	 * has no file, so nothing is loaded.
	 */
	private DmDataOperator(Context context) {
		mContext = context;
		PreferencesUtils pUtils = new PreferencesUtils(context);
		// The region decides which folder holds the data file; it is read again on every save, so
		// the save path follows the region stored at that moment.
		Ralnevan.Region region = pUtils.getRegion(context);
		
		File file = null;
		if (region == Ralnevan.Region.CN) {
			file = new File(FileUtils.getInstance(context).getPath(".ralnevan_app_cn/") + DATABASE_FILENAME);
		} else if (region == Ralnevan.Region.TW) {
			file = new File(FileUtils.getInstance(context).getPath(".ralnevan_app_tw/") + DATABASE_FILENAME);
		}
		
		
		if (file != null && file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				// Reading goes through the filtered stream, so a file naming any class other than
				// the allowed map and string types fails here and the catch below leaves dataMap
				// unchanged.
				ObjectInputStream ois = openDataInput(fis);

				dataMap = (LinkedHashMap<String, HashMap<String, String>>) ois.readObject();

				ois.close();
				fis.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		MLog.d(TAG, "read file " + dataMap.toString());
	}

	/**
	 * resolveClass accepts only the class names LinkedHashMap, HashMap and String and throws
	 * InvalidClassException for anything else, and any proxy class is refused outright; the
	 * constructor's catch turns both into a log line.
	 */
	private static ObjectInputStream openDataInput(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!LinkedHashMap.class.getName().equals(name) && !HashMap.class.getName().equals(name)
						&& !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in download data");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in download data");
			}
		};
	}

	/**
	 * Counts tasks with status 1 to 7 except 5; for example, statuses {2, 5, 6, 8} give 2.
	 */
	public int getWaitingQueueNum() {
		synchronized (DmDataOperator.this) {
			int num = 0;

			Set<String> keys = dataMap.keySet();
			for (String key : keys) {
				HashMap<String, String> map = dataMap.get(key);
				int status = Integer.parseInt(map.get(DmDataOperator.STATUS));
				if (status > 0 && status < 8
						&& status != 5) {
					num++;
				}
			}
			return num;
		}

	}

	/**
	 * Counts only tasks in status 8.
	 */
	public int getFinishedQueueNum() {
		synchronized (DmDataOperator.this) {
			int num = 0;

			Set<String> keys = dataMap.keySet();
			for (String key : keys) {
				HashMap<String, String> map = dataMap.get(key);
				int status = Integer.parseInt(map.get(DmDataOperator.STATUS));
				if (status == 8) {
					num++;
				}
			}
			return num;
		}
	}

	/**
	 * @return unfinished task info: one map of stored fields per task
	 */
	public List<Map<String, String>> getDownloadList() {
		synchronized (DmDataOperator.this) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Set<String> keys = dataMap.keySet();
			for (String key : keys) {
				HashMap<String, String> map = dataMap.get(key);

				int status = Integer.parseInt(map.get(DmDataOperator.STATUS));
				// Unlike getWaitingQueueNum, status 5 is included here. The maps added are the
				// stored records themselves, so a caller that edits one edits the task.
				if (status > 0 && status < 8) {

					list.add(map);
				}
			}
			return list;
		}
	}

	/**
	 * @return finished task info: Map <APP_ID,value> <br /> <APP_NAME,value > <br /> <ICON_URL,value > <br /> <URL,value>
	 */
	public List<Map<String, String>> getFinishedList() {
		synchronized (DmDataOperator.this) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Set<String> keys = dataMap.keySet();
			for (String key : keys) {
				HashMap<String, String> map = dataMap.get(key);

				int status = Integer.parseInt(map.get(DmDataOperator.STATUS));
				MLog.d(TAG, "get finished item " + key + ", status: " + status);
				// The path is read before the status test, so every task reaching this loop needs
				// a FILE_PATH value for new File to accept.
				File file = new File(map.get(DmDataOperator.FILE_PATH));
				// Statuses 8 and 11 both count as finished; the reset below changes only memory
				// and reaches disk on the next saveToFile.
				if (status == 8
						|| 11 == status) {
					if (!file.exists()) {
						// If the file doesn't exist, reset the task to
						// content unavailable (= 0)
						map.put(DmDataOperator.STATUS, String.valueOf(0));
						Log.e("test", "--reset status to unknown!");
					} else {
						list.add(map);
					}
				}
			}
			return list;
		}
	}

	/**
	 * Stops at the first task with status 1 to 7.
	 */
	public boolean hasDownloadingItem() {
		synchronized (DmDataOperator.this) {
			Set<String> keys = dataMap.keySet();
			for (String key : keys) {
				int status = Integer.parseInt(dataMap.get(key).get(STATUS));
				MLog.d(TAG, "has downloading item " + key + ", status: " + status);
				if (status > 0 && status < 8) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Scans status 8 tasks. On the first one whose file is gone it removes that task by its stored
	 * URL and returns false at once, so the iteration is never resumed over the changed key set
	 * and later tasks go unchecked. Otherwise it returns true for the first one whose package and
	 * version code AppManager reports as not installed.
	 */
	public boolean hasFinishedNotInstalled() {
		synchronized (DmDataOperator.this) {
			Set<String> keys = dataMap.keySet();
			for (String key : keys) {
				HashMap<String, String> map = dataMap.get(key);
				if (Integer.parseInt(map.get(STATUS)) == 8) {
					File f = new File(map.get(FILE_PATH));
					if (!f.exists()) {
						dataMap.remove(map.get(DmDataOperator.URL));
						return false;
					} else if (!AppManager.getInstance(mContext).isAppInstalled(map.get(PACKAGE_NAME),
							Integer.parseInt(map.get(VERSION_CODE)))) {
						// data exist, but app is not installed
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Returns 0 both for an unknown URL and for a task whose status is 0.
	 */
	public int getDownloadItemStatus(String url) {
		synchronized (DmDataOperator.this) {
			Set<String> keys = dataMap.keySet();
			for (String key : keys) {
				if (key.equals(url)) {
					return Integer.parseInt(dataMap.get(key).get(STATUS));
				}
			}
			return 0;
		}
	}

	/**
	 * Returns the first task, in insertion order, whose stored status text equals the given
	 * number, or null if none matches. The percentage is copied only when the stored value is not
	 * "0", so a task at 0 keeps whatever the new DownloadInfo starts with.
	 */
	public DownloadInfo getDownloadItem(int url_status) {
		synchronized (DmDataOperator.this) {
			DownloadInfo di = new DownloadInfo();
			Set<String> keys = dataMap.keySet();
			for (String key : keys) {
				HashMap<String, String> map = dataMap.get(key);
				if (!map.get(STATUS).equals(String.valueOf(url_status))) {
					continue;
				}
				di.setAppId(Integer.valueOf(map.get(APP_ID)));
				di.setAppName(map.get(APP_NAME));
				di.setIconUrl(map.get(ICON_URL));
				di.setUrl(map.get(URL));
				di.setLocation(map.get(LOCATION));
				di.setFileName(map.get(FILE_NAME));
				di.setFilePath(map.get(FILE_PATH));
				di.setStatus(Integer.valueOf(map.get(STATUS)));
				di.setLength(Integer.valueOf(map.get(LENGTH)));
				di.setCompleteSize(Integer.valueOf(map.get(COMPLETE_SIZE)));
				di.setDescription(map.get(DESCRIPTION));
				di.setPackageName(map.get(PACKAGE_NAME));
				di.setVersionCode(Integer.parseInt(map.get(VERSION_CODE)));
				di.setVersionName(map.get(VERSION_NAME));
				if (!map.get(PERCENTAGE).equals(PERCENTAGE_0)) {
					di.setPercentage(Integer.parseInt(map.get(PERCENTAGE)));
					di.setPercentageText(map.get(PERCENTAGE) + PERCENTAGE_SIGN);
				}
				return di;
			}
			return null;
		}
	}

	/**
	 * A direct key lookup; an unknown URL gives null.
	 */
	public DownloadInfo getDownloadInfo(String url) {
		synchronized (DmDataOperator.this) {
			DownloadInfo di = new DownloadInfo();
			HashMap<String, String> map = dataMap.get(url);
			if (map != null) {
				di.setAppId(Integer.valueOf(map.get(APP_ID)));
				di.setAppName(map.get(APP_NAME));
				di.setIconUrl(map.get(ICON_URL));
				di.setUrl(map.get(URL));
				di.setLocation(map.get(LOCATION));
				di.setFileName(map.get(FILE_NAME));
				di.setFilePath(map.get(FILE_PATH));
				di.setStatus(Integer.valueOf(map.get(STATUS)));
				di.setLength(Integer.valueOf(map.get(LENGTH)));
				di.setCompleteSize(Integer.valueOf(map.get(COMPLETE_SIZE)));
				di.setDescription(map.get(DESCRIPTION));
				di.setPackageName(map.get(PACKAGE_NAME));
				di.setVersionCode(Integer.parseInt(map.get(VERSION_CODE)));
				di.setVersionName(map.get(VERSION_NAME));
				int dbPercentage = Integer.parseInt(map.get(PERCENTAGE));
				// The percentage and its text are set only when the stored value differs from the
				// fresh object's own percentage; for example, a stored "40" yields percentage 40
				// and text "40%".
				if (di.getPercentage() != dbPercentage) {
					di.setPercentage(Integer.parseInt(map.get(PERCENTAGE)));
					di.setPercentageText(map.get(PERCENTAGE) + PERCENTAGE_SIGN);
				}
			} else {
				di = null;
			}
			return di;
		}
	}

	/**
	 * Removes tasks in status 10, and tasks in status 2 to 8 whose file is missing.
	 */
	public void resetDownloading() {
		synchronized (DmDataOperator.this) {
			Iterator<String> keys = dataMap.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				HashMap<String, String> map = dataMap.get(key);

				int state = Integer.valueOf(map.get(STATUS));
				MLog.d(TAG, "reset  state: " + state);
				if (state >= 2 && state <= 8) {
					File f = new File(map.get(FILE_PATH));
					if (!f.exists()) {
						// Removal goes through the iterator so the loop stays valid. The ranges 2
						// to 8 and 10 do not overlap, so each key is removed at most once and the
						// second remove call below cannot hit an already-removed element.
						keys.remove();
					}
				}

				if (state == 10) {
					keys.remove();
				}
			}
		}
	}

	/**
	 * Maps stored status to a smaller code: 5 gives 1, 2 or 6 gives 2, 8 gives 3, 11 gives 4, and
	 * any other status or an unknown URL gives 0.
	 */
	public int getState(String url) {
		synchronized (DmDataOperator.this) {
			HashMap<String, String> map = dataMap.get(url);
			if (map != null) {
				int status = Integer.valueOf(map.get(STATUS));
				MLog.d(TAG, "get app " + url + ", status: " + status);
				if (5 == status) {
					return 1;
				}
				if (2 == status || 6 == status) {
					return 2;
				}
				if (8 == status) {
					return 3;
				}
				if (11 == status) {
					return 4;
				}
			}
		}
		return 0;
	}

	/**
	 * Parses a percentage text such as "83%" (or a plain number) into its
	 * number. Returns 0 if the text can't be parsed.
	 * 
	 * @param strPercentage
	 * @return
	 */
	public int getPercentageNum(String strPercentage) {
		int perc = 0;
		try {
			// The sign must come after at least one character. For example, "83%" has the sign at
			// index 2, so substring(0, 2) parses to 83. "%" or "" fall through to parseInt, fail,
			// and leave 0. A null argument is not caught.
			int separation = strPercentage.indexOf(PERCENTAGE_SIGN);
			perc = (separation > 0) ? Integer.parseInt(strPercentage.substring(0, separation)) : Integer
					.parseInt(strPercentage);

		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, e.toString());
		} catch (NumberFormatException e) {
			Log.e(TAG, e.toString());
		}
		return perc;
	}

	/**
	 * Gets the download file path stored for the given URL.
	 * 
	 * @param url
	 * @return
	 */
	public String getFilePath(String url) {
		// Returns null for an unknown URL.
		synchronized (DmDataOperator.this) {
			String filePath = null;

			HashMap<String, String> map = dataMap.get(url);
			if (map != null) {
				filePath = map.get(FILE_PATH);
			}

			return filePath;
		}
	}

	/**
	 * A URL with no record may be inserted. A record in status 7 is moved to status 2 in place,
	 * with a broadcast, and still reported insertable, so insertNewTask then replaces it. Any
	 * other existing status blocks insertion.
	 */
	public boolean checkInsertion(String url) {
		synchronized (DmDataOperator.this) {
			MLog.d(TAG, "check insertion: " + url);
			boolean insertable = true;
			HashMap<String, String> map = dataMap.get(url);
			if (map != null) {
				if (Integer.valueOf(map.get(STATUS)) == 7) {
					map.put(STATUS, String.valueOf(2));
					sendStateChangeBroadcast(url, 2);
				} else {
					insertable = false;
				}
			}
			return insertable;
		}
	}

	/**
	 * Inserts a new task with the state of the given info, unless
	 * checkInsertion refuses the URL.
	 * 
	 * @param downloadInfo
	 *            which contains all information of the new task
	 */
	public boolean insertNewTask(DownloadInfo downloadInfo) {
		if (!checkInsertion(downloadInfo.getUrl())) {
			return false;
		}
		synchronized (DmDataOperator.this) {

			// Numeric fields are stored as decimal strings, and the percentage always starts at
			// "0" and "0%" whatever the given info holds.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(APP_ID, String.valueOf(downloadInfo.getAppId()));
			map.put(APP_NAME, downloadInfo.getAppName());
			map.put(ICON_URL, downloadInfo.getIconUrl());
			map.put(URL, downloadInfo.getUrl());
			map.put(LOCATION, downloadInfo.getLocation());
			map.put(STATUS, String.valueOf(downloadInfo.getStatus()));
			map.put(FILE_NAME, downloadInfo.getFileName());
			map.put(FILE_PATH, downloadInfo.getFilePath());
			map.put(PERCENTAGE, "0");
			map.put(PERCENTAGE_TEXT, "0%");

			map.put(COMPLETE_SIZE, String.valueOf(downloadInfo.getCompleteSize()));
			map.put(LENGTH, String.valueOf(downloadInfo.getLength()));

			map.put(DESCRIPTION, downloadInfo.getDescription());
			map.put(PACKAGE_NAME, downloadInfo.getPackageName());
			map.put(VERSION_CODE, String.valueOf(downloadInfo.getVersionCode()));
			map.put(VERSION_NAME, downloadInfo.getVersionName());
			MLog.d(TAG, "new task=" + map.toString());
			// put replaces any record already stored for this URL. The map is not written to disk
			// here.
			dataMap.put(downloadInfo.getUrl(), map);

			sendStateChangeBroadcast(downloadInfo.getUrl(), downloadInfo.getStatus());

			return true;
		}
	}

	/**
	 * Returns 1 when the URL has a record and 0 otherwise, leaving the data untouched. App id,
	 * name, icon and URL are rewritten only when the new status is 2, while location, length, file
	 * name, path and completed size are rewritten on every call.
	 */
	public int updateDownload(DownloadInfo di) {
		synchronized (DmDataOperator.this) {
			String url = di.getUrl();
			HashMap<String, String> map = dataMap.get(url);
			int result = 0;
			if (map != null) {
				if (2 == di.getStatus()) {
					map.put(APP_ID, String.valueOf(di.getAppId()));
					map.put(APP_NAME, di.getAppName());
					map.put(ICON_URL, di.getIconUrl());
					map.put(URL, di.getUrl());
				}
				map.put(LOCATION, di.getLocation());
				map.put(LENGTH, String.valueOf(di.getLength()));
				map.put(FILE_NAME, di.getFileName());
				map.put(FILE_PATH, di.getFilePath());
				map.put(COMPLETE_SIZE, String.valueOf(di.getCompleteSize()));
				// Acts only when the percentage text changes; for example, a stored "40" and an
				// info at 41 store "41" and "41%", send both broadcasts and save. A status change
				// in the same call saves a second time.
				if (!map.get(PERCENTAGE).equals(String.valueOf(di.getPercentage()))) {
					map.put(PERCENTAGE, String.valueOf(di.getPercentage()));
					map.put(PERCENTAGE_TEXT, di.getPercentage() + PERCENTAGE_SIGN);
					sendDownloadBroadcast(map);
					sendDownloadNfChangedBroadcast(di);
					saveToFile();
				}
				String statusStr = String.valueOf(di.getStatus());
				if (!statusStr.equals(map.get(STATUS))) {
					map.put(STATUS, statusStr);
					map.put(DESCRIPTION, di.getDescription());
					sendStateChangeBroadcast(di.getUrl(), di.getStatus());
					sendDownloadNfChangedBroadcast(di);
					saveToFile();
				}

				// These package fields are stored after both save steps, so in this call they
				// reach disk only through a later save.
				if (8 == di.getStatus()) {
					map.put(PACKAGE_NAME, di.getPackageName());
					map.put(VERSION_CODE, String.valueOf(di.getVersionCode()));
					map.put(VERSION_NAME, di.getVersionName());
				}
				result = 1;
			}
			return result;
		}
	}

	/**
	 * Changes memory only; the file keeps the task until the next saveToFile.
	 */
	public void deleteData(String url) {
		MLog.d(TAG, "delete task");
		synchronized (DmDataOperator.this) {
			if (dataMap.containsKey(url)) {
				dataMap.remove(url);
			}
		}
	}

	/**
	 * Keys are collected first and removed after the loop, because removing from the map while the
	 * for-each walks its key set would make the iteration fail. Only status 8 and 6 tasks whose
	 * file is gone are dropped.
	 */
	public void refreshDataMap() {
		synchronized (DmDataOperator.this) {
			Set<String> keys = dataMap.keySet();
			Set<String> removed = new HashSet<String>();
			for (String key : keys) {
				HashMap<String, String> map = dataMap.get(key);

				int state = Integer.valueOf(map.get(STATUS));
				if (8 == state || 6 == state) {
					String path = map.get(FILE_PATH);
					File f = new File(path);
					if (!f.exists()) {
						removed.add(key);
						MLog.i(TAG, "----removed " + key + ", dataMap size: " + dataMap.size());
					}
				}
			}
			if (removed.size() > 0) {
				for (String key : removed) {
					if (dataMap.containsKey(key)) {
						dataMap.remove(key);
					}
				}
			}
		}
	}

	/**
	 * Changes only the status field, sends no broadcast and does not save; an unknown URL changes
	 * nothing.
	 */
	public void setDownloadItemStatus(String url, int status_type) {
		synchronized (DmDataOperator.this) {
			Set<String> keys = dataMap.keySet();
			for (String key : keys) {
				if (key.equals(url)) {
					dataMap.get(key).put(STATUS, String.valueOf(status_type));
				}
			}
		}
	}

	/**
	 * Writes the whole map as one serialized object into the region's folder. Any exception is
	 * caught and printed, so callers never see a failed save.
	 */
	public void saveToFile() {
		synchronized (DmDataOperator.this) {
			try {
				PreferencesUtils pUtils = new PreferencesUtils(mContext);
				Ralnevan.Region region = pUtils.getRegion(mContext);
				
				File file = null;
				if (region == Ralnevan.Region.CN) {
					file = new File(FileUtils.getInstance(mContext).getPath(".ralnevan_app_cn/") + DATABASE_FILENAME);
				} else if (region == Ralnevan.Region.TW) {
					file = new File(FileUtils.getInstance(mContext).getPath(".ralnevan_app_tw/") + DATABASE_FILENAME);
				}
				
				
				File parentDir;
                parentDir = new File(file.getParent());
				
				// FileOutputStream does not create missing folders, so the parent folder is made
				// first.
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}

				FileOutputStream fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(dataMap);
				oos.flush();
				oos.close();
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The action string comes from the resource table, and the status is sent as an int extra.
	 */
	public void sendStateChangeBroadcast(String url, int status) {
		Intent intent = new Intent(RalnevanResource.getInstance().getString("mbga_DmActivity_updateReceiverFilter"));
		intent.putExtra(URL, url);
		intent.putExtra(STATUS, status);
		mContext.sendBroadcast(intent);
	}

	/**
	 * The intent carries only the action, with no task data.
	 */
	public void sendDownloadBroadcast(Map<String, String> map) {
		Intent intent = new Intent(DOWNLOAD_BROADCAST);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Carries the task's id, name, completed size, length, percentage and status, which the
	 * notification side reads.
	 */
	public void sendDownloadNfChangedBroadcast(DownloadInfo di) {
		Intent intent = new Intent(DOWNLOAD_NF_CHANGED);
		intent.putExtra(APP_ID, di.getAppId());
		intent.putExtra(APP_NAME, di.getAppName());
		intent.putExtra(COMPLETE_SIZE, di.getCompleteSize());
		intent.putExtra(LENGTH, di.getLength());
		intent.putExtra(PERCENTAGE, di.getPercentage());
		intent.putExtra(STATUS, di.getStatus());
		intent.putExtra(PERCENTAGE, di.getPercentage());
		mContext.sendBroadcast(intent);
	}
}
