package com.sydelix.account.model;

import com.ralnevan.android.cn.GlobalVAR;

/**
 * The fields of the registration of a new account. The device and game values are copied at
 * construction; the nickname and sex are set by the caller.
 */
public class RegisterRequest {

	private String imsi = null;
	private String imei = null;
	private String mac = null;
	private String serialno = null;
	private String androidId = null;
	private String affcode = null;
	private String appVersion = null;
	private String gameId = null;
	private int deviceId = 0;
	private String nickName = null;
	private int sex = 0;

	public RegisterRequest() {
		this.imsi = GlobalVAR.imsi;
		this.imei = GlobalVAR.imei;
		this.mac = GlobalVAR.mac;
		this.serialno = GlobalVAR.serialno;
		this.androidId = GlobalVAR.androidId;
		this.affcode = GlobalVAR.affcode;
		this.appVersion = GlobalVAR.appVersion;
		this.gameId = GlobalVAR.gameId;
		this.deviceId = GlobalVAR.deviceId;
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

	public String getSerialno() {
		return serialno;
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getAffcode() {
		return affcode;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getGameId() {
		return gameId;
	}

	public String getDeviceIdStr() {
		return String.valueOf(this.deviceId);
	}

	public String getNickNmae() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getSexStr() {
		return String.valueOf(this.sex);
	}

	public void setSex(int sex) {
		this.sex = sex;
	}
}
