package org.jivesoftware.smack;

/**
 * Stand-in for the XMPP client library (asmack/Smack): the server address of a connection.
 */
public class ConnectionConfiguration {
	private final String host;
	private final int port;

	public ConnectionConfiguration(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
