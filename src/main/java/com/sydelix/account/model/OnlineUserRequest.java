package com.sydelix.account.model;

/**
 * The user of an online report, as RalnevanHttpApiImpl.onlineUser sends it. Nothing in the SDK
 * builds one, so the user id stays unset.
 */
public class OnlineUserRequest {

	/**
	 * Never assigned, so getUserId always returns null.
	 */
	private String userId = null;

	public String getUserId() {
		return userId;
	}
}
