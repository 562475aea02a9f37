/*
 * Builds the signed parameters for an SSO login call in its constructor. It takes the stored token
 * and the device and app values from GlobalVAR and joins them into a query-style string. It then
 * Base64-encodes that string and signs the encoded text with a 16-character MD5 prefix. getStr and
 * getSig return these fixed results, so later changes to GlobalVAR or the token need a new
 * instance.
 */
package com.sydelix.account.model;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

public class SsoLoginRequest {
	private static final String TAG = "SdkChkRequest";

	private String imsi = null;

	private String imei = null;

	private String mac = null;

	private String token = null;

	private String affcode = null;
	
	private String appVersion = null;

	private String gameId = null;

	private int deviceId = 0;
	
	private String base64Params=null;
	
	private String sig = null;

	public SsoLoginRequest() {
		// Utility.getToken reads the token file from external storage on every call and gives ""
		// when there is no file or no token.
		this.token = Utility.getToken();
		this.imsi = GlobalVAR.imsi;
		this.imei = GlobalVAR.imei;
		this.mac = GlobalVAR.mac;
		this.deviceId = GlobalVAR.deviceId;
		this.affcode = GlobalVAR.affcode;
		this.appVersion = GlobalVAR.appVersion;
		this.gameId = GlobalVAR.gameId;
		// All fields must be assigned before this call. The signature is then taken over the
		// Base64 text, not the raw parameter string.
		base64Params = Utility.buildBase64(buildStrParameters());
		sig = Utility.buildMD5(base64Params);
	}

	/**
	 * Each value passes through toParamStr, so null becomes empty and surrounding spaces are
	 * trimmed. Example: a null imsi and a deviceId of 0 give "imsi=&imei=…&device_id=0", with the
	 * keys always in this order.
	 */
	public String buildStrParameters() {

		String paramsStr = "";
		paramsStr += "imsi=";
		paramsStr += Utility.toParamStr(this.imsi);
		paramsStr += "&imei=";
		paramsStr += Utility.toParamStr(this.imei);
		paramsStr += "&mac=";
		paramsStr += Utility.toParamStr(this.mac);
		paramsStr += "&token=";
		paramsStr += Utility.toParamStr(this.token);
		paramsStr += "&aff_code=";
		paramsStr += Utility.toParamStr(this.affcode);
		paramsStr += "&app_ver=";
		paramsStr += Utility.toParamStr(this.appVersion);
		paramsStr += "&game_id=";
		paramsStr += Utility.toParamStr(this.gameId);
		paramsStr += "&device_id=";
		paramsStr += Utility.toParamStr(this.getDeviceIdStr());
		
		MLog.d(TAG, "wdp--parameters built");
		return paramsStr;

	}
	
	public String getStr(){
		return base64Params;
	}

	public String getSig(){
		return sig;
	}
	
	public String getDeviceIdStr() {
		// The default deviceId of 0 is sent as "0".
		return String.valueOf(this.deviceId);
	}
}
