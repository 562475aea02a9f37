package com.sydelix.account.parsers;

import com.sydelix.account.model.RegisterResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterParser extends SdkChkParser {

	@Override
	public RegisterResponse parse(JSONObject json) throws JSONException {
		// Uses the shared account-check fields to fill a RegisterResponse.
		return parse(json, new RegisterResponse());
	}
}
