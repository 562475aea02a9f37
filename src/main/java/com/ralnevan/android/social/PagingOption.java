package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paging of a list request: the first entry (start) and the number of entries (count).
 */
public class PagingOption {
	public int start;
	public int count;

	/**
	 * Both values are sent as set, and are 0 if never assigned.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("start", start);
		json.put("count", count);
		return json;
	}
}
