package org.jivesoftware.smack.packet;

/**
 * Stand-in for the XMPP client library (asmack/Smack): a message stanza and its body.
 */
public class Message extends Packet {
	private String body;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
