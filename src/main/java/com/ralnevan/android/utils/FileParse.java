package com.ralnevan.android.utils;

/**
 * Derives a resource name from an image URL: its last path segment without the extension.
 */
public class FileParse {
	private static FileParse mInstance = new FileParse();

	public static FileParse getInstance() {
		return mInstance;
	}

	public static String getFileName(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		// Only the last dot counts: "a.b.png" gives "a.b". A name with no dot is returned whole.
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}
}
