package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Stand-in for the push servers: GCM (registration ids and messages, answered through the
 * broadcasts the app's manifest receivers get) and the XMPP push server of the CN push client
 * (sessions of logged-in users, each sent message handed to the user's connection). It delivers in
 * this process what a test or a run hands it.
 */
public class PushServer {
	private static final Map<String, String> sRegistrations = new LinkedHashMap<String, String>();
	private static final Map<XMPPConnection, String> sSessions = new LinkedHashMap<XMPPConnection, String>();

	/**
	 * GCM registration: answers the app with a REGISTRATION broadcast that carries an id made from
	 * the package and the sender id, or the error INVALID_SENDER for an empty sender id.
	 */
	public static void register(Context context, String senderId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setPackage(context.getPackageName());
		if (senderId == null || senderId.length() == 0) {
			intent.putExtra("error", "INVALID_SENDER");
		} else {
			// The id is always the package and sender id joined by a colon, so registering again
			// gives the same id; GCM instead hands out an opaque id from its servers.
			String registrationId = context.getPackageName() + ":" + senderId;
			synchronized (PushServer.class) {
				sRegistrations.put(registrationId, context.getPackageName());
			}
			intent.putExtra("registration_id", registrationId);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * Sends a GCM message: a RECEIVE broadcast to the registered app with the data as extras.
	 * Returns false for an unknown registration id.
	 */
	public static boolean sendGcm(Context context, String registrationId, Bundle data) {
		String packageName;
		synchronized (PushServer.class) {
			packageName = sRegistrations.get(registrationId);
		}
		if (packageName == null) {
			return false;
		}
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.setPackage(packageName);
		intent.putExtras(data);
		context.sendBroadcast(intent);
		return true;
	}

	/**
	 * XMPP login. The user name is "appId,loginCookie"; without a login cookie it is refused.
	 */
	public static synchronized boolean login(String username, String password, XMPPConnection connection) {
		int comma = username.indexOf(',');
		String session = comma < 0 ? "" : username.substring(comma + 1);
		if (session.length() == 0 || session.equals("null")) {
			return false;
		}
		sSessions.put(connection, username);
		return true;
	}

	public static synchronized void logout(XMPPConnection connection) {
		sSessions.remove(connection);
	}

	/** The user names of the open XMPP sessions. */
	public static synchronized List<String> users() {
		return new ArrayList<String>(sSessions.values());
	}

	/**
	 * Sends an XMPP message with the given body to the sessions of a user, or to every session
	 * when username is null. Returns the number of sessions it reached.
	 */
	public static int push(String username, String body) {
		List<XMPPConnection> targets = new ArrayList<XMPPConnection>();
		synchronized (PushServer.class) {
			for (Map.Entry<XMPPConnection, String> session : sSessions.entrySet()) {
				if (username == null || username.equals(session.getValue())) {
					targets.add(session.getKey());
				}
			}
		}
		for (XMPPConnection connection : targets) {
			Message message = new Message();
			message.setBody(body);
			connection.deliver(message);
		}
		return targets.size();
	}
}
