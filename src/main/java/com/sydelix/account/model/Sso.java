package com.sydelix.account.model;

import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single sign-on token of the logged-in account, with its user id and name. toString() gives
 * the one-line form that is saved to the token file, and initialSso reads it back.
 */
public class Sso {
	private static final String TAG = "Sso";

	private String token = null;

	private String userId = null;

	private String username = null;

	public Sso() {
	}

	public Sso(String token, String userId, String username) {
		this.token = token;
		this.userId = userId;
		this.username = username;
	}

	/**
	 * Reads the form written by toString(); text that does not parse leaves the fields unset.
	 */
	public void initialSso(String content) {
		try {
			JSONObject json = new JSONObject(content);
			// A key that is absent gives null. This matches toString, which leaves out fields that
			// are null.
			this.token = json.optString("token", null);
			this.userId = json.optString("user_id", null);
			this.username = json.optString("username", null);
		} catch (JSONException e) {
			// Parsing fails before any field is assigned, so the fields keep their earlier values.
			// For a new Sso those values are null.
			MLog.e(TAG, "unreadable sso token: " + e.getMessage());
		}
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			// put with a null value removes the key, so an unset field is absent from the text and
			// reads back as null.
			json.put("token", token);
			json.put("user_id", userId);
			json.put("username", username);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
		return json.toString();
	}
}
