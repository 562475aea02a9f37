/*
 * Wraps a sent notification's sender id, published timestamp and payload, reading and writing them
 * as JSON with the payload nested under the key payload.
 */
package com.ralnevan.android.social.common;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationResponse {

	/**
	 * Stored as id but read and written under the JSON key senderId.
	 */
	private String _id = "";
	private String _publishedTimestamp = "";
	private RemoteNotificationPayload _payload = new RemoteNotificationPayload();

	public RemoteNotificationResponse() {
	}

	public RemoteNotificationResponse(String id, String publishedTimestamp, RemoteNotificationPayload payload) {
		_id = id;
		_publishedTimestamp = publishedTimestamp;
		_payload = payload;
	}

	public RemoteNotificationResponse(JSONObject object) {
		fromJsonObject(object);
	}

	public void fromJsonObject(JSONObject object) {
		_id = object.optString("senderId");
		_publishedTimestamp = object.optString("published");
		// A fresh payload replaces the old one before parsing, so a missing or non-object payload
		// leaves an empty payload rather than the previous one.
		_payload = new RemoteNotificationPayload();
		if (object.optJSONObject("payload") != null) {
			_payload.fromJsonObject(object.optJSONObject("payload"));
		}
	}

	public JSONObject toJsonObject() {
		JSONObject object = new JSONObject();
		try {
			// All three keys are always written, empty strings included.
			object.put("senderId", _id);
			object.put("published", _publishedTimestamp);
			object.put("payload", _payload.toJsonObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public String getId() {
		return _id;
	}

	public RemoteNotificationPayload getPayload() {
		return _payload;
	}

	public String getPublishedTimestamp() {
		return _publishedTimestamp;
	}

	public void setId(String id) {
		_id = id;
	}

	public void setPayload(RemoteNotificationPayload payload) {
		_payload = payload;
	}

	public void setPublishedTimestamp(String publishedTimestamp) {
		_publishedTimestamp = publishedTimestamp;
	}

	@Override
	public String toString() {
		return "RemoteNotificationResponse senderId[" + _id + "] publishedTimestamp[" + _publishedTimestamp
				+ "] payload[" + _payload.toString() + "]";
	}
}
