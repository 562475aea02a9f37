/*
 * Broadcast receiver that, for each intent, either disconnects or re-registers the XMPP account of
 * the NotificationService it was built with.
 */
package com.sydelix.androidpn.client;

import com.ralnevan.android.utils.MLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A broadcast receiver to handle the reConnection intent.
 *
 */
public class ReconnectionReceiver extends BroadcastReceiver {

    private static final String LOGTAG = LogUtil.makeLogTag(ReconnectionReceiver.class);
    /**
     * Supplies the XmppManager that each broadcast acts on.
     */
    private NotificationService notificationService;

    public ReconnectionReceiver(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        MLog.d(LOGTAG, "ConnectivityReceiver.onReceive()...");
        final String action = intent.getAction();
        MLog.d(LOGTAG, "action=" + action);

        String status = "";
        Bundle b = intent.getExtras();
        // With no extras, or no SESSION_ID extra, status is not "disconnect", so the account is
        // re-registered.
        if (b != null) {
			status = b.getString("SESSION_ID");
		}

        // Only the exact value "disconnect" drops the connection; every other value, null
        // included, re-registers.
        if ("disconnect".equals(status)) {
			notificationService.getXmppManager().disconnect();
		} else {
			notificationService.getXmppManager().reregisterAccount();
		}
    }

}
