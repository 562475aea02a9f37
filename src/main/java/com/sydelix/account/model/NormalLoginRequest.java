package com.sydelix.account.model;

/**
 * The fields of a login with login id and password, as RalnevanHttpApiImpl.normalLogin sends
 * them. Nothing in the SDK builds one, so the fields stay unset.
 */
public class NormalLoginRequest {

	/**
	 * No setter or constructor assigns these fields, so every getter returns null and a request
	 * built from one carries no credentials.
	 */
	private String imsi = null;
	private String imei = null;
	private String mac = null;
	private String token = null;
	private String loginId = null;
	private String loginPassword = null;

	public String getImsi() {
		return imsi;
	}

	public String getImei() {
		return imei;
	}

	public String getMac() {
		return mac;
	}

	public String getToken() {
		return token;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getLoginPassword() {
		return loginPassword;
	}
}
