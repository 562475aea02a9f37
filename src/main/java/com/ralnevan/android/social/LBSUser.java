package com.ralnevan.android.social;

import org.json.JSONObject;

/**
 * A user found by LBS near the current location: the user fields of User plus the distance to
 * that user.
 */
public class LBSUser {
	private static final String KEY_DISTANCE = "distance";

	private JSONObject mJson = new JSONObject();

	/**
	 * A null json gives a user with no fields.
	 */
	public static LBSUser createFromJson(JSONObject json) {
		LBSUser user = new LBSUser();
		// Keeps the User fields plus "distance"; every other key of json is dropped.
		user.mJson = User.copyKeys(json, KEY_DISTANCE);
		return user;
	}

	public JSONObject toJsonForUnity() {
		return mJson;
	}
}
