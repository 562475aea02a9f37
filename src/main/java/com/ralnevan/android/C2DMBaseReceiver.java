/*
 * Receives push broadcasts, routes each one by server region, and either posts a status-bar
 * notification or queues the parsed payload and passes the message to a registered listener. The
 * region comes from ServerConfig, or from the stored "XMPP_REGION" preference (default "CN") when
 * ServerConfig throws SDKException. JP and TW split registration intents from message intents,
 * while CN treats every intent as a message. Registration IDs are kept in a private preference
 * file, for JP and TW only. extractPayloadFromIntent reads the region through the static _context
 * that onReceive records, so parsing a payload depends on an earlier onReceive call.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.sydelix.androidpn.client.NotifacationQueue;
import com.sydelix.androidpn.client.NotificationCountRecord;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMBaseReceiver extends BroadcastReceiver
{
  /**
   * Fixed notification ID. notify pairs it with the payload's collapse key as the tag, so a later
   * message with the same collapse key replaces the earlier notification instead of adding
   * another.
   */
  public static final int C2DM_BASE_RECEIVER_NOTIFICATION_ID = 1;

  /**
   * Last context passed to onReceive, shared by the static helpers that read the stored region
   * through PreferencesUtils; it stays null until the first broadcast arrives.
   */
  private static Context _context = null;
  private static final String TAG = "C2DMBaseReceiver";
  /**
   * Name of the private SharedPreferences file holding the registration ID, stored under
   * REGISTRATION_ID_KEY.
   */
  private static final String PREFERENCE = "com.google.android.c2dm";
  private static final String REGISTRATION_ID_KEY = "dm_registration";

  // Payload style. Defines which notification layout is used in the status bar.
  public static final String STYLE_NORMAL   = "normal";
  /**
   * In displayStatusBarNotification, any style other than this one selects the normal layout; this
   * style also allows the custom layout when the payload has no icon URL.
   */
  public static final String STYLE_LARGEICON = "largeIcon";

  /**
   * Single static listener shared by all receiver instances; each setListener call replaces it,
   * and while it is null, messages are only queued or shown, never forwarded.
   */
  private static RemoteNotification.RemoteNotificationListener _listener = null;

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    MLog.i(TAG, "Received Intent: " + intent.toString());
    
    // Stored before dispatch so that extractPayloadFromIntent and the SDKException fallbacks can
    // build PreferencesUtils from it.
    _context = context;
    
    try {
      // If ServerConfig cannot supply a region it throws SDKException, and the catch block repeats
      // the same routing using the stored region string.
      Region region = ServerConfig.getInstance().getRegion();
      if ( region == Region.JP || region == Region.TW ){
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
          _handleRegistration(context, intent);
        }
        else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
          _handleMessage(context, intent);
        }
      } else if (region == Region.CN) {
        // For CN, every intent is treated as a message whatever its action, so registration
        // intents are never handled in this region.
        _handleMessage(context, intent);
      }
    } catch (SDKException e) {
      PreferencesUtils pUtils = new PreferencesUtils(_context);
      // A missing preference defaults to "CN", so an unconfigured app is routed as CN.
      String region = pUtils.getCommonString("XMPP_REGION", "CN");
      if (region.equals(Region.JP.name()) || region.equals(Region.TW.name())) {
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
          _handleRegistration(context, intent);
        }
        else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
          _handleMessage(context, intent);
        }
      } else if (region.equals(Region.CN.name())) {
        _handleMessage(context, intent);
      }
    }
  }

  /**
   * Static, so the listener applies to every receiver instance and replaces any earlier one.
   */
  public static void setListener(RemoteNotification.RemoteNotificationListener listener) {
    _listener = listener;
  }

  public static String getRegistrationId()
  {
    Activity activity        = Ralnevan.getCurrentActivity();
    // The application context is taken from the current activity returned by
    // Ralnevan.getCurrentActivity().
    Context context          = activity.getApplicationContext();
    
    // Stays empty for CN, for any unrecognised region, and when no ID has been stored.
    String registrationKey = "";
    
    
    try {
      Region region = ServerConfig.getInstance().getRegion();
      if ( region == Region.JP || region == Region.TW ){
        if (context != null) {
          SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
          registrationKey = prefs.getString(REGISTRATION_ID_KEY, "");
          if (registrationKey.length() > 0) {
            MLog.v(TAG, "Got stored C2DM registration key.");
          }
          else {
            MLog.v(TAG, "No stored C2DM registration key to be recovered.");
          }

        }
        else {
          MLog.v(TAG, "Context == null");
        }
      }
    } catch (SDKException e) {
      PreferencesUtils pUtils = new PreferencesUtils(context);
      String region = pUtils.getCommonString("XMPP_REGION", "CN");
      if (region.equals(Region.JP.name()) || region.equals(Region.TW.name())) {
        if (context != null) {
          SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
          registrationKey = prefs.getString(REGISTRATION_ID_KEY, "");
          if (registrationKey.length() > 0) {
            MLog.v(TAG, "Got stored C2DM registration key.");
          }
          else {
            MLog.v(TAG, "No stored C2DM registration key to be recovered.");
          }

        }
        else {
          MLog.v(TAG, "Context == null");
        }
      }
    }
    
    
    
    
    return registrationKey;
  }

  /**
   * Writes the ID only for JP and TW; for any other region the ID is dropped without a log entry.
   */
  protected static void setRegistrationId(Context context, String id)
  {
    try {
      Region region = ServerConfig.getInstance().getRegion();
      if ( region == Region.JP || region == Region.TW ){
      SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(REGISTRATION_ID_KEY, id);
      // commit writes synchronously and returns whether it succeeded; the return value is not
      // checked.
      editor.commit();

      MLog.v(TAG, "C2DM registration key set");
      }
    } catch (SDKException e) {
      PreferencesUtils pUtils = new PreferencesUtils(context);
      String region = pUtils.getCommonString("XMPP_REGION", "CN");
      if (region.equals(Region.JP.name()) || region.equals(Region.TW.name())) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REGISTRATION_ID_KEY, id);
        editor.commit();

        MLog.v(TAG, "C2DM registration key set");
      }
    }
    
  }
 
  /**
   * Pushes a Notification onto the status bar, provided the app is in the background.
   *
   * @param context
   * @param intent
   */
  public static void displayStatusBarNotification(final Context context, final Intent intent) {
    //app name
    CharSequence contentTitle = "";
    
    // Sentinel for a failed lookup: the notification is posted only when iconId > 0, so a failed
    // lookup means no status-bar notification at all.
    int iconId = -1;

    try
    {
      // Title is the app label and the icon is the app's icon resource; getApplicationInfo throws
      // if the package cannot be found, and that is caught below.
      contentTitle = (context.getPackageManager().getApplicationInfo(
          context.getPackageName(), 0) != null) ? context.getPackageManager()
              .getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)) : "";

      iconId = (context.getPackageManager().getApplicationInfo(
          context.getPackageName(), 0) != null) ? context.getPackageManager()
              .getApplicationInfo(context.getPackageName(), 0).icon : -1;
    }
    catch ( Exception e )
    {
      // This won't happen. If it does we use the empty title and -1
      e.printStackTrace();
    }

    //extract payload
    RemoteNotificationPayload payload = extractPayloadFromIntent(intent);   
    // The same payload message serves as both the ticker text and the body text.
    CharSequence translatedMessage = payload.getMessage();
    CharSequence contentText = payload.getMessage();
    // Used only for the CN delivery report at the end; declared final because the background
    // thread captures it.
    final CharSequence id = payload.getId();
    
    //only show the notification if the icon ID was found and the app is in background
    if (iconId > 0 && Ralnevan.isRootActivityPaused()) {
      // Reached only when the app has an icon and its root activity is paused; otherwise this
      // method posts nothing.
      String ns = Context.NOTIFICATION_SERVICE;
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
  
      //see documentation for android.app.Notification for default behavior and structure of the Notification object
      Notification n = new Notification(iconId, translatedMessage, System.currentTimeMillis());
      // FLAG_AUTO_CANCEL removes the notification when the user taps it.
      n.flags |= Notification.FLAG_AUTO_CANCEL;
      
      // Tapping opens the app's launch activity. Request code 0 with FLAG_UPDATE_CURRENT means
      // each notification reuses one PendingIntent, and its extras are overwritten each time.
      Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(
           context.getPackageName());
      PendingIntent pendingIntent =
           PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      //Accommodate all modifications to the rest of the notification
      n.defaults = 0;

      //custom layouts need api 9 or better to handle them...
      //Accommodate the custom notification if all those supporting resources were found
      final int NOTIFICATION_IMAGE = context.getResources()
          .getIdentifier("notification_image", "id", context.getPackageName());

      // getIdentifier returns 0 when the name does not exist in the package; each of these IDs is
      // checked to be > 0 before the custom layout is used.
      final int NOTIFICATION_TITLE = context.getResources()
          .getIdentifier("notification_title", "id", context.getPackageName());

      final int NOTIFICATION_TEXT = context.getResources()
          .getIdentifier("notification_text", "id", context.getPackageName());

      final int NOTIFICATION_TIME = context.getResources()
          .getIdentifier("notification_time", "id", context.getPackageName());

      String dateTimeString = null;
      RemoteViews imageViews = null;
      int customizedNotificationLayout;      
      // The style selects both the layout and the time format: largeIcon uses the locale's default
      // short date and time, while any other style shows only the time, e.g. "5:02 PM".
      if (STYLE_LARGEICON.equals(payload.getStyle())) {
        customizedNotificationLayout =
            context.getResources().getIdentifier(
                "ralnevan_notification_largeicon", "layout", context.getPackageName());

        DateFormat dateInstance = SimpleDateFormat.getInstance();
        dateTimeString = dateInstance.format(new Date());
      } else {
        customizedNotificationLayout =
            context.getResources().getIdentifier(
                "ralnevan_notification_normal", "layout", context.getPackageName());

        SimpleDateFormat sdfDateTime = new SimpleDateFormat("h:mm a");                    
        dateTimeString = sdfDateTime.format(new Date(System.currentTimeMillis())); //5:02 PM                    
      }

      // The custom layout needs API 9 or higher, the layout and all four view IDs, and either an
      // icon URL or the largeIcon style. Example: a normal-style payload with an empty iconUrl
      // falls back to setLatestEventInfo even when every resource exists.
      if (Build.VERSION.SDK_INT >= 9 &&
          customizedNotificationLayout > 0 &&
          NOTIFICATION_IMAGE > 0 &&
          NOTIFICATION_TITLE > 0 &&
          NOTIFICATION_TEXT > 0 &&
          NOTIFICATION_TIME > 0 &&
              ((payload.getIconUrl() != null && payload.getIconUrl().length() > 0) || STYLE_LARGEICON.equals(payload.getStyle()))) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
            customizedNotificationLayout);

        // With an icon URL, the image slot is left for the background thread to fill; without one,
        // the app icon is used, which can happen here only for the largeIcon style.
        if (payload.getIconUrl() != null && payload.getIconUrl().length() != 0) {
          // the icon is fetched off the main thread before the notification is posted
          imageViews = contentView;
        } else {
          contentView.setImageViewResource(NOTIFICATION_IMAGE, iconId);        	  
        }

        contentView.setTextViewText(NOTIFICATION_TITLE, contentTitle);
        contentView.setTextViewText(NOTIFICATION_TEXT, contentText);
        contentView.setTextViewText(NOTIFICATION_TIME, dateTimeString);

        n.contentView = contentView;
        // Set explicitly because the custom contentView path does not go through
        // setLatestEventInfo, which would otherwise attach the tap intent.
        n.contentIntent = pendingIntent;
      } else {
        //if api9 isn't supported or anything above was not found, use the standard notification display
        n.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
      }
      // When an image must be downloaded, posting is deferred to a background thread so the
      // notification appears once, with its image in place; if the download fails the app icon is
      // used instead. In both branches notify runs exactly once.
      if (imageViews != null) {
        final RemoteViews views = imageViews;
        final int defaultIconId = iconId;
        new Thread() {
          public void run() {
            // _fetchImage does blocking network I/O, which is why it runs on its own thread rather
            // than the receiver's thread.
            Bitmap bm = _fetchImage(payload.getIconUrl());
            if (bm != null) {
              views.setImageViewBitmap(NOTIFICATION_IMAGE, bm);
            } else {
              MLog.e(TAG, "Invalid icon URL: " + payload.getIconUrl());
              views.setImageViewResource(NOTIFICATION_IMAGE, defaultIconId);
            }
            notificationManager.notify(payload.getCollapseKey(), C2DM_BASE_RECEIVER_NOTIFICATION_ID, n);
          }
        }.start();
      } else {
        notificationManager.notify(payload.getCollapseKey(), C2DM_BASE_RECEIVER_NOTIFICATION_ID, n);
      }
      
      PreferencesUtils pUtils = new PreferencesUtils(context);
      // Unlike the other region lookups, this call passes no default; only a stored value that
      // resolves to CN triggers the report.
      Region region = Region.fromString(pUtils.getCommonString("XMPP_REGION"));
      if ( region == Region.CN ) {
          
      new Thread() {
		public void run() {
			// The report runs on a separate thread; the id comes from the CN payload's "pn_id"
			// field, or is empty when that field was missing.
			NotificationCountRecord.requestNotificationCenterNotified(id.toString());
		}
          }.start();
         
      }        
      
    }
    

  }

  /**
   * Extracts a string value from a bundle via key.
   *
   * @param bundle the payload
   * @param keyName the key
   * @param defaultValue
   * @return the value of the key or defaultValue if the value is null
   */
  private static String _getStringFromBundle(Bundle bundle, String keyName, String defaultValue) {
    // Bundle.getString returns null both for absent keys and for non-String values; both cases
    // give defaultValue.
    String out = bundle.getString(keyName);
    if(out == null)
      out = defaultValue;
    return out;
  }
  
  /**
   * Parse the payload for known keys. See {@link RemoteNotificationPayload}.
   *
   * @param intent containing Bundle payload.
   * @return parsed {@link RemoteNotificationPayload} object. This may contain null values.
   * For the CN region the payload is read from a JSON object string
   * to build {@link RemoteNotificationPayload} object.
   */
  public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
    Bundle bundle = intent.getExtras();
    RemoteNotificationPayload payload = null;
    
    Region region = null;
    PreferencesUtils pUtils = new PreferencesUtils(_context);
    // The region is read only from the stored preference, defaulting to "CN", never from
    // ServerConfig; any other stored string leaves region null, and the method then returns null.
    String region_ = pUtils.getCommonString("XMPP_REGION", "CN");
    if(region_.equals(Region.JP.name()))
      region = Region.JP;
    else if(region_.equals(Region.CN.name()))
      region = Region.CN;
    else if(region_.equals(Region.TW.name()))
      region = Region.TW;
    
    if ( region == Region.JP || region == Region.TW ){
      // JP and TW payloads are flat bundle extras; each missing field becomes "", except style,
      // which defaults to STYLE_NORMAL.
      String message       = _getStringFromBundle(bundle, "message", "");
      String style         = _getStringFromBundle(bundle, "style", STYLE_NORMAL);
      String sound         = _getStringFromBundle(bundle, "sound", "");
      String collapseKey   = _getStringFromBundle(bundle, "collapseKey", "");
      String iconurl       = _getStringFromBundle(bundle, "iconUrl", "");
      Map<String, String> extras = new HashMap<String, String>();

      payload = new RemoteNotificationPayload(message);
      payload.setStyle(style);
      payload.setCollapseKey(collapseKey);
      payload.setIconUrl(iconurl);
      payload.setSound(sound);

      //populate extras
      //this is a kv map of {string: string}
      try {
        // "extras" holds a JSON object as a string; an absent key parses as "{}" and gives an
        // empty map, and an unparsable string is logged and also leaves the map empty.
        String extrasString  = _getStringFromBundle(bundle, "extras", "{}");
        JSONObject extrasObject = new JSONObject(extrasString);
        //extrasObject's fields should be singly nested, i.e. not an object of object
        //since a bundle is just a k-v map
        Iterator<String> keys = extrasObject.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          // optString turns non-string values into text; for example, 3 becomes "3" and a nested
          // object becomes its JSON text.
          String candidate = extrasObject.optString(key);
          if (candidate != null) {
            extras.put(key, candidate);
          }
        }
      }
      catch(JSONException je) {
        je.printStackTrace();
      }
      payload.setExtras(extras);
      
    }else if(region == Region.CN){
      // CN payloads arrive as one JSON string under "NOTIFICATION_MESSAGE"; a missing key gives
      // "", which fails JSON parsing and goes to the fallback in the catch block.
      String notifstring         = _getStringFromBundle(bundle, "NOTIFICATION_MESSAGE", "");
      
      try {
        JSONObject message = new JSONObject(notifstring);
        String style         = message.optString("style", STYLE_NORMAL);
        String iconurl       = message.optString("iconUrl", "");
        String collapseKey   = message.optString("collapseKey", "");
        String translatedMessage       = message.optString("message", "");
    	String id       = message.optString("pn_id", "");
        Map<String, String> extras = new HashMap<String, String>();
        
        // Built from the raw JSON text, then its message is overwritten with the "message" field,
        // so the displayed text is the field and not the whole JSON.
        payload = new RemoteNotificationPayload(notifstring);
        payload.setStyle(style);
        payload.setMessage(translatedMessage);
        payload.setCollapseKey(collapseKey);
        payload.setIconUrl(iconurl);
        payload.setId(id);
        
        //populate extras
        //this is a kv map of {string: string}
        try {
          // Here extras is read through optString, so a nested JSON object comes back as its text
          // and is parsed a second time below.
          String extrasString  = message.optString("extras", "{}");
          JSONObject extrasObject = new JSONObject(extrasString);
          //extrasObject's fields should be singly nested, i.e. not an object of object
          //since a bundle is just a k-v map
          Iterator<String> keys = extrasObject.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            String candidate = extrasObject.optString(key);
            if (candidate != null) {
              extras.put(key, candidate);
            }
          }
        }
        catch(JSONException je) {
          je.printStackTrace();
        }
        payload.setExtras(extras);
        
      } catch (JSONException e) {
        e.printStackTrace();
        // Fallback for text that is not JSON: the raw string becomes the message with normal style
        // and empty fields. For example, "hello" is shown as "hello" with no icon, no collapse key
        // and no extras.
        payload = new RemoteNotificationPayload(notifstring);
        payload.setStyle(STYLE_NORMAL);
        payload.setMessage(notifstring);
        payload.setCollapseKey("");
        payload.setIconUrl("");
        payload.setId("");
        payload.setExtras(new HashMap<String, String>());
      }
    }
    return payload;
  }



  /**
   * Helper to display alerts for debugging purposes.
   * @param context
   * @param msg
   */
  private void _showAlert(Context context, String msg) {
    // The context only decides whether the dialog is shown; the dialog itself is built on
    // Ralnevan's current activity.
    if (context != null) {
      AlertDialog alertDialog;
      alertDialog = new AlertDialog.Builder(Ralnevan.getCurrentActivity()).create();
      alertDialog.setTitle("C2DMBaseReceiver");
      alertDialog.setMessage(msg);
      alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int wich) {
        }
      });
      alertDialog.show();
    }
  }
  
  private void _handleRegistration(Context context, Intent intent) {
    // Order of checks: an error wins over "unregistered", which wins over a new ID, so an intent
    // carrying both an error and an ID stores nothing.
    String registration = intent.getStringExtra("registration_id");
    
    if (intent.getStringExtra("error") != null) {
      MLog.e(TAG, "Error on registration:" + intent.getStringExtra("error"));
    
    } else if (intent.getStringExtra("unregistered") != null) {
      MLog.v(TAG,"Unregistered.");
    
    } else if (registration != null) {
      setRegistrationId(context, registration);
      MLog.d(TAG, "Registration ID set.");
    
    }
  }
  
  /**
   * Handles the C2DM intent
   *
   * @param context
   * @param intent
   */
  private void _handleMessage(final Context context, final Intent intent) {
    Activity activity = Ralnevan.getCurrentActivity();
    // With no usable foreground activity, or a paused root activity, only the status-bar path
    // runs: no queueing and no listener call. displayStatusBarNotification checks the paused state
    // again, so a null or finishing activity with an unpaused root posts nothing.
    if ( activity == null || activity.isFinishing() || Ralnevan.isRootActivityPaused() ) {
      C2DMBaseReceiver.displayStatusBarNotification(context, intent);
      return;
    }
    
    try
    {
      Region region = ServerConfig.getInstance().getRegion();
      // TW gives the listener a new intent whose "NOTIFICATION_MESSAGE" extra holds the payload
      // re-serialised as JSON; CN passes the original intent; JP skips the queue and only notifies
      // the listener.
      if ( region == Region.TW ){
      
      RemoteNotificationPayload payload = 
          C2DMBaseReceiver.extractPayloadFromIntent(intent);   
      
      // The payload is offered to the queue before scheduleView is called, so it is already queued
      // when the view is scheduled.
      NotifacationQueue.getInstance().offer(payload);                 
      NotifacationQueue.getInstance().scheduleView();
      
      Intent _intent = new Intent();
      _intent.putExtra("NOTIFICATION_MESSAGE", payload.toJsonObject().toString());
      
      _notificationOccurred(context, _intent);
      
      } else if (region == Region.CN) {
      
      RemoteNotificationPayload payload = 
        C2DMBaseReceiver.extractPayloadFromIntent(intent);   

    NotifacationQueue.getInstance().offer(payload);                 
    NotifacationQueue.getInstance().scheduleView();
    
      _notificationOccurred(context, intent);                     
      } else if (region == Region.JP) {
      _notificationOccurred(context, intent);
      }
   }
   
   catch(SDKException e)
   {
      e.printStackTrace();
      // Fallback routing matches the try block but uses the stored region string, and is skipped
      // when no context has been recorded yet.
      if (C2DMBaseReceiver._context != null)
      {
        PreferencesUtils pUtils = new PreferencesUtils(_context);
        String region = pUtils.getCommonString("XMPP_REGION", "CN");
        if ( region.equals(Region.TW.name()) ){
          RemoteNotificationPayload payload = 
              C2DMBaseReceiver.extractPayloadFromIntent(intent);   
          
          NotifacationQueue.getInstance().offer(payload);                 
          NotifacationQueue.getInstance().scheduleView();
          
          Intent _intent = new Intent();
          _intent.putExtra("NOTIFICATION_MESSAGE", payload.toJsonObject().toString());
          
          _notificationOccurred(context, _intent);
          
        } else if (region.equals(Region.CN.name())) {
        
          RemoteNotificationPayload payload = 
            C2DMBaseReceiver.extractPayloadFromIntent(intent);   
    
          NotifacationQueue.getInstance().offer(payload);                 
          NotifacationQueue.getInstance().scheduleView();
          
          _notificationOccurred(context, intent);                     
        } else if (region.equals(Region.JP.name())) {
          _notificationOccurred(context, intent);
        }
      }
   }
  }
  
  /**
   * Handle a Notification.
   *
   * @param context
   * @param intent
   */
  private void _notificationOccurred(Context context, Intent intent) {    
    // Single hand-off point between message handling and the listener.
    _notifyListenersOfReceive(context, intent);
  }

  /**
   * Fetches the image located at imageUrl and returns it as a Bitmap
   *
   * @param imageUrl
   * @return the decoded Bitmap, or null if it could not be fetched
   */
  private static Bitmap _fetchImage(String imageUrl) {
    // Returns null on any failure: a malformed URL, a connection error, or data that decodeStream
    // cannot turn into a bitmap.
    Bitmap bm = null;
    try {
      URL imageURL = new URL(imageUrl);
      HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
      conn.setDoInput(true);
      conn.connect();
      InputStream is = conn.getInputStream();
      // decodeStream returns null for data it cannot decode, so a response that is not an image
      // also yields null.
      bm = BitmapFactory.decodeStream(is);
    }
    catch(MalformedURLException me) {
      MLog.e(TAG, "Image URL is malformed: " + imageUrl);
      me.printStackTrace();
    }
    catch(Exception ex) {
      MLog.e(TAG, "Image not found at URL: " + imageUrl);
      ex.printStackTrace();
    }

    return bm;
  }
  
  private static void _notifyListenersOfReceive(Context context, Intent intent) {
    // Does nothing when no listener has been registered through setListener.
    if (C2DMBaseReceiver._listener != null) {
      C2DMBaseReceiver._listener.handleReceive(context, intent);
    }
  }
}
