package com.brarofen.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This flattens a JSON object into strings, one entry per top-level key.
 */
public class JsonUtil {

	/**
	 * The top-level members of a JSON object as text; a JSON null becomes null. Throws when the
	 * text is not a JSON object.
	 */
	public static Map<String, String> json2map(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		Map<String, String> map = new HashMap<String, String>();
		Iterator<?> keys = obj.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			// Nested objects and arrays come back as their JSON text, and numbers and booleans
			// through toString. {"a":1,"b":null} gives a="1", b=null.
			map.put(key, obj.isNull(key) ? null : obj.get(key).toString());
		}
		return map;
	}
}
