/*
 * Wraps each android.util.Log level behind a static flag, so a disabled level costs only a boolean
 * check. The flags are process-wide.
 */
package com.ralnevan.android.utils;

import android.util.Log;

/**
 * Static wrapper over android.util.Log where each level has a switch. Verbose and debug are off
 * until setVerboseLogEnabled or setDebugLogEnabled turns them on.
 */
public class MLog {
	private static boolean VERBOSE = false;
	private static boolean DEBUG = false;
	/**
	 * No setter touches INFO, WARN or ERR, so these three levels are always on.
	 */
	private static boolean INFO = true;
	private static boolean WARN = true;
	private static boolean ERR = true;
	
	public static void setDebugLogEnabled(boolean enabled) {
		DEBUG = enabled;
	}
	
	public static void setVerboseLogEnabled(boolean enabled) {
		VERBOSE = enabled;
	}
	
	/**
	 * Each level has a pair of methods sharing one flag; the Throwable variant passes the
	 * exception on so Log adds its stack trace.
	 */
	public static void v(String tag, String msg) {
		if (VERBOSE)
			Log.v(tag, msg);
	}
	
	public static void v(String tag, String msg, Throwable throwable) {
		if (VERBOSE)
			Log.v(tag, msg, throwable);
	}
	
	public static void d(String tag, String msg) {
		if (DEBUG)
			Log.d(tag, msg);
	}
	
	public static void d(String tag, String msg, Throwable throwable) {
		if (DEBUG)
			Log.d(tag, msg, throwable);
	}
	
	public static void i(String tag, String msg) {
		if (INFO)
			Log.i(tag, msg);
	}
	
	public static void i(String tag, String msg, Throwable throwable) {
		if (INFO)
			Log.i(tag, msg, throwable);
	}
	
	public static void w(String tag, String msg) {
		if(WARN)
			Log.w(tag, msg);
	}
	
	public static void w(String tag, String msg, Throwable throwable) {
		if(WARN)
			Log.w(tag, msg, throwable);
	}
	
	public static void e(String tag, String msg) {
		if(ERR)
			Log.e(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable throwable) {
		if(ERR)
			Log.e(tag, msg, throwable);
	}
}
