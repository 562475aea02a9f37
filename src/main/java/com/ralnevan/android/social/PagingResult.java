package com.ralnevan.android.social;

import org.json.JSONObject;

/**
 * Paging of a list reply: the first entry, the number of entries returned and the total number.
 */
public class PagingResult {
	public int start;
	public int count;
	public int total;

	/**
	 * A null json (no "paging_result" in the reply) gives a result of zeros.
	 */
	public static PagingResult createFromJson(JSONObject json) {
		PagingResult result = new PagingResult();
		if (json != null) {
			// optInt gives 0 for a missing key or a value that is not a number, so a partial reply
			// gives zeros for what it lacks.
			result.start = json.optInt("start");
			result.count = json.optInt("count");
			result.total = json.optInt("total");
		}
		return result;
	}
}
