/*
 * Builds the signed payload for a password-change call. The constructor copies the device
 * identifiers from GlobalVAR, and setLoginName supplies the account name afterwards. The first
 * call to either getStr or getSig joins the fields into a query string, Base64-encodes it and
 * takes an MD5 of the Base64 text. Both values are then cached together, so the login name must be
 * set before either getter runs; later changes are ignored.
 */
package com.sydelix.account.model;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

public class PasswordChangeRequest {
	
	private static final String TAG = "PasswordChangeRequest";
	
	private String imsi = null;
	private String imei = null;
	private String mac = null;
	private String loginName = null;
	
	private String encodedParams = null;
	private String sig = null;
	
	public PasswordChangeRequest() {
		this.imsi = GlobalVAR.imsi;
		this.imei = GlobalVAR.imei;
		this.mac = GlobalVAR.mac;
	}
	
	/**
	 * Builds the keys in a fixed order (imsi, imei, mac, login_name) joined by '&', with each
	 * value passed through Utility.toParamStr.
	 */
	public String buildStrParameters() {
		String strParameters = "";
		strParameters += "imsi=";
		strParameters += Utility.toParamStr(imsi);
		strParameters += "&imei=";
		strParameters += Utility.toParamStr(imei);
		strParameters +="&mac=";
		strParameters +=Utility.toParamStr(mac);
		strParameters +="&login_name="; 
		strParameters += Utility.toParamStr(loginName);
		
		MLog.d(TAG, "wdp--"+strParameters);
		return strParameters;
	}
	
	
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	
	public String getStr() {
		// Because a null encodedParams is the only "not yet built" marker, str and sig are always
		// filled together in one step.
		if (encodedParams == null) {
			this.encodedParams = Utility.buildBase64(this.buildStrParameters());
			this.sig = Utility.buildMD5(this.encodedParams);
		}
		return encodedParams;
	}
	
	public String getSig() {
		if (encodedParams == null) {
			this.encodedParams = Utility.buildBase64(this.buildStrParameters());
			this.sig = Utility.buildMD5(this.encodedParams);
		}
		return sig;
	}
}
