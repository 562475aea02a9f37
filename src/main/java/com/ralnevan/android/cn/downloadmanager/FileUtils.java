/*
 * Builds file paths under one storage root and deletes directory contents. The root is the
 * external storage directory when mounted, else the app's internal files directory. The context
 * sits in a static field set by the constructor, so an instance must exist before getExternalPath
 * runs with storage unmounted.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {
	private static Context mContext;
	private static String rootPath = "";
	private static FileUtils mInstance = null;

	/**
	 * rootPath is static, so each construction overwrites it for every caller.
	 */
	public FileUtils(Context context) {
		mContext = context;
		rootPath = getExternalPath() + "/";
	}

	/**
	 * Only the first call's context is used; later arguments are ignored.
	 */
	public static FileUtils getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FileUtils(context);
		}
		return mInstance;
	}

	/**
	 * 获取外部存储路径的根目录
	 * @return 外部存储根目录，未挂载时为 mContext.getFilesDir().getPath()
	 */
	public static String getExternalPath(){
		return Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().getPath() : mContext.getFilesDir().getPath();
	}

	/**
	 * Null or empty returns the root itself; "a/" gives the root plus "a/".
	 */
	public String getPath(String dird) {
		if (dird != null && !dird.equals("")){
			return rootPath + dird;
		}
		return rootPath;
	}


	/**
	 * Empties path but keeps path itself; subdirectories are emptied first because File.delete
	 * cannot remove a non-empty directory.
	 */
	public void deleteDir(File path) {
		File[] files = path.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				f.delete();
			}else {
				deleteDir(f);
				f.delete();
			}
		}
	}
}
