package com.brarofen.util;

import android.content.Context;

import com.brarofen.paysdkimpl.Config;

/**
 * Looks up the pay SDK's resources by name in the application's package, through the context
 * that PayConfig.init keeps. Some names are given without the "wdj_" prefix that the resource
 * carries (layouts such as "mini_login_layout", strings such as "agreement_detail"): a name that
 * is not found as given is looked up again with that prefix. Returns 0 when neither exists.
 */
public class RR {
	private static final String TAG = "RR";
	private static final String PREFIX = "wdj_";

	public static int getIdentifier(String name, String type) {
		Context ctx = Config.getApplicationContext();
		if (ctx == null) {
			// This throws rather than returning 0, so a missing init is not mistaken for a missing
			// resource.
			throw new IllegalStateException("Make sure you call PayConfig.init() in onCreate(Activity) correctly.");
		}
		// The plain name is tried first, so an unprefixed resource of the same name wins over the
		// "wdj_" one.
		int id = ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
		if (id == 0) {
			id = ctx.getResources().getIdentifier(PREFIX + name, type, ctx.getPackageName());
		}
		if (id == 0) {
			// The 0 is logged and still returned; callers get 0, not an exception.
			SLog.w(TAG, type + "/" + name + " not found");
		}
		return id;
	}

	public static int id(String name) {
		return getIdentifier(name, "id");
	}

	/**
	 * This alias looks up exactly as id() does.
	 */
	public static int getItemId(String name) {
		return id(name);
	}

	public static int layout(String name) {
		return getIdentifier(name, "layout");
	}

	/**
	 * This alias looks up exactly as layout() does.
	 */
	public static int getLayoutId(String name) {
		return layout(name);
	}

	public static int string(String name) {
		return getIdentifier(name, "string");
	}

	public static int drawable(String name) {
		return getIdentifier(name, "drawable");
	}

	public static int array(String name) {
		return getIdentifier(name, "array");
	}
}
