package org.jivesoftware.smack;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

import standin.PushServer;

/**
 * Stand-in for the XMPP client library (asmack/Smack): a connection to the push server. connect
 * resolves the server's host name (stubs/hosts), login opens a session on the stand-in push server
 * (standin.PushServer), which hands this connection the messages sent to its user.
 */
public class XMPPConnection {
	private final ConnectionConfiguration config;
	private final Map<PacketListener, PacketFilter> listeners = new LinkedHashMap<PacketListener, PacketFilter>();
	private boolean connected;

	public XMPPConnection(ConnectionConfiguration config) {
		this.config = config;
	}

	public void connect() throws XMPPException {
		try {
			InetAddress.getByName(config.getHost());
		} catch (UnknownHostException e) {
			throw new XMPPException("unknown host " + config.getHost(), e);
		}
		// Only resolves the host; Smack would open the socket here.
		connected = true;
	}

	public void login(String username, String password) throws XMPPException {
		if (!connected) {
			throw new XMPPException("Not connected to server.", null);
		}
		if (!PushServer.login(username, password, this)) {
			throw new XMPPException("not-authorized", null);
		}
	}

	public synchronized void addPacketListener(PacketListener listener, PacketFilter filter) {
		listeners.put(listener, filter);
	}

	public void disconnect() {
		PushServer.logout(this);
		connected = false;
	}

	/**
	 * Called by the stand-in server: hands the packet to each listener whose filter takes it.
	 */
	public void deliver(Packet packet) {
		Map<PacketListener, PacketFilter> copy;
		synchronized (this) {
			copy = new LinkedHashMap<PacketListener, PacketFilter>(listeners);
		}
		for (Map.Entry<PacketListener, PacketFilter> entry : copy.entrySet()) {
			if (entry.getValue() == null || entry.getValue().accept(packet)) {
				entry.getKey().processPacket(packet);
			}
		}
	}
}
