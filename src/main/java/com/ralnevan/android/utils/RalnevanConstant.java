package com.ralnevan.android.utils;

/**
 * Shared constant names of the SDK.
 */
public class RalnevanConstant {
	/** Split label of the login timing. */
	public static final String LOGIN_CONSUMING_TIME = "login consuming time";
}
