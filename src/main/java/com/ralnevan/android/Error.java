package com.ralnevan.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported to the game: a numeric code and a description. The native core sends it as
 * the keys "code" and "description" of its message.
 */
public class Error {
	private static final String KEY_CODE = "code";
	private static final String KEY_DESCRIPTION = "description";

	private int mCode;
	private String mDescription;

	public Error() {
	}

	public static Error createFromJson(JSONObject json) {
		Error error = new Error();
		if (json != null) {
			// A missing or non-numeric code reads as 0.
			error.setCode(json.optInt(KEY_CODE));
			// A missing description stays null rather than becoming an empty string.
			error.setDescription(json.optString(KEY_DESCRIPTION, null));
		}
		return error;
	}

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		mCode = code;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_CODE, mCode);
			// Putting a null value removes the key, so a null description is left out of the JSON.
			json.put(KEY_DESCRIPTION, mDescription);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
