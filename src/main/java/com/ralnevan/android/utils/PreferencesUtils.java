package com.ralnevan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.Ralnevan;

/**
 * The SDK's common settings, kept in the shared preferences file "client_preferences", which the
 * push client also reads directly.
 */
public class PreferencesUtils {
	/**
	 * XmppManager opens this file by the literal "client_preferences", so renaming the file here
	 * cuts the push client off from these settings.
	 */
	public static final String PREFERENCES_NAME = "client_preferences";
	private static final String KEY_REGION = "XMPP_REGION";
	private static final String KEY_UNFINISHED_TASK = "unfinished_task_flag";
	private static final String KEY_UTASK_URL = "utask_url";
	private static final String KEY_UTASK_SPATH = "utask_spath";
	private static final String KEY_ACTIVITY_NAME = "activity_name";

	private SharedPreferences mPreferences;

	public PreferencesUtils(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the key is not set.
	 */
	public String getCommonString(String key) {
		return mPreferences.getString(key, null);
	}

	public String getCommonString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void setCommonString(String key, String value) {
		// commit() writes the file before it returns, on the calling thread.
		mPreferences.edit().putString(key, value).commit();
	}

	public boolean getCommonBoolean(String key) {
		// A key that was never set reads as false.
		return mPreferences.getBoolean(key, false);
	}

	public void setCommonBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).commit();
	}

	/**
	 * The region that initialization stored, or null before any region was stored.
	 */
	public Ralnevan.Region getRegion(Context context) {
		String region = getCommonString(KEY_REGION);
		// A missing key stays null and is not handed to Region.fromString.
		return region == null ? null : Ralnevan.Region.fromString(region);
	}

	/**
	 * False until a task has been flagged.
	 */
	public boolean getUnfinishedTaskFlag() {
		return getCommonBoolean(KEY_UNFINISHED_TASK);
	}

	public void setUnfinishedTaskFlag(boolean flag) {
		setCommonBoolean(KEY_UNFINISHED_TASK, flag);
	}

	public String getUTaskUrl() {
		return getCommonString(KEY_UTASK_URL);
	}

	public void setUTaskUrl(String url) {
		setCommonString(KEY_UTASK_URL, url);
	}

	public String getUTaskSPath() {
		return getCommonString(KEY_UTASK_SPATH);
	}

	public void setUTaskSPath(String path) {
		setCommonString(KEY_UTASK_SPATH, path);
	}

	public String getActivityName() {
		return getCommonString(KEY_ACTIVITY_NAME);
	}

	public void setActivityName(String activityName) {
		setCommonString(KEY_ACTIVITY_NAME, activityName);
	}
}
