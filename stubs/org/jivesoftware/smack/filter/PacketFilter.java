package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Stand-in for the XMPP client library (asmack/Smack): picks the packets a listener gets.
 */
public interface PacketFilter {
	public boolean accept(Packet packet);
}
