package com.sydelix.account.parsers;

import com.sydelix.account.model.BaseType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the JSON answer of one account API call into its response type.
 */
public interface Parser<T extends BaseType> {

	/**
	 * May throw JSONException when a value in the answer cannot be read.
	 */
	public T parse(JSONObject json) throws JSONException;
}
