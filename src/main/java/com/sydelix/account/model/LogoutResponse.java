package com.sydelix.account.model;

/**
 * The answer to the logout (/_api_lgout): its result type and, on failure, the server's message.
 */
public class LogoutResponse implements BaseType {

	/**
	 * Both fields stay null when the answer lacks the key.
	 */
	private String sdkChkType = null;

	private String errorMsg = null;

	public void setSdkChkType(String sdkChkType) {
		this.sdkChkType = sdkChkType;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
