package com.sydelix.androidpn.client;

/**
 * Registered through ServiceManager.registerNotificationListener; XmppManager hands it each
 * notification the push server sends, before the notification is shown.
 */
public interface NotificationListener {

	/**
	 * @param message the notification as the server sent it: the JSON text that
	 * NotificationReceiver passes on as NOTIFICATION_MESSAGE.
	 */
	public void onNotification(String message);
}
