package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * Auth.
 */
public final class Auth {
  /**
   * Sent with every request as the namespace field, next to the method ordinal.
   */
  private final static String NAMESPACE = "Social.Common.Auth";
  private final static String TAG = "Auth";

  /** 
   * Indicate the authorizing operation( :<code>authorizeToken</code>) completed asynchronously.
   */
  public interface OnAuthorizeTokenComplete {
    public void onSuccess(String result);
    public void onError(com.ralnevan.android.Error e);
  }

  /**
   * Send the user credential to the server to check user authentication and authorization.
   * 
   * @param token 
   * User token of the Ralnevan user after login.
   * @param callback 
   * A callback to receive events. <br>
   * The following methods of the callback will be invoked.
   * <ul>
   *   <li>{@link #onSuccess(String)}
   *   <li>{@link #onError(Error)}
   * </ul>
   */
  public static void authorizeToken(String token, OnAuthorizeTokenComplete callback) {
    // The callback is registered before the token is checked, so a request is always sent.
    int callbackId = CallbackRegistry.getInstance().push(callback);

    // A null token is sent as an empty string rather than being rejected here.
    if(token == null) token = "";

    try {
      JSONObject requestObject = new JSONObject();
      requestObject.put("request_id", Integer.toString(callbackId));
      requestObject.put("namespace", Auth.NAMESPACE);
      requestObject.put("method", JNIProxy.SocialAPIs.COMMON_AUTH_AUTHORIZE_TOKEN.ordinal()); 
      requestObject.put("token", token);
      MLog.v(TAG, "sending social api request:" + requestObject.toString());
      JNIProxy.sendSocialAPIRequest(requestObject.toString());
    } catch (Exception e) {
      // Only logged. The callback gets no onError from this method.
      Log.e(TAG, "json serialize error:", e);
    }
  }


} // Auth
