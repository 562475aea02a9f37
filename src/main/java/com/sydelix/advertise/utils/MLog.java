package com.sydelix.advertise.utils;

import android.util.Log;

/**
 * Static wrapper over android.util.Log where each level has a fixed switch. Verbose and debug are
 * off, so those calls never reach the system log unless a flag below is changed.
 */
public class MLog {
	/**
	 * These flags are private and have no setters, so they can only be changed by editing this
	 * file.
	 */
	private static boolean VERBOSE = false;
	private static boolean DEBUG = false;
	private static boolean INFO = true;
	private static boolean WARN = true;
	private static boolean ERR = true;
	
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
