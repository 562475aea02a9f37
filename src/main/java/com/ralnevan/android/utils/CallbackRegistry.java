package com.ralnevan.android.utils;

import java.util.HashMap;

/**
 * Process-wide table of listeners waiting for an answer of the native core. push() hands out the
 * request id that travels with the request; the answer finds its listener by that id.
 */
public class CallbackRegistry {
	private static CallbackRegistry mInstance = new CallbackRegistry();
	private final HashMap<String, Object> mCallbacks = new HashMap<String, Object>();
	private int mNextId = 0;

	public static CallbackRegistry getInstance() {
		return mInstance;
	}

	public synchronized int push(Object callback) {
		// Ids count up from 1 and are stored under their decimal string, e.g. id 7 under "7".
		int id = ++mNextId;
		mCallbacks.put(Integer.toString(id), callback);
		return id;
	}

	public synchronized Object get(String id) {
		return mCallbacks.get(id);
	}

	/**
	 * pop removes the entry and get does not, so a listener that is never popped stays in the
	 * table.
	 */
	public synchronized Object pop(String id) {
		return mCallbacks.remove(id);
	}
}
