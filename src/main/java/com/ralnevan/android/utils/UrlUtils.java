package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import android.os.Bundle;

/**
 * Reads the parameters of a URL, including the opaque "ngcore:" command URLs that pages send.
 */
public class UrlUtils {
	private static final String TAG = "UrlUtils";

	/**
	 * The decoded parameters of the query part (between '?' and '#').
	 */
	public static Bundle parseUrl(String url) {
		int start = url.indexOf('?');
		if (start < 0) {
			return new Bundle();
		}
		// For "a?x=1&y=2#z" this gives x=1 and y=2. With no '#', the rest of the string is the
		// query.
		int end = url.indexOf('#', start);
		return decodeParams(end < 0 ? url.substring(start + 1) : url.substring(start + 1, end));
	}

	/**
	 * The decoded parameters of the fragment part (after '#').
	 */
	public static Bundle parseFragment(String url) {
		int start = url.indexOf('#');
		return start < 0 ? new Bundle() : decodeParams(url.substring(start + 1));
	}

	private static Bundle decodeParams(String params) {
		Bundle bundle = new Bundle();
		for (String pair : params.split("&")) {
			// Empty pairs from "&&" or a trailing '&' are skipped.
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			// A pair with no '=' keeps its name and gets an empty value. For "a=b=c" the key is a
			// and the value is "b=c".
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				// If a key repeats, its later value replaces the earlier one.
				bundle.putString(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				MLog.e(TAG, e.toString());
			} catch (IllegalArgumentException e) {
				// A bad % escape drops only this pair. The other pairs are kept.
				MLog.e(TAG, "malformed parameter: " + pair);
			}
		}
		return bundle;
	}
}
