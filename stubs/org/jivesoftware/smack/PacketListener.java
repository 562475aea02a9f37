package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/**
 * Stand-in for the XMPP client library (asmack/Smack): receives the packets of a connection.
 */
public interface PacketListener {
	public void processPacket(Packet packet);
}
