package com.sydelix.account.model;

import com.ralnevan.android.cn.GlobalVAR;

/**
 * The user of an online report; the logged-in user unless the caller sets another.
 */
public class OnlineUserRequest {

	private String userId = null;

	public OnlineUserRequest() {
		this.userId = GlobalVAR.userid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
