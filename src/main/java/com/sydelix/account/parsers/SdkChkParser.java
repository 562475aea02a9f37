package com.sydelix.account.parsers;

import com.sydelix.account.model.SdkChkResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the account check answer. The login, register and SSO login answers carry the same
 * fields, so their parsers fill their own response through parse(json, obj).
 */
public class SdkChkParser implements Parser<SdkChkResponse> {

	@Override
	public SdkChkResponse parse(JSONObject json) throws JSONException {
		// The shared fill with a plain SdkChkResponse.
		return parse(json, new SdkChkResponse());
	}

	/**
	 * Generic over the response type, so each subclass gets its own type back without a cast.
	 * Every key is optional, and an absent key leaves its field untouched.
	 */
	protected <T extends SdkChkResponse> T parse(JSONObject json, T obj) throws JSONException {
		if (json.has("sdk_chk_type")) {
			obj.setSdkChkType(json.getString("sdk_chk_type"));
		}

		if (json.has("token")) {
			obj.setToken(json.getString("token"));
		}

		if (json.has("user_id")) {
			obj.setUserId(json.getString("user_id"));
		}

		// The server's key here is user_name. Sso writes and reads "username", so the two JSON
		// forms do not match.
		if (json.has("user_name")) {
			obj.setUsername(json.getString("user_name"));
		}

		if (json.has("login_id")) {
			obj.setLoginId(json.getString("login_id"));
		}

		if (json.has("login_pw")) {
			obj.setLoginPassword(json.getString("login_pw"));
		}

		if (json.has("chg_flg")) {
			obj.setChangeFlag(json.getString("chg_flg"));
		}

		if (json.has("view_url")) {
			obj.setViewURL(json.getString("view_url"));
		}

		if (json.has("btn_url")) {
			obj.setBtnURL(json.getString("btn_url"));
		}

		if (json.has("strong_channel")) {
			obj.setStrongChannel(json.getString("strong_channel"));
		}

		if (json.has("redirect_url")) {
			obj.setRedirectUrl(json.getString("redirect_url"));
		}

		if (json.has("naked_flag")) {
			obj.setNakedFlag(json.getString("naked_flag"));
		}

		return obj;
	}
}
