/*
 * Abstract source of server settings (region, server mode, URLs and host), reached through one
 * static instance. setInstance must supply a concrete subclass before getInstance, which otherwise
 * throws SDKException.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class ServerConfig {
	
	private static ServerConfig sInstance = null;
	
	public abstract Ralnevan.Region getRegion();
	
	public static ServerConfig getInstance() throws SDKException {
		if (sInstance == null) {
			throw new SDKException("ServerConfig is not initialized yet.");
		}
		return sInstance;
	}
	
	public static void setInstance(ServerConfig instance) {
		sInstance = instance;
	}

	public abstract Ralnevan.ServerMode getServerMode();

	public abstract String getIabApiUrl();

	public abstract String getWebUrl();

	public abstract String getSslWebUrl();

	public abstract String getWebHost();
	
	public abstract void refresh();
}
