/*
 * Builds the signed payload for an SDK check call. The constructor copies the token, network state
 * and device and app fields from GlobalVAR, joins them into a query string, Base64-encodes it and
 * takes an MD5 of that Base64 text. Keys follow a fixed hand-written order rather than a sorted
 * map, and unlike SdkChkAndAuthRequest there is no channel_id, no shortcut flag and no OAuth step.
 * Both results are computed once at construction; getStr and getSig only return the cached values.
 */
package com.sydelix.account.model;

import android.content.Context;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

public class SdkChkRequest {

	private static final String TAG = "SdkChkRequest";
	
	private String imsi = null;
	private String imei = null;
	private String mac = null;
	private String token = null;
	private String affcode = null;
	private String appVersion = null;
	private String gameId = null;
	/**
	 * The default of 0 is always replaced by GlobalVAR.deviceId in the constructor.
	 */
	private int deviceId = 0;
	private String deviceName = null;
	private String carrier = null;
	private String netstate = null;
	private String platformOs = null;
	private String platformOsVersion = null;
	private String androidId = null;
	private String serialno = null;

	private String encodedParams = null;
	private String sig = null;

	public SdkChkRequest(Context context) {
		this.token = Utility.getToken();
		this.netstate = Utility.getNetworkState(context);
		this.imsi = GlobalVAR.imsi;
		this.imei = GlobalVAR.imei;
		this.mac = GlobalVAR.mac;
		this.deviceId = GlobalVAR.deviceId;
		this.deviceName = GlobalVAR.deviceName;
		this.carrier = GlobalVAR.carrier;
		this.platformOs = GlobalVAR.platformOs;
		this.platformOsVersion = GlobalVAR.platformOsVersion;
		this.affcode = GlobalVAR.affcode;
		this.appVersion = GlobalVAR.appVersion;
		this.gameId = GlobalVAR.gameId;
		
		this.androidId = GlobalVAR.androidId;
		this.serialno = GlobalVAR.serialno;
		
		// Runs last, after every field is set, so the encoded string and sig reflect the values
		// copied above.
		this.encodedParams = Utility.buildBase64(this.buildStrParameters());
		this.sig = Utility.buildMD5(this.encodedParams);
	}

	/**
	 * Emits 15 keys in a fixed order joined by '&'; device_id is written as the raw int, and every
	 * other value goes through Utility.toParamStr. Calling this again after construction rebuilds
	 * the string from the current fields but does not change the cached str or sig.
	 */
	public String buildStrParameters() {
		String strParameters = "";
		strParameters += "imsi=";
		strParameters += Utility.toParamStr(this.imsi);
		strParameters += "&imei=";
		strParameters += Utility.toParamStr(this.imei);
		strParameters += "&mac=";
		strParameters += Utility.toParamStr(this.mac);
		strParameters += "&token=";
		strParameters += Utility.toParamStr(this.token);
		strParameters += "&aff_code=";
		strParameters += Utility.toParamStr(this.affcode);
		strParameters += "&app_ver=";
		strParameters += Utility.toParamStr(this.appVersion);
		strParameters += "&game_id=";
		strParameters += Utility.toParamStr(this.gameId);
		strParameters += "&device_id=";
		strParameters += this.deviceId;
		strParameters += "&devicename=";
		strParameters += Utility.toParamStr(this.deviceName);
		strParameters += "&carrier=";
		strParameters += Utility.toParamStr(this.carrier);
		strParameters += "&netstate=";
		strParameters += Utility.toParamStr(this.netstate);
		strParameters += "&os=";
		strParameters += Utility.toParamStr(this.platformOs);
		strParameters += "&osver=";
		strParameters += Utility.toParamStr(this.platformOsVersion);

		strParameters += "&android_id=";
		strParameters += Utility.toParamStr(this.androidId);
		strParameters += "&serialno=";
		strParameters += Utility.toParamStr(this.serialno);

        MLog.d(TAG, "wdp--"+strParameters);
		return strParameters;
	}

	public String getStr() {
		return this.encodedParams;
	}

	public String getSig() {
		return this.sig;
	}
}
