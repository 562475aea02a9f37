package com.ralnevan.android.social;

import com.ralnevan.android.utils.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as People returns it. It keeps the user fields that the reply carries under their JSON
 * keys (Field), so toJson gives back exactly the fields that were fetched; other keys of the
 * reply, such as request_id, method and result, are left out.
 */
public class User {
	private static final String TAG = "User";

	/**
	 * The user data fields that can be fetched; each carries its JSON key.
	 */
	public static enum Field {
		ID("id"),
		DISPLAY_NAME("displayName"),
		NICKNAME("nickname"),
		ABOUT_ME("aboutMe"),
		AGE("age"),
		BIRTHDAY("birthday"),
		GENDER("gender"),
		HAS_APP("hasApp"),
		THUMBNAIL_URL("thumbnailUrl"),
		JOB_TYPE("jobType"),
		BLOOD_TYPE("bloodType"),
		AGE_RESTRICTED("ageRestricted");

		private String mKey;
		Field(String key) { mKey = key; }
		public String getKey() { return mKey; }
	}

	private JSONObject mJson = new JSONObject();

	/**
	 * Builds the "fields" array of a request. A null argument asks for every field; an empty
	 * array is sent as [].
	 */
	public static JSONArray fieldsToJsonArray(Field[] fields) {
		JSONArray fieldArray = new JSONArray();
		if (fields == null) {
			// The enum's declaration order sets the order of the array.
			fields = Field.values();
		}
		for (Field f : fields) {
			fieldArray.put(f.getKey());
		}
		return fieldArray;
	}

	/**
	 * A null json gives a user with no fields.
	 */
	public static User createFromJson(JSONObject json) {
		User user = new User();
		user.mJson = copyKeys(json);
		return user;
	}

	/**
	 * Returns the held object itself, so changes to it change this user.
	 */
	public JSONObject toJson() {
		return mJson;
	}

	/**
	 * Copies the user fields of json and the extra keys given, where present, into a new object.
	 */
	static JSONObject copyKeys(JSONObject json, String... extraKeys) {
		JSONObject copy = new JSONObject();
		if (json == null) {
			return copy;
		}
		try {
			for (Field f : Field.values()) {
				// opt gives null for a missing key and putOpt skips a null, so absent fields stay
				// absent in the copy.
				copy.putOpt(f.getKey(), json.opt(f.getKey()));
			}
			for (String key : extraKeys) {
				copy.putOpt(key, json.opt(key));
			}
		} catch (JSONException e) {
			// If putOpt throws, the copy keeps the keys added before the failure.
			MLog.e(TAG, "json parse error:", e);
		}
		return copy;
	}
}
