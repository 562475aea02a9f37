/*
 * Asks the native side to open a document dialog. The caller's OnDialogComplete is pushed into
 * CallbackRegistry to obtain an id. That id, as a string, goes into a JSON request with the
 * namespace, the method ordinal and the document type's ordinal, and JNIProxy sends the serialized
 * text.
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

public final class Service {
  private static final String TAG = "JP::Service";
  private static final Object NAMESPACE = "Social.JP.Service";

  /**
   * Constants are sent by ordinal, so reordering them changes the document_type value that each
   * request carries.
   */
  public static enum DocumentType { LEGAL, AGREEMENT, CONTACT }
	//-------------------------------------------------------------------------
	//	Callback interfaces.
	//-------------------------------------------------------------------------
  public interface OnDialogComplete {
    void onDismiss ();
  }
	//-------------------------------------------------------------------------
	//	Public API.
	//-------------------------------------------------------------------------
  public static void openDocument (DocumentType type, OnDialogComplete callback) {
    int uniqueId = CallbackRegistry.getInstance().push(callback);
    try {
      JSONObject json = new JSONObject();
      json.put ("request_id", Integer.toString(uniqueId));
      json.put ("namespace", NAMESPACE);
      json.put ("method", JNIProxy.SocialAPIs.JP_SERVICE_OPEN_DOCUMENT.ordinal());
      json.put ("document_type", type.ordinal());
      MLog.v (TAG, "sending social api request:" + json.toString());
      JNIProxy.sendSocialAPIRequest(json.toString());
    } catch (Exception e) {
      // On a serialization failure only this log line is written and no request is sent.
      MLog.e (TAG, "json serialize error:", e);
    }
  }
}
