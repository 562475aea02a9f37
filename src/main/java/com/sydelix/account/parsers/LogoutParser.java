package com.sydelix.account.parsers;

import com.sydelix.account.model.LogoutResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutParser implements Parser<LogoutResponse> {

	@Override
	public LogoutResponse parse(JSONObject json) throws JSONException {
		LogoutResponse obj = new LogoutResponse();
		// Each key is optional. An absent key leaves its field null instead of throwing.
		if (json.has("sdk_chk_type")) {
			obj.setSdkChkType(json.getString("sdk_chk_type"));
		}

		if (json.has("error_msg")) {
			obj.setErrorMsg(json.getString("error_msg"));
		}
		return obj;
	}
}
