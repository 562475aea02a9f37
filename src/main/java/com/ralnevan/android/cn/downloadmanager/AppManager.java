/*
 * Decides which status a download item shows by combining the stored download state with two
 * version codes read through PackageManager: the installed package's and the downloaded archive's.
 * One shared instance is handed out by getInstance. Every lookup uses a static Context saved on
 * the first call, so getInstance must run before any other method. Version lookups return -1 when
 * the package is absent or the archive cannot be read. getApplicationState treats any installed
 * version not above zero as not installed.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.ralnevan.android.utils.MLog;

public class AppManager {

	public class App {
		public String appName = "";
		public String packageName = "";
		public String versionName = "";
		public int versionCode = 0;
		public Drawable appIcon = null;

		public void print() {
			MLog.d(TAG, "app Name:" + appName + " "
					+ "Package:" + packageName);
			MLog.d(TAG, "app Name:" + appName + " "
					+ "versionName:" + versionName);
			MLog.d(TAG, "app Name:" + appName + " "
					+ "versionCode:" + versionCode);
		}
	}

	private static final String TAG = "AppManager";

	private static AppManager appManager;
	private static Context mContext;

	/**
	 * APP_RUN and APP_UPDATE are the only values getApplicationState sets itself; every other
	 * result comes straight from the download record.
	 */
	public final static int APP_NEW = 0;
	public final static int APP_DOWNLOADING = 1;
	public final static int APP_PAUSE = 2;
	public final static int APP_INSTALL = 3;
	public final static int APP_RUN = 4;
	public final static int APP_UPDATE = 5;

	public enum AppState {
		APP_NEW("新的下载"), APP_DOWNLOADING("下载中"), APP_INSTALL("安装"), APP_RUN("运行"), APP_UPDATE(
				"更新");
		private String name;

		public String getName() {
			return this.name;
		}

		private AppState(String name) {
			this.name = name;
		}
		
	}

	/**
	 * The Context is kept only from the first call that finds none stored; contexts passed on
	 * later calls are ignored.
	 */
	public static AppManager getInstance(Context context) {
		if (mContext == null) {
			mContext = context;
		}
		if (appManager == null) {
			appManager = new AppManager();

		}
		return appManager;
	}

	public int getApplicationState(String filename, String packagename,
			int version) {
		int nApp = DmDataOperator.getInstance(mContext).getState(filename);
		int ninstallV = -1;
		int napkV = -1;
		ninstallV = getAppVersionCode(packagename);
		// napkV is the passed version, or the downloaded package's version when version is 0 or
		// negative.
		if (version <= 0) {
			napkV = getApkVersionCode(filename);
		} else {
			napkV = version;
		}

		// an installed package overrides the download state
		if (ninstallV > 0) {
			// For example, installed 3 with archive 5 gives APP_UPDATE, while installed 5 or 6
			// with archive 5 gives APP_RUN.
			if (ninstallV < napkV) {
				nApp = APP_UPDATE;
			} else {
				nApp = APP_RUN;
			}
		}

		return nApp;
	}

	public int getAppVersionCode(String packagename) {
		int ver = -1;
		
		// An empty name skips the PackageManager query and reports not installed.
		if(packagename.equals("")){
			return -1;
		}
		
		PackageManager pm = mContext.getPackageManager();
		PackageInfo pi = null;
		try {
			// A package that is not installed throws NameNotFoundException, which leaves ver at
			// -1.
			pi = pm.getPackageInfo(packagename, 0);
			MLog.d(TAG, "packageName= " + packagename + " pi= "
					+ pi.versionCode);
			ver = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			MLog.e(TAG, "get App Versioncode  " + e.toString());
		}

		return ver;

	}

	public PackageInfo getApkPackageInfo(String filenString) {
		PackageInfo appInfo = null;

		PackageManager pm = mContext.getPackageManager();
		// Returns null both for a null path and for a file PackageManager cannot parse as an
		// archive.
		if (filenString != null) {
			appInfo = pm
					.getPackageArchiveInfo(filenString, 0);

			if (appInfo != null) {
				return appInfo;
			}
			MLog.d(TAG, "apk info =" + appInfo);
		}

		return null;
	}

	public int getApkVersionCode(String filenString) {
		int nVersionCode = -1;
		// The argument is first mapped to a stored file path, unlike getApkPackageInfo, which
		// parses its argument directly.
		String sFileName = DmDataOperator.getInstance(mContext).getFilePath(filenString);

		MLog.d(TAG, "file name =" + sFileName);
		// Paths still ending in .tmp are never parsed, so the result stays -1 for them.
		if (sFileName != null && !sFileName.endsWith(".tmp")) {
			PackageInfo appInfo = null;

			PackageManager pm = mContext.getPackageManager();
			appInfo = pm
					.getPackageArchiveInfo(sFileName, 0);

			if (appInfo != null) {
				MLog.d(TAG, "apk info =" + appInfo);
				nVersionCode = appInfo.versionCode;
			}
		}
		return nVersionCode;
	}

	public String getApkPackageName(String filenString) {
		String packageName = "";
		PackageManager pm = mContext.getPackageManager();
		// Failure yields an empty string rather than null.
		if (filenString != null) {
			PackageInfo appInfo = pm.getPackageArchiveInfo(filenString, 0);

			if (appInfo != null) {
				return appInfo.packageName;
			}
			MLog.d(TAG, "apk info =" + appInfo);

		}
		MLog.d(TAG, "apk package name =" + filenString);
		return packageName;

	}

	public boolean isAppInstalled(String sPackageName, int oriVersionCode) {
		boolean bInstalled = false;
		if (sPackageName == null || sPackageName.equals("")) {
			bInstalled = false;
		} else {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = null;
			try {
				pi = pm.getPackageInfo(sPackageName, 0);
				int iVersionCode = pi.versionCode;
				// A version differing from oriVersionCode is only logged; any installed version
				// counts as installed.
				if (iVersionCode != oriVersionCode) {
					MLog.e(TAG, "package info versioncode: " + iVersionCode + ", ori version code: " + oriVersionCode);
				}
				bInstalled = true;
			} catch (PackageManager.NameNotFoundException e) {
				MLog.e(TAG, "is App Installed  " + e.toString());
			}
		}
		return bInstalled;
	}

}
