package com.sydelix.account.parsers;

import com.sydelix.account.model.SsoLoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoLoginParser extends SdkChkParser {

	@Override
	public SsoLoginResponse parse(JSONObject json) throws JSONException {
		// Uses the shared account-check fields to fill an SsoLoginResponse.
		return parse(json, new SsoLoginResponse());
	}
}
