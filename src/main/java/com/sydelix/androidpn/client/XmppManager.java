package com.sydelix.androidpn.client;

import com.ralnevan.android.utils.MLog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * The connection of NotificationService to the XMPP push server, set up from the settings that
 * ServiceManager saved in "client_preferences". The user name is appId + "," + the login cookie
 * (Utility.getLoginUsername); each message body the server sends is a notification and goes to
 * NotificationReceiver as NOTIFICATION_MESSAGE.
 */
public class XmppManager {

	private static final String LOGTAG = LogUtil.makeLogTag(XmppManager.class);

	private Context context;

	private String xmppHost;

	private int xmppPort;

	private String apiKey;

	private String cookieDomain;

	private String appId;

	private XMPPConnection connection;

	public XmppManager(NotificationService notificationService) {
		context = notificationService;
		// Must be the same file name as PreferencesUtils.PREFERENCES_NAME.
		SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		xmppHost = sharedPrefs.getString("XMPP_HOST", "127.0.0.1");
		// getInt throws ClassCastException if the port was stored as a String.
		xmppPort = sharedPrefs.getInt("XMPP_PORT", 5222);
		apiKey = sharedPrefs.getString("API_KEY", "");
		cookieDomain = sharedPrefs.getString("XMPP_COOKIE_DOMAIN", "");
		// The settings are read once. Settings saved later apply only to a new XmppManager.
		appId = sharedPrefs.getString("XMPP_APPID", "");
	}

	public String getCookieDomain() {
		return cookieDomain;
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * Connects and logs in on a new thread; does nothing while logged in.
	 */
	public void connect() {
		// The network work stays off the caller's thread. onStartCommand runs on the main thread,
		// where network access throws.
		new Thread() {
			public void run() {
				login();
			}
		}.start();
	}

	/**
	 * Logs in again on a new thread, so a changed login cookie gives the new user name.
	 */
	public void reregisterAccount() {
		new Thread() {
			public void run() {
				// Disconnects first so that login finds no connection and does not return early.
				// Both steps run on the same thread, in this order.
				disconnect();
				login();
			}
		}.start();
	}

	/**
	 * disconnect and login both lock this object, so they never interleave, and a connect during a
	 * disconnect waits for it.
	 */
	public synchronized void disconnect() {
		MLog.d(LOGTAG, "disconnect()...");
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	private synchronized void login() {
		// Keeps at most one connection per manager.
		if (connection != null) {
			return;
		}
		String username = Utility.getLoginUsername(this);
		XMPPConnection newConnection = new XMPPConnection(new ConnectionConfiguration(xmppHost, xmppPort));
		try {
			newConnection.connect();
			// The listener is added before login so that messages arriving right after login are
			// not missed. The null filter lets every packet through.
			newConnection.addPacketListener(new PacketListener() {
				public void processPacket(Packet packet) {
					// Only Message packets count. A message without a body passes null on.
					if (packet instanceof Message) {
						// This runs on Smack's listener thread, so onNotification and the listener
						// run off the main thread.
						onNotification(((Message) packet).getBody());
					}
				}
			}, null);
			newConnection.login(username, apiKey);
			// Assigned only after login succeeds. A failed attempt leaves it null, and the next
			// connect tries again.
			connection = newConnection;
			MLog.i(LOGTAG, "logged in to " + xmppHost + ":" + xmppPort);
		} catch (XMPPException e) {
			MLog.e(LOGTAG, "login failed: " + e.getMessage());
			// Closes the half-opened connection so that its socket is not left open.
			newConnection.disconnect();
		}
	}

	private void onNotification(String message) {
		MLog.d(LOGTAG, "notification: " + message);
		Utility.saveNotificationTime(context);
		// The listener sees the message before NotificationReceiver shows it.
		if (ServiceManager.notificationListener != null) {
			ServiceManager.notificationListener.onNotification(message);
		}
		Intent intent = new Intent();
		intent.putExtra("NOTIFICATION_MESSAGE", message);
		NotificationReceiver.onReceive(context, intent);
	}
}
