/*
 * Holds one push-notification payload and converts it to and from JSON. All text fields start as
 * empty strings, and fromJsonObject fills them with optString, so missing keys read as empty.
 * toJsonObject always writes message and writes the other fields only when non-empty.
 * RemoteNotification.send and RemoteNotificationResponse use these two methods to carry the
 * payload.
 */
package com.ralnevan.android.social.common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationPayload {

	private String _message = "";
	private String _collapseKey = "";
	private String _style = "";
	private String _sound = "";
	private String _iconUrl = "";
	private String _id = "";

	/**
	 * Hashtable rejects null keys and values and has no defined iteration order, so the order of
	 * extras in the JSON output and in toString is unspecified.
	 */
	private Map<String, String> _extras = new Hashtable<String, String>();

	public RemoteNotificationPayload() {
	}

	public RemoteNotificationPayload(String message) {
		_message = message;
	}

	public RemoteNotificationPayload(JSONObject object) {
		fromJsonObject(object);
	}

	public void fromJsonObject(JSONObject object) {
		_message = object.optString("message");
		_collapseKey = object.optString("collapseKey");
		_style =  object.optString("style");
		_sound = object.optString("sound");
		_iconUrl = object.optString("iconUrl");
		_id = object.optString("id");
		// Extras are added to the existing map without clearing it, so reading into a filled
		// object keeps earlier extras. A JSONException stops the loop but keeps the entries read
		// before it.
		try {
			JSONObject extras = object.optJSONObject("extras");
			if (extras != null) {
				Iterator<String> iter = extras.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = extras.getString(key);
					_extras.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJsonObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("message", _message);
			// collapseKey, iconUrl, sound, style and id must not be null here, since length() is
			// called on each and only JSONException is caught.
			if (_collapseKey.length() > 0) {
				object.put("collapseKey", _collapseKey);
			}
			if (_iconUrl.length() > 0) {
				object.put("iconUrl", _iconUrl);
			}
			if (_sound.length() > 0) {
				object.put("sound", _sound);
			}
			if (_style.length() > 0) {
				object.put("style", _style);
			}
			if (_id.length() > 0) {
				object.put("id", _id);
			} else {
				//no id set: default the style to 'normal' if an icon was provided
				if((_style.length() == 0) && (_iconUrl.length() > 0)) {
					object.put("style", "normal");
				}				
			}
			
			if (_extras.size() > 0) {
				JSONObject extrasObject = new JSONObject();
				Iterator<String> iter = _extras.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = _extras.get(key);
					extrasObject.put(key, value);
				}
				object.put("extras", extrasObject);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public String getMessage() {
		return _message;
	}
	public String getCollapseKey() {
		return _collapseKey;
	}
	public String getStyle() {
		return _style;
	}
	public String getSound() {
		return _sound;
	}
	public void setSound(String sound) {
		_sound = sound;
	}
	public String getIconUrl() {
		return _iconUrl;
	}
	/**
	 * Returns the live map, so changes by the caller show up in later JSON output. setExtras
	 * likewise keeps the caller's map by reference.
	 */
	public Map<String, String> getExtras() {
		return _extras;
	}
	public void setMessage(String message) {
		_message = message;
	}
	public void setCollapseKey(String collapseKey) {
		_collapseKey = collapseKey;
	}
	public void setStyle(String style) {
		_style = style;
	}
	public void setIconUrl(String iconUrl) {
		_iconUrl = iconUrl;
	}
	public void setExtras(Map<String, String> extras) {
		_extras = extras;
	}
	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}	

	@Override
	public String toString() {
		// Extras print as {key:value,key:value}; sound is not part of this text.
		StringBuffer extrasStr = new StringBuffer();
		extrasStr.append("{");
		Iterator<String> iter = _extras.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = _extras.get(key);
			extrasStr.append(key + ":" + value);
			if (iter.hasNext()) {
				extrasStr.append(",");
			}
		}
		extrasStr.append("}");

		return "RemoteNotificationPayload message[" + _message + "] collapseKey[" + _collapseKey
				+ "] style[" + _style + "] iconUrl[" + _iconUrl + "] id[" + _id + "] extras[" + extrasStr.toString() + "]";
	}
}
