package com.sydelix.account.parsers;

import com.sydelix.account.model.OnlineUserResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineUserParser implements Parser<OnlineUserResponse> {

	@Override
	public OnlineUserResponse parse(JSONObject json) throws JSONException {
		OnlineUserResponse obj = new OnlineUserResponse();
		// Checking has() first keeps an absent key from throwing JSONException, and the field then
		// stays null.
		if (json.has("sdk_chk_type")) {
			obj.setSdkChkType(json.getString("sdk_chk_type"));
		}

		if (json.has("error_msg")) {
			obj.setErrorMsg(json.getString("error_msg"));
		}
		return obj;
	}
}
