package com.sydelix.androidpn.client;

import com.ralnevan.android.utils.MLog;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps the connection to the XMPP push server while it runs. Started after a CN login through
 * ServiceManager, which also restarts it on a timer.
 */
public class NotificationService extends Service {

	private static final String LOGTAG = LogUtil.makeLogTag(NotificationService.class);

	/**
	 * Broadcast that ReconnectionReceiver handles: its SESSION_ID extra "disconnect" disconnects,
	 * anything else logs in again with the current login cookie.
	 */
	public static final String ACTION_RECONNECTION = "com.sydelix.androidpn.client.RECONNECTION";

	private XmppManager xmppManager;

	private ReconnectionReceiver reconnectionReceiver;

	public static void startService(Context context) {
		new ServiceManager(context).startService(true);
	}

	public static Intent getIntent(Context context) {
		return new Intent(context, NotificationService.class);
	}

	@Override
	public void onCreate() {
		MLog.d(LOGTAG, "onCreate()...");
		xmppManager = new XmppManager(this);
		reconnectionReceiver = new ReconnectionReceiver(this);
		// Registered here and unregistered in onDestroy, once per service instance.
		registerReceiver(reconnectionReceiver, new IntentFilter(ACTION_RECONNECTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MLog.d(LOGTAG, "onStartCommand()...");
		// Runs on every start. login returns at once while connected, so repeated starts open no
		// second connection.
		xmppManager.connect();
		// After the system kills the service, it recreates it and calls onStartCommand again,
		// possibly with a null intent. The intent is not used here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		MLog.d(LOGTAG, "onDestroy()...");
		// Unregistered before the disconnect, so a reconnection broadcast can no longer start a
		// login during teardown.
		unregisterReceiver(reconnectionReceiver);
		xmppManager.disconnect();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	public XmppManager getXmppManager() {
		return xmppManager;
	}
}
