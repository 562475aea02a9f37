package org.jivesoftware.smack;

/**
 * Stand-in for the XMPP client library (asmack/Smack): a failed connect or login.
 */
public class XMPPException extends Exception {
	public XMPPException(String message, Throwable cause) {
		super(message, cause);
	}
}
