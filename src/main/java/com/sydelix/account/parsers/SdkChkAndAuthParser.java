/*
 * Turns the JSON from an SDK check-and-authorize call into an SdkChkAndAuthResponse by copying
 * each known key into its setter. A key missing from the JSON leaves that field at its default.
 * For example, a missing chg_flg keeps isModified true and a missing naked_flag keeps "0". Every
 * value is read with getString, so a numeric or boolean field arrives as its text form.
 */
package com.sydelix.account.parsers;

import com.sydelix.account.model.SdkChkAndAuthResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkChkAndAuthParser extends SdkChkParser {

	/**
	 * Only the OAuth and app_info key names are public constants; the other keys are written
	 * inline below.
	 */
	public final static String OAUTH_TOKEN = "oauth_token";

	public final static String OAUTH_TOKEN_SECRET = "oauth_token_secret";

	public final static String OAUTH_EXPIRES_IN = "oauth_expires_in";

	public final static String APP_INFO = "app_info";
	
	/**
	 * Narrows the return type to SdkChkAndAuthResponse, so callers get the auth fields without a
	 * cast.
	 */
	@Override
	public SdkChkAndAuthResponse parse(JSONObject json) throws JSONException {
		SdkChkAndAuthResponse obj = new SdkChkAndAuthResponse();
		if (json.has("sdk_chk_type")) {
			obj.setSdkChkType(json.getString("sdk_chk_type"));
		}

		if (json.has("token")) {
			obj.setToken(json.getString("token"));
		}

		if (json.has("user_id")) {
			obj.setUserId(json.getString("user_id"));
		}

		if (json.has("user_name")) {
			obj.setUsername(json.getString("user_name"));
		}
		
		if (json.has("login_id")) {
			obj.setLoginId(json.getString("login_id"));
		}
		
		if (json.has("login_pw")) {
			obj.setLoginPassword(json.getString("login_pw"));
		}
		
		// chg_flg feeds isModified, and only the text "0" marks the response as unmodified.
		if (json.has("chg_flg")) {
			obj.setChangeFlag(json.getString("chg_flg"));
		}
		
		if (json.has("view_url")) {
			obj.setViewURL(json.getString("view_url"));
		}
		
		if (json.has("btn_url")) {
			obj.setBtnURL(json.getString("btn_url"));
		}
		
		if (json.has(OAUTH_TOKEN)) {
			obj.setAuthToken(json.getString(OAUTH_TOKEN));
		}

		if (json.has(OAUTH_TOKEN_SECRET)) {
			obj.setAuthTokenSecret(json.getString(OAUTH_TOKEN_SECRET));
		}

		if (json.has(OAUTH_EXPIRES_IN)) {
			obj.setExpires(json.getString(OAUTH_EXPIRES_IN));
		}

		if (json.has(APP_INFO)) {
			obj.setAppInfo(json.getString(APP_INFO));
		}
		
		if (json.has("resume_pop_flag")) {
			obj.setResumeAdFlag(json.getString("resume_pop_flag"));
		}
		
		// The only camelCase key; has() is case-sensitive, so the JSON must match this spelling
		// exactly.
		if (json.has("credentialsInfo")) {
			obj.setCredentialsInfo(json.getString("credentialsInfo"));
		}
		
		if (json.has("advertise")) {
			obj.setAdvertiseInfo(json.getString("advertise"));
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
		
		// Never returns null: an empty JSON object yields a response holding only defaults.
		return obj;
	}

}
