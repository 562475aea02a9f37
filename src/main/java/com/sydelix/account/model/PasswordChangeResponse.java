/*
 * Holds the result of a password-change call: a check-type string, two constants that name success
 * and failure values, and an error message; both fields stay null until their setters run.
 */
package com.sydelix.account.model;

public class PasswordChangeResponse implements BaseType {

	private String sdkChkType = null;
	public static final String PSCHG_SUCC = "pschg_succ";
    public static final String PSCHG_FAIL = "pschg_fail";
    
    private String errorMsg = null;
    
	public String getSdkChkType() {
		return sdkChkType;
	}

	public void setSdkChkType(String sdkChkType) {
		this.sdkChkType = sdkChkType;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
}
