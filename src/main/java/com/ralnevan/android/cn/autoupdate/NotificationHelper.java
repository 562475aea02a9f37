/*
 * Keeps one process-wide status-bar notification (ID 1) for a download. createNotification must
 * come first because it creates the manager and the notification object. progressUpdate then
 * rewrites the text, completed makes a tap open the installer for the APK, and dismiss removes the
 * notification.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class NotificationHelper {
	private static NotificationHelper instance = null;
	private Context mContext;
	Intent notificationIntent;
	private int NOTIFICATION_ID = 1;
	private PendingIntent mContentIntent;
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private String downloadingText;
	private String nText;
	private String nStatus;
	private String appName;
	
	
	private NotificationHelper(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Only the first Context is kept; Contexts passed on later calls are ignored.
	 */
	public static NotificationHelper getIntance(Context c){
		if(instance == null){
			instance = new NotificationHelper(c);
		}
		return instance;
	}

	public void createNotification(Class<?> cls,  String downloadingText,String nText,String nStatus,String appName) {
		this.downloadingText = downloadingText;
		this.nText = nText;
		this.nStatus = nStatus;
		this.appName = appName;

		mNotificationManager = (NotificationManager)mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		long when = System.currentTimeMillis();
		
		mNotification = new Notification(this.mContext.getApplicationInfo().icon,this.downloadingText, when);

		notificationIntent = new Intent(mContext, cls);
		notificationIntent.setAction("android.intent.action.MAIN");
		notificationIntent.addCategory("android.intent.category.LAUNCHER");
		// Tapping brings the activity of class cls to the front instead of starting a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		PendingIntent pendingIntent = PendingIntent
				.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification.setLatestEventInfo(mContext, this.appName, this.downloadingText, pendingIntent);

		mNotificationManager.notify(NOTIFICATION_ID, mNotification);

	}

	public void progressUpdate(int downloaded, int totaldownloaded) {
		// Downloading 250 of 1000 gives 25.
		int percent = (int) ((downloaded * 100.0f) / totaldownloaded);
		// nText is a format string that receives the percent text, such as "25%", and then the
		// downloaded count as an int.
		String text = String.format(this.nText, String.valueOf(percent) + "%", downloaded);
		if(Build.VERSION.SDK_INT <= 10){
			// Below Honeycomb, set an empty content intent
			PendingIntent emptyIntent = PendingIntent.getActivity(mContext, 0, null, 0);
			mNotification.setLatestEventInfo(mContext, this.appName, text,emptyIntent);
		}else{
			mNotification.setLatestEventInfo(mContext, this.appName, text,null);
		}
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	public void completed(String filePath,String nDone,String nInstall){
		
        Intent intentSDK = new Intent(android.content.Intent.ACTION_VIEW);           
        intentSDK.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(filePath);        
        intentSDK.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intentSDK, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.setLatestEventInfo(mContext, this.appName, nDone + ", " + nInstall , pendingIntent);
		// Replaces all earlier flags, so the notification is removed when tapped.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	public void dismiss(){
		// Does nothing if createNotification never ran.
		if(mNotificationManager != null)
			mNotificationManager.cancel(NOTIFICATION_ID);
	}
}
