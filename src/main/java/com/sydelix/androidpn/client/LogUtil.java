/*
 * Builds log tags by putting a fixed prefix before a class's simple name.
 */
package com.sydelix.androidpn.client;

public class LogUtil {

	/**
	 * For ServiceManager.class this gives "Androidpn_ServiceManager".
	 */
	public static String makeLogTag(Class cls) {
        return "Androidpn_" + cls.getSimpleName();
    }

}
