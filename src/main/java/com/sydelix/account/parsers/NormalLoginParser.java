package com.sydelix.account.parsers;

import com.sydelix.account.model.NormalLoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalLoginParser extends SdkChkParser {

	@Override
	public NormalLoginResponse parse(JSONObject json) throws JSONException {
		// Uses the shared account-check fields of SdkChkParser to fill a NormalLoginResponse.
		return parse(json, new NormalLoginResponse());
	}
}
