package com.ralnevan.android.utils;

/**
 * The kind of SDK this is, sent to the servers as the SP_SDK_TYPE cookie ("native-android").
 */
public class UserAgentConfig {
	/**
	 * A fixed value that does not depend on the region or the instance.
	 */
	private static final String TARGET = "native";

	public String getTarget() {
		return TARGET;
	}
}
