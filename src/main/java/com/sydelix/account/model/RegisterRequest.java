package com.sydelix.account.model;

/**
 * The fields of the registration of a new account, as RalnevanHttpApiImpl.register sends them.
 * Nothing in the SDK builds one, so the fields stay unset.
 */
public class RegisterRequest {

	/**
	 * Nothing assigns these String fields, so each getter returns null.
	 */
	private String imsi = null;
	private String imei = null;
	private String mac = null;
	private String serialno = null;
	private String androidId = null;
	private String affcode = null;
	private String appVersion = null;
	private String gameId = null;
	/**
	 * deviceId and sex are ints that go out as text. Never assigned, they read "0", not null.
	 */
	private int deviceId = 0;
	private String nickName = null;
	private int sex = 0;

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

	public String getSexStr() {
		return String.valueOf(this.sex);
	}
}
