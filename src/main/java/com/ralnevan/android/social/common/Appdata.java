package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Appdata.
 */
public final class Appdata {
  /**
   * Sent with every request as the namespace field, next to the method ordinal.
   */
  private final static String NAMESPACE = "Social.Common.Appdata";
  private final static String TAG = "Appdata";

  /** 
   * Indicate the appdata operation completed asynchronously.
   */
  public interface OnGetEntriesComplete {
    public void onSuccess(HashMap<String, String> result);
    public void onError(com.ralnevan.android.Error e);
  }

  /** 
   * Indicate the appdata operation completed asynchronously.
   */
  public interface OnUpdateEntriesComplete {
    public void onSuccess(ArrayList<String> result);
    public void onError(com.ralnevan.android.Error e);
  }

  /** 
   * Indicate the appdata operation completed asynchronously.
   */
  public interface OnDeleteEntriesComplete {
    public void onSuccess(ArrayList<String> result);
    public void onError(com.ralnevan.android.Error e);
  }

  /**
   * Get entries that has appended your application ID from the server.
   * 
   * @param keys 
   * Array of keys of entries to retrieve from the server.
   * @param callback 
   * A callback to receive events. <br>
   * The following methods of the callback will be invoked.
   * <ul>
   *   <li>{@link #onSuccess(HashMap<String, String>)}
   *   <li>{@link #onError(Error)}
   * </ul>
   */
  public static void getEntries(ArrayList<String> keys, OnGetEntriesComplete callback) {
    // The callback is registered before anything is checked, so every call sends a request.
    int callbackId = CallbackRegistry.getInstance().push(callback);

    // A null key list is sent as an empty keys array rather than failing.
    if (keys == null) keys = new ArrayList<String>();

    try {
      JSONObject requestObject = new JSONObject();
      JSONArray keysArray = new JSONArray();
      Iterator<String> it = keys.iterator();
      while (it.hasNext()) {
        keysArray.put(it.next());
      }
      requestObject.put("request_id", Integer.toString(callbackId));
      requestObject.put("namespace", Appdata.NAMESPACE);
      requestObject.put("method", JNIProxy.SocialAPIs.COMMON_APPDATA_GET_ENTRIES.ordinal()); 
      requestObject.put("keys", keysArray);
      MLog.v(TAG, "sending social api request:" + requestObject.toString());
      JNIProxy.sendSocialAPIRequest(requestObject.toString());
    } catch (Exception e) {
      Log.e(TAG, "json serialize error:", e);
    }
  }

  /**
   * Add new or update existing entries that has appended your application ID to the server.
   * 
   * @param entries 
   * A map object that contains entries for update (key and value pairs).
   * @param callback 
   * A callback to receive events. <br>
   * The following methods of the callback will be invoked.
   * <ul>
   *   <li>{@link #onSuccess(ArrayList<String>)}
   *   <li>{@link #onError(Error)}
   * </ul>
   */
  public static void updateEntries(HashMap<String, String> entries, OnUpdateEntriesComplete callback) {
    // Null or empty input completes at once with onSuccess(null) and sends nothing, so callbacks
    // must accept a null list. No callback id is registered on this path.
    if(entries == null || entries.isEmpty()) {
      MLog.w(TAG, "Entries for update is not specified.");
      callback.onSuccess(null);
      return;
    }

    // This runs only after the empty check, so the early return leaves nothing in the registry.
    int callbackId = CallbackRegistry.getInstance().push(callback);

    try {
      JSONObject requestObject = new JSONObject();
      JSONObject entriesObject = new JSONObject();
      // Keys are unique because they come from a map. With org.json, putting a null value removes
      // the key, so such entries are left out.
      Iterator<Map.Entry<String, String>> it = entries.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
        entriesObject.put(pairs.getKey(),pairs.getValue());
      }
      requestObject.put("request_id", Integer.toString(callbackId));
      requestObject.put("namespace", Appdata.NAMESPACE);
      requestObject.put("method", JNIProxy.SocialAPIs.COMMON_APPDATA_UPDATE_ENTRIES.ordinal()); 
      requestObject.put("entries", entriesObject);
      MLog.v(TAG, "sending social api request:" + requestObject.toString());
      JNIProxy.sendSocialAPIRequest(requestObject.toString());
    } catch (Exception e) {
      // A failure here is only logged, and the callback gets no onError from this method.
      Log.e(TAG, "json serialize error:", e);
    }
  }

  /**
   * Remove stored entries that has appended your application ID in the server.
   * 
   * @param keys 
   * Array of keys of entries for delete in the server.
   * @param callback 
   * A callback to receive events. <br>
   * The following methods of the callback will be invoked.
   * <ul>
   *   <li>{@link #onSuccess(ArrayList<String>)}
   *   <li>{@link #onError(Error)}
   * </ul>
   */
  public static void deleteEntries(ArrayList<String> keys, OnDeleteEntriesComplete callback) {
    // Null or empty keys complete at once with onSuccess(null) and send nothing.
    if(keys == null || keys.isEmpty()) {
      MLog.w(TAG, "Keys for delete is not specified.");
      callback.onSuccess(null);
      return;
    }

    int callbackId = CallbackRegistry.getInstance().push(callback);

    try {
      JSONObject requestObject = new JSONObject();
      // Keys are copied in list order, and duplicates are sent as they are.
      JSONArray keysArray = new JSONArray();
      Iterator<String> it = keys.iterator();
      while (it.hasNext()) {
        keysArray.put(it.next());
      }
      requestObject.put("request_id", Integer.toString(callbackId));
      requestObject.put("namespace", Appdata.NAMESPACE);
      requestObject.put("method", JNIProxy.SocialAPIs.COMMON_APPDATA_DELETE_ENTRIES.ordinal());
      requestObject.put("keys", keysArray);
      MLog.v(TAG, "sending social api request:" + requestObject.toString());
      JNIProxy.sendSocialAPIRequest(requestObject.toString());
    } catch (Exception e) {
      Log.e(TAG, "json serialize error:", e);
    }
  }

} // Appdata
