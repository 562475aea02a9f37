package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Blacklist.
 */
public final class Blacklist {
  private final static String NAMESPACE = "Social.Common.Blacklist";
  private final static String TAG = "Blacklist";

  /** 
   * Indicate checking block relationship between users completed asynchronously.
   */
  public interface OnCheckBlacklistComplete {
    public void onSuccess(ArrayList<String> result, PagingResult paging);
    public void onError(com.ralnevan.android.Error e);
  }

  /**
   * Check and get block relationship between users.
   * 
   * @param userId 
   * ID of the user you want to run checking block. null is sent as an empty string.
   * @param targetUserId 
   * ID of the user you want to check whether blocked or not.
   * @param options 
   * Paging option.
   * @param callback 
   * A callback to receive events. <br>
   * The following methods of the callback will be invoked.
   * <ul>
   *   <li>{@link #onSuccess(ArrayList<String>, PagingResult)}
   *   <li>{@link #onError(Error)}
   * </ul>
   */
  public static void checkBlacklist(String userId, String targetUserId, PagingOption options, OnCheckBlacklistComplete callback) {
    // The callback is registered first, and its id becomes request_id.
    int callbackId = CallbackRegistry.getInstance().push(callback);

    // Nulls are normalised so the request always carries all fields. Missing ids become empty
    // strings, and missing options become a default PagingOption.
    if(userId == null) userId = "";
    if(targetUserId == null) targetUserId = "";
    if (options == null) options = new PagingOption();

    try {
      JSONObject requestObject = new JSONObject();
      requestObject.put("request_id", Integer.toString(callbackId));
      requestObject.put("namespace", Blacklist.NAMESPACE);
      requestObject.put("method", JNIProxy.SocialAPIs.COMMON_BLACKLIST_CHECK_BLACKLIST.ordinal()); 
      requestObject.put("user_id", userId);
      requestObject.put("target_user_id", targetUserId);
      // Paging options are nested as the JSON object built by PagingOption.toJsonObject.
      requestObject.put("options", options.toJsonObject());
      MLog.v(TAG, "sending social api request:" + requestObject.toString());
      JNIProxy.sendSocialAPIRequest(requestObject.toString());
    } catch (Exception e) {
      // A serialisation failure is only logged, and the callback gets no onError from this method.
      Log.e(TAG, "json serialize error:", e);
    }
  }


} // Blacklist
