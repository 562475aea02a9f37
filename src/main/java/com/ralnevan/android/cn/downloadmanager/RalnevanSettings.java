/*
 * Holds shared constants: package names, preference keys, storage directory names and analytics
 * server addresses.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.os.Environment;

public class RalnevanSettings {

	public static final String RALNEVAN_PACKAGE_NAME_CN = "cn.ralnevan";
	public static final String RALNEVAN_PACKAGE_NAME_TW = "tw.ralnevan";
	public static final String RALNEVAN_PREFERENCE = "ralnevan_preferences";
	public static final String AUTO_DOWNLOAD_UNDER_WIFI = "auto_download_under_wifi";
	public static final String DOWNLOAD_UNDER_3G = "download_under_3g";
	/**
	 * Evaluated once when the class loads, with no fallback to internal storage, unlike FileUtils.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "/";
	public static final String APK_DIR_CN = ".ralnevan_app_cn/";
	public static final String APK_DIR_TW = ".ralnevan_app_tw/";
	public static final String CACHE_DIR = ".ralnevan_cache/";
	public static final String CACHE_IMAGE = "image";

	 public static final String ANALYTICS_SERVER_CN =
	 "http://server-a.example";
	 public static final String ANALYTICS_SERVER_TW =
	 "http://server-b.example";
	
	/**
	 * Relative directory ending in a slash, resolved by ImageLoader through FileUtils.getPath.
	 */
	public static final String IMAGE_DIR = ".ralnevan_images/";

}
