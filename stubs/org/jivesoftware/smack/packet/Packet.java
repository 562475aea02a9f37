package org.jivesoftware.smack.packet;

/**
 * Stand-in for the XMPP client library (asmack/Smack): a stanza.
 */
public abstract class Packet {
}
