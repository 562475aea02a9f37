package com.sydelix.androidpn.client;

/**
 * The push client's settings for each platform environment (XMP_ENV): SANDBOX, PRODUCTION and
 * RESERVED0 (MSTG). ServiceManager puts them into java.util.Properties, so every value is a String.
 */
public class PropertiesConfig {

	public static final String APIKEY = "1234567890";

	public static final String SANDBOX_COOKIEDOMAIN = "ralnevan.test";
	public static final String SANDBOX_XMPPHOST = "ralnevan.test";
	/**
	 * XmppManager reads XMPP_PORT with getInt, so whoever saves these settings must store the port
	 * as an int, not this String.
	 */
	public static final String SANDBOX_XMPPPORT = "5222";

	public static final String PRODUCTION_COOKIEDOMAIN = "ralnevan.test";
	public static final String PRODUCTION_XMPPHOST = "ralnevan.test";
	public static final String PRODUCTION_XMPPPORT = "5222";

	public static final String MSTG_COOKIEDOMAIN = "ralnevan.test";
	public static final String MSTG_XMPPHOST = "ralnevan.test";
	public static final String MSTG_XMPPPORT = "5222";
}
