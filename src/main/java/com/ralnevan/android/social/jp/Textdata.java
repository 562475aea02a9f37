/*
 * Client for text entries kept in named groups, reached through the native social bridge.
 * TextdataEntry converts one entry to and from JSON using fixed keys. Each public call registers
 * its callback in CallbackRegistry and puts the returned id into a JSON request with the namespace
 * and a method ordinal. It then passes the serialized string to JNIProxy, so the request carries
 * only that id, not the callback itself. Serialization errors are only logged, and the call
 * returns without sending.
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Textdata {
  private static final String TAG = "JP::Textdata";
  private static final Object NAMESPACE = "Social.JP.Textdata";

  /**
   * Mutable record of one entry. Every field starts as an empty string or 0, so an entry built
   * without setters still serializes with all nine keys.
   */
  public static final class TextdataEntry {
    String mEntryId = "";
    String mGroupName = "";
    String mParentId = "";
    String mWriterId = "";
    String mOwnerId = "";
    String mData = "";
    int mStatus = 0;
    String mPublish = "";
    String mUpdated = "";

    public String getEntryId() {
      return mEntryId;
    }

    public void setEntryId(String mEntryId) {
      this.mEntryId = mEntryId;
    }

    public String getGroupName() {
      return mGroupName;
    }

    public void setGroupName(String mGroupName) {
      this.mGroupName = mGroupName;
    }

    public String getParentId() {
      return mParentId;
    }

    public void setParentId(String mParentId) {
      this.mParentId = mParentId;
    }

    public String getWriterId() {
      return mWriterId;
    }

    public void setWriterId(String mWriterId) {
      this.mWriterId = mWriterId;
    }

    public String getOwnerId() {
      return mOwnerId;
    }

    public void setOwnerId(String mOwnerId) {
      this.mOwnerId = mOwnerId;
    }

    public String getData() {
      return mData;
    }

    public void setData(String mData) {
      this.mData = mData;
    }
    
    public int getStatus() {
      return mStatus;
    }

    public void setStatus(int mStatus) {
      this.mStatus = mStatus;
    }

    public String getPublish() {
      return mPublish;
    }

    public void setPublish(String mPublish) {
      this.mPublish = mPublish;
    }

    public String getUpdated() {
      return mUpdated;
    }

    public void setUpdated(String mUpdated) {
      this.mUpdated = mUpdated;
    }
    
    /**
     * JSON key names shared by setFromJson and toJsonObject, so reading and writing use the same
     * field-to-key mapping.
     */
    static private final String KEY_ENTRY_ID = "id";
    static private final String KEY_GROUP_NAME = "groupName";
    static private final String KEY_PARENT_ID  = "parentId";
    static private final String KEY_WRITER_ID  = "writerId";
    static private final String KEY_OWNER_ID   = "ownerId";
    static private final String KEY_DATA       = "data";
    static private final String KEY_STATUS     = "status";
    static private final String KEY_PUBLISH    = "publish";
    static private final String KEY_UPDATED    = "updated";
    
    /**
     * Builds a fresh entry and fills it from json. Fields whose keys are absent get the
     * empty-string or 0 fallback of optString and optInt.
     */
    public static TextdataEntry createFromJson (JSONObject json) {
      TextdataEntry entry = new TextdataEntry ();
      entry.setFromJson(json);
      return entry;
    }
    
    /**
     * Overwrites all nine fields, not just the keys that are present. A missing key sets its field
     * to an empty string, or sets status to 0, instead of keeping the previous value.
     */
    public void setFromJson (JSONObject json) {
        this.setEntryId(json.optString(KEY_ENTRY_ID));
        this.setGroupName(json.optString(KEY_GROUP_NAME));
        this.setParentId(json.optString(KEY_PARENT_ID));
        this.setWriterId(json.optString(KEY_WRITER_ID));
        this.setOwnerId(json.optString(KEY_OWNER_ID));
        this.setData(json.optString(KEY_DATA));
        this.setStatus(json.optInt(KEY_STATUS));
        this.setPublish(json.optString(KEY_PUBLISH));
        this.setUpdated(json.optString(KEY_UPDATED));
    }
    
    /**
     * Writes all nine fields under the KEY_ constants. A JSONException is only printed and the
     * object built so far is returned, so callers get a non-null JSONObject.
     */
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.put(KEY_ENTRY_ID, this.getEntryId());
            o.put(KEY_GROUP_NAME, this.getGroupName());
            o.put(KEY_PARENT_ID, this.getParentId());
            o.put(KEY_WRITER_ID, this.getWriterId());
            o.put(KEY_OWNER_ID, this.getOwnerId());
            o.put(KEY_DATA, this.getData());
            o.put(KEY_STATUS, this.getStatus());
            o.put(KEY_PUBLISH, this.getPublish());
            o.put(KEY_UPDATED, this.getUpdated());
        } catch (JSONException e) {
            e.printStackTrace();
        }       
        return o;
    }
  }

  //-------------------------------------------------------------------------
  // Callback interfaces.
  //-------------------------------------------------------------------------
  public interface OnGetEntriesComplete {
    /**
     * Receives the entries fetched by getEntries; onError receives the failure instead.
     */
    public void onSuccess(ArrayList<TextdataEntry> items);
    public void onError(com.ralnevan.android.Error error);
  }

  public interface OnCreateEntryComplete {
    public void onSuccess(TextdataEntry entry);
    public void onError(com.ralnevan.android.Error error);
  }

  /**
   * deleteEntry also uses this interface, so onSuccess takes no value for both update and delete.
   */
  public interface OnUpdateEntryComplete {
    public void onSuccess();
    public void onError(com.ralnevan.android.Error error);
  }

  //-------------------------------------------------------------------------
  // Public API.
  //-------------------------------------------------------------------------
  public static void getEntries(String groupName, ArrayList<String> ids, OnGetEntriesComplete callback) {
    // Registration comes first because its id becomes the request_id written below.
    int uniqueId = CallbackRegistry.getInstance().push(callback);
    try {
      JSONObject json = new JSONObject();
      json.put("request_id", Integer.toString(uniqueId));
      json.put("namespace", NAMESPACE);
      json.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_GET_ENTRIES.ordinal());
      // Copies ids into entry_ids in iteration order. An empty list yields an empty array, and a
      // null list throws NullPointerException, which the catch logs without sending.
      JSONArray array = new JSONArray();
      Iterator<String> ite = ids.iterator();
      while (ite.hasNext()) {
        array.put(ite.next());
      }
      json.put ("group_name", groupName);
      json.put ("entry_ids", array);
      MLog.v(TAG, "sending social api request:" + json.toString());
      JNIProxy.sendSocialAPIRequest(json.toString());
    } catch (Exception e) {
      MLog.e(TAG,"json serialize error:", e);
    }
  }

  /**
   * Sends the whole entry as a nested object under entry, built by toJsonObject, with the group
   * sent separately as group_name.
   */
  public static void createEntry (String groupName, TextdataEntry entry,OnCreateEntryComplete callback) {
    int uniqueId = CallbackRegistry.getInstance().push(callback);
    try {
      JSONObject json = new JSONObject();
      json.put ("request_id", Integer.toString(uniqueId));
      json.put ("namespace", NAMESPACE);
      json.put ("method", JNIProxy.SocialAPIs.JP_TEXTDATA_CREATE_ENTRY.ordinal());
      json.put ("group_name", groupName);
      json.put ("entry", entry.toJsonObject());
      MLog.v (TAG, "sending social api request:" + json.toString());
      JNIProxy.sendSocialAPIRequest (json.toString());
    } catch (Exception e) {
      MLog.e (TAG , "json serialize error:", e);
    }
  }

  /**
   * Same shape as createEntry plus entry_id, which names the stored entry to change. The entry's
   * own id field is also sent inside entry and is not checked against id.
   */
  public static void updateEntry(String groupName, String id,TextdataEntry entry,OnUpdateEntryComplete callback) {
    int uniqueId = CallbackRegistry.getInstance().push(callback);
    try {
      JSONObject json = new JSONObject();
      json.put ("request_id", Integer.toString(uniqueId));
      json.put ("namespace", NAMESPACE);
      json.put ("method", JNIProxy.SocialAPIs.JP_TEXTDATA_UPDATE_ENTRY.ordinal());
      json.put("group_name", groupName);
      json.put ("entry", entry.toJsonObject());
      json.put ("entry_id", id);

      MLog.v (TAG, "sending social api request:" + json.toString());
      JNIProxy.sendSocialAPIRequest (json.toString());
    } catch (Exception e) {
      MLog.e (TAG , "json serialize error:", e);
    }
  }

  /**
   * Sends only group_name and entry_id; no entry body is included.
   */
  public static void deleteEntry(String groupName, String id,OnUpdateEntryComplete callback) {
    int uniqueId = CallbackRegistry.getInstance().push(callback);
    try {
      JSONObject json = new JSONObject();
      json.put ("request_id", Integer.toString(uniqueId));
      json.put ("namespace", NAMESPACE);
      json.put ("method", JNIProxy.SocialAPIs.JP_TEXTDATA_DELETE_ENTRY.ordinal());
      json.put("group_name", groupName);
      json.put ("entry_id", id);
      MLog.v (TAG, "sending social api request:" + json.toString());
      JNIProxy.sendSocialAPIRequest (json.toString());
    } catch (Exception e) {
      MLog.e (TAG , "json serialize error:", e);
    }
  }

}
