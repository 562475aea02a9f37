package com.ralnevan.android.utils;

import android.os.SystemClock;

/**
 * Logs the time from its creation to each split, in the manner of android.util.TimingLogger.
 */
public class RalnevanTimingLogger {
	private final String mTag;
	private final String mLabel;
	private final long mStart;

	public RalnevanTimingLogger(String tag, String label) {
		mTag = tag;
		mLabel = label;
		// elapsedRealtime keeps counting through deep sleep and does not follow wall-clock
		// changes.
		mStart = SystemClock.elapsedRealtime();
	}

	public void addSplit(String splitLabel) {
		// Every split counts from creation, not from the last split. Splits at 120 and 300 ms log
		// 120 and 300, not 120 and 180.
		MLog.d(mTag, mLabel + ": " + splitLabel + ", " + (SystemClock.elapsedRealtime() - mStart) + " ms");
	}
}
