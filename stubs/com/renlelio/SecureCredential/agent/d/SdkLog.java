package com.renlelio.SecureCredential.agent.d;

import android.util.Log;

/**
 * Stand-in for the closed security SDK's log writer (only the member SDKService calls): level "E"
 * goes to the error log, any other level to the debug log.
 */
public class SdkLog {
	public static void write(String tag, String msg, String level) {
		if ("E".equals(level)) {
			Log.e(tag, String.valueOf(msg));
		} else {
			Log.d(tag, String.valueOf(msg));
		}
	}
}
