/*
 * Reads push-connection settings, saves them to the client_preferences shared preferences, and
 * starts or stops NotificationService. The constructor builds a Properties set through
 * loadProperties, which picks server host, port and cookie domain by the XMP_ENV preference, then
 * writes the values back under the keys read elsewhere. startService launches the service on a new
 * thread and, when asked to, schedules a stop-and-restart on this object's Handler with growing
 * delays. The listener registered here lives in a static field shared by all instances.
 */
package com.sydelix.androidpn.client;

import com.ralnevan.android.utils.MLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.CookieSyncManager;

import java.util.Properties;

/**
 * This class is to manage the notification service and to load the setting
 * parameters.
 *
 */
public final class ServiceManager {

	private static final String LOGTAG = LogUtil.makeLogTag(ServiceManager.class);
    /**
     * Caps how many delayed restarts startService(true) schedules for this instance.
     */
    private static int MAX_CONN_NUM = 5;

	private String version = "0.5.0";

	private String apiKey;

	private String xmppHost;

	private String xmppPort;

	private String callbackActivityPackageName;

	private String callbackActivityClassName;

	private String xmppCookieDomain;

	private String xmppAppId;

	private Context context;

	private Properties props;

	private SharedPreferences sharedPrefs;

	private Handler mHandler = new Handler();


	/**
	 * Counts restarts scheduled so far; it is never reset here, so once the cap is reached the
	 * reboot path only starts the service.
	 */
	private int counter = 0;

	public static NotificationListener notificationListener;

	public ServiceManager(Context context) {
		this.context = context;

		// CookieSyncManager.getInstance throws unless createInstance ran first; sync then pushes
		// the cookies to storage.
		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().sync();

		// Get the information about callback activity
        if (context instanceof Activity) {
        	MLog.i(LOGTAG, "Callback Activity...");
			Activity callbackActivity = (Activity)context;
			callbackActivityPackageName = callbackActivity.getPackageName();
			callbackActivityClassName = callbackActivity.getClass().getName();
		}

		// Load the properties
		props = loadProperties();
		apiKey = props.getProperty("apiKey", "");
		xmppHost = props.getProperty("xmppHost", "127.0.0.1");
		xmppPort = props.getProperty("xmppPort", "5222");
		xmppCookieDomain = props.getProperty("cookieDomain", "games-platform.example");
		xmppAppId = props.getProperty("appId", "");
		MLog.i(LOGTAG, "apiKey set=" + !apiKey.equals(""));
	    MLog.i(LOGTAG, "xmppHost=" + xmppHost);
	    MLog.i(LOGTAG, "xmppPort=" + xmppPort);

	    // Save the properties to shared prefs
	    sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPrefs.edit();
	    editor.putString("API_KEY", apiKey);
	    editor.putString("VERSION", version);
	    editor.putString("XMPP_HOST", xmppHost);
	    // The port is stored as an int, so a non-numeric port value makes parseInt throw and ends
	    // the constructor before commit.
	    editor.putInt("XMPP_PORT", Integer.parseInt(xmppPort));
	    editor.putString("CALLBACK_ACTIVITY_PACKAGE_NAME", callbackActivityPackageName);
	    editor.putString("CALLBACK_ACTIVITY_CLASS_NAME", callbackActivityClassName);
	    editor.putString("XMPP_COOKIE_DOMAIN", xmppCookieDomain);
	    editor.putString("XMPP_APPID", xmppAppId);
	    editor.commit();
	}

	/**
	 * Starts the notification service.
	 */
	 public void startService(final boolean isReboot) {
    	// Create a new connection
		Thread threadConn = new Thread(new Runnable(){
			@Override
            public void run(){
				Intent intent = NotificationService.getIntent(context);
		        context.startService(intent);
		        MLog.d("Service Manager", "start SERVICE.....");

			}
		});

		threadConn.start();

        //start time delay connected
        if (isReboot)
		{
			// Each retry calls startService(true) again and raises counter, so the delays run 20
			// s, 40 s, 60 s, 80 s and 100 s; the sixth call sees counter 6 and schedules nothing.
			if (++counter <= MAX_CONN_NUM)
			{
				mHandler.postDelayed(new Runnable(){
					@Override
	                public void run(){
						stopService();
						startService(true);
					}
				}, counter * 20000);
			}
		}
	}

	/**
	 * Stops the notification service.
	 */
	public void stopService() {
		Intent intent = NotificationService.getIntent(context);
		context.stopService(intent);
	}

    /**
     * Loads the properties.
     */
	private Properties loadProperties() {
		Properties props = new Properties();
		props.put("apiKey", PropertiesConfig.APIKEY);

		// Reads the same preferences file the constructor writes, so an app ID saved by an earlier
		// run is carried forward.
		SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		props.put("appId", sharedPrefs.getString("XMPP_APPID", ""));

		// Load Configuration
		String configure = sharedPrefs.getString("XMP_ENV", "SANDBOX");

		// XMP_ENV defaults to SANDBOX; any value other than the three named leaves host, port and
		// cookie domain unset.
		if (configure.equals("SANDBOX")) {
			props.put("cookieDomain", PropertiesConfig.SANDBOX_COOKIEDOMAIN);
			props.put("xmppHost", PropertiesConfig.SANDBOX_XMPPHOST);
			props.put("xmppPort", PropertiesConfig.SANDBOX_XMPPPORT);
		}
		else if (configure.equals("PRODUCTION")) {
			props.put("cookieDomain", PropertiesConfig.PRODUCTION_COOKIEDOMAIN);
			props.put("xmppHost", PropertiesConfig.PRODUCTION_XMPPHOST);
			props.put("xmppPort", PropertiesConfig.PRODUCTION_XMPPPORT);
		}
		else if (configure.equals("RESERVED0")) {
			props.put("cookieDomain", PropertiesConfig.MSTG_COOKIEDOMAIN);
			props.put("xmppHost", PropertiesConfig.MSTG_XMPPHOST);
			props.put("xmppPort", PropertiesConfig.MSTG_XMPPPORT);
		}

		return props;
	}

    /**
     * Sets the notification icon.
     */
	public void setNotificationIcon(int iconId) {
		// Relies on sharedPrefs assigned in the constructor.
		SharedPreferences.Editor editor = sharedPrefs.edit();
	    editor.putInt("NOTIFICATION_ICON", iconId);
	    editor.commit();
	}

	 /**
	  * Set listener for Notification.
	  */
	 public void registerNotificationListener(NotificationListener mnotificationListener){
		// Static, so a later registration from any instance replaces the one before.
		notificationListener = mnotificationListener;
	 }
}
