package com.ralnevan.android.social.cn;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * Service.
 */
public final class Service {
  /**
   * Sent with every request as the namespace field, next to the method ordinal.
   */
  private final static Object NAMESPACE = "Social.CN.Service";
  private final static String TAG = "CN::Service";

  /**
   * This interface should be implemented for receiving the events of closing the dialog. 
   */
  public interface OnDialogComplete {
    public void onDismiss();
  }

  /**
   * Document type of the opened document.
   */
  public enum DocumentType { 
   /**
    * The order of these constants matters, because openDocument sends the ordinal, not the name.
    */
   LEGAL,
   AGREEMENT, 
   CONTACT
  }

  /**
   * Open document.
   * 
   * @param type 
   * Type of document you want to open.
   * @param callback 
   * A callback to receive events. <br>
   * The following methods of the callback will be invoked.
   * <ul> 
   *   <li>{@link #onDismiss()}
   * </ul>
   */
  public static void openDocument(DocumentType type, OnDialogComplete callback) {
    // The registry id of the callback travels as request_id, a decimal string.
    int callbackId = CallbackRegistry.getInstance().push(callback);

    MLog.d(TAG, "#########Service(CN).openDocument##############");
    try {
      JSONObject requestObject = new JSONObject();
      requestObject.put("request_id", Integer.toString(callbackId));
      requestObject.put("namespace", Service.NAMESPACE);
      // Method and document type go out as ordinals, so reordering either enum changes the values
      // sent.
      requestObject.put("method", JNIProxy.SocialAPIs.CN_SERVICE_OPEN_DOCUMENT.ordinal()); 
      requestObject.put("document_type", type.ordinal());
      MLog.v(TAG, "sending social api request:" + requestObject.toString());
      JNIProxy.sendSocialAPIRequest(requestObject.toString());
    } catch (Exception e) {
      // A failure here is only logged, and the callback gets no call from this method.
      MLog.e(TAG, "json serialize error:", e);
    }
  }


} // Service
