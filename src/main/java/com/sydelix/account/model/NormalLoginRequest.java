package com.sydelix.account.model;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.GlobalVAR;

/**
 * The fields of a login with login id and password. The device ids and the saved SSO token are
 * copied at construction; the login id and password are set by the caller.
 */
public class NormalLoginRequest {

	private String imsi = null;
	private String imei = null;
	private String mac = null;
	private String token = null;
	private String loginId = null;
	private String loginPassword = null;

	public NormalLoginRequest() {
		this.token = Utility.getToken();
		this.imsi = GlobalVAR.imsi;
		this.imei = GlobalVAR.imei;
		this.mac = GlobalVAR.mac;
	}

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

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}
}
