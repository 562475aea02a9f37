package com.brarofen.log;

import android.content.Context;

/**
 * Settings of the analytics reporter: the application context it reports from.
 */
public class Config {
	private static Context sContext;

	public static void setContext(Context context) {
		// Only the application context is kept, so the caller's activity is not held.
		sContext = context.getApplicationContext();
	}
}
