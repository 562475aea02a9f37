package com.sydelix.account.parsers;

import com.sydelix.account.model.PasswordChangeResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChangeParser implements Parser<PasswordChangeResponse> {

	@Override
	public PasswordChangeResponse parse(JSONObject json) throws JSONException {
		PasswordChangeResponse obj = new PasswordChangeResponse();
		// Absent keys are skipped, so their setters are never called. The response keeps whatever
		// it held when it was built.
		if (json.has("sdk_chk_type")) {
			obj.setSdkChkType(json.getString("sdk_chk_type"));
		}

		if (json.has("error_msg")) {
			obj.setErrorMsg(json.getString("error_msg"));
		}
		return obj;
	}
}
