package com.ralnevan.android;

import android.app.Activity;

/**
 * Holds the game's current Activity; null until Ralnevan sets one.
 */
public class ActivityStorage {
	/**
	 * The instance is created eagerly, so getInstance needs no locking and never returns null.
	 */
	private static ActivityStorage mInstance = new ActivityStorage();
	private Activity mCurrent;

	public static ActivityStorage getInstance() {
		return mInstance;
	}

	/**
	 * This is null until setCurrent runs, so callers must check for it.
	 */
	public Activity getCurrent() {
		return mCurrent;
	}

	public void setCurrent(Activity activity) {
		mCurrent = activity;
	}
}
