package com.brarofen.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The pay SDK's log: writes to android.util.Log under the caller's tag. A null message is logged
 * as "null", since Log refuses a null message.
 */
public class SLog {

	public static void i(String tag, String msg) {
		// "" + msg turns a null message into "null" instead of passing null to Log.
		Log.i(tag, "" + msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, "" + msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, "" + msg);
	}

	public static void e(String tag, Throwable tr) {
		// The message is the throwable's toString, and Log appends the stack trace.
		Log.e(tag, "" + tr, tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, "" + msg, tr);
	}

	/** The throwable's stack trace as text, as printStackTrace writes it. */
	public static String getStackTrace(Throwable tr) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		// This makes sure all of the trace is written to sw before it is read.
		pw.flush();
		return sw.toString();
	}
}
