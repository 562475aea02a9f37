package com.ralnevan.android.jp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device's push token as sent to the native core in COMMON_REMOTENOTIFICATION_UPDATE_TOKEN:
 * the push registration id, the hashed device id, the app's bundle name and the push type
 * ("GCM" or "C2DM").
 */
public class JPRemoteNotificationToken {
	private final String mRegistrationId;
	private final String mUid;
	private final String mBundle;
	private final String mType;

	public JPRemoteNotificationToken(String registrationId, String uid, String bundle, String type) {
		mRegistrationId = registrationId;
		mUid = uid;
		mBundle = bundle;
		mType = type;
	}

	/**
	 * JSONObject.put with a null value removes the key, so a field that is null is left out of the
	 * object rather than sent as null.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("registration_id", mRegistrationId);
		json.put("uid", mUid);
		json.put("bundle", mBundle);
		json.put("type", mType);
		return json;
	}
}
