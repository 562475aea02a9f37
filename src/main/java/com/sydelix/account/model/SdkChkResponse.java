/*
 * Holds the server's answer to an SDK check: a type code from the TYPE_* constants, plus the
 * token, user, login, URL and SMS fields a parser fills in. isModified reads changeFlag, and
 * several fields start with non-null defaults so that a response missing those keys still has
 * usable values.
 */
package com.sydelix.account.model;

public class SdkChkResponse implements BaseType {
	/**
	 * Possible values of sdkChkType, as carried by the sdk_chk_type JSON field.
	 */
	public static final String TYPE_LOGIN_COMPLETE = "login_complete";

	public static final String TYPE_PLEASE_LOGIN = "please_login";

	public static final String TYPE_PLEASE_REGIST = "please_regist";

	public static final String TYPE_PLEASE_LOGIN_VIEW = "please_login_view";

	public static final String TYPE_LOGIN_SSO = "sso_login";

	public static final String TYPE_VIEW_URL = "view_url";

	public static final String TYPE_BTN_URL = "btn_url";

	public static final String TYPE_TUTORIAL_LOGIN = "tutorial_login";

	// sdk_chk_type, one of the TYPE_* values
	private String sdkChkType = null;

	// Authentication token
	private String token = null;

	// Sso id
	private String userId = null;

	// Sso username
	private String username = null;

	// login id
	private String loginId = null;

	// login password
	private String loginPassword = null;

	// change Flag, '0': Do not modify, anything else: Modify
	private String changeFlag = "1";

	/**
	 * Starts as "0"; the parser overwrites it only when naked_flag is present in the JSON.
	 */
	private String nakedFlag = "0";

	/**
	 * Starts empty rather than null, so a response without strong_channel still returns a non-null
	 * string.
	 */
	private String strongChannel = "";

	/**
	 * Also starts empty rather than null when the server omits redirect_url.
	 */
	private String redirectUrl = "";

	private String btnURL = null;

	private String viewURL = null;
	
	/**
	 * Read and written through getSMSPhoneNumber and setSMSPhoneNumber rather than accessors named
	 * after the field.
	 */
	private String smsSp = null;
	
	/**
	 * Read and written through getSMSContent and setSMSContent.
	 */
	private String smsCnt = null;
	
	public String getBtnURL() {
		return btnURL;
	}

	public void setBtnURL(String btnURL) {
		this.btnURL = btnURL;
	}

	public String getViewURL() {
		return viewURL;
	}

	public void setViewURL(String viewURL) {
		this.viewURL = viewURL;
	}
	
	public String getSMSPhoneNumber(){
		return smsSp;
	}
	
	public void setSMSPhoneNumber(String smsSp){
		this.smsSp=smsSp;
	}
	
	public String getSMSContent(){
		return smsCnt;
	}
	
	public void setSMSContent(String smsCnt){
		this.smsCnt=smsCnt;
	}

	public String getSdkChkType() {
		return sdkChkType;
	}

	public void setSdkChkType(String sdkChkType) {
		this.sdkChkType = sdkChkType;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLoginId() {
		return this.loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getLoginPassword() {
		return this.loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}

	/**
	 * Returns false only when changeFlag, after trimming, is exactly "0". Null, the default "1" or
	 * any other text gives true. Example: " 0 " gives false and "2" gives true.
	 */
	public boolean isModified() {
		boolean isModified = true;
		if (changeFlag != null) {
			if ("0".equals(changeFlag.trim())) {
				isModified = false;
			}
		}
		return isModified;
	}

	public void setChangeFlag(String changeFlag) {
		this.changeFlag = changeFlag;
	}

	public String getNakedFlag() {
		return nakedFlag;
	}

	public void setNakedFlag(String nakedFlag) {
		this.nakedFlag = nakedFlag;
	}

	public String getStrongChannel() {
		return strongChannel;
	}

	public void setStrongChannel(String strongChannel) {
		this.strongChannel = strongChannel;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}
