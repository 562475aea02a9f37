/*
 * Sends bank debit transaction requests to native code and maps transaction JSON into Java
 * objects. Each static request method first registers its listener with CallbackRegistry. It then
 * puts the returned id, the namespace and a method number into one JSON object and passes that
 * object's string to JNIProxy.sendSocialAPIRequest. No method here calls the listener itself.
 * Transaction and BillingItem read JSON with the lenient opt getters, so missing keys give
 * defaults instead of exceptions. BillingItem also writes itself back as the entries of a create
 * request's items array.
 */
package com.ralnevan.android.bank;

import android.util.Log;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.SocialAPIs;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Debit {
	
	private static final String TAG = "Debit";
	/**
	 * Sent as the namespace field of every request built in this class.
	 */
	private static final String NAMESPACE = "Bank.Debit";

	/**
	 * Listener type for requests that end with a transaction or an error: cancel, get, get
	 * pending, open and close all take it.
	 */
	public interface OnProcessTransactionComplete {
		void onSuccess(Transaction resp);
		void onError(com.ralnevan.android.Error e);
	}

	/**
	 * Same as OnProcessTransactionComplete plus onCancel; only createTransaction and
	 * continueTransaction take this type.
	 */
	public interface OnProcessTransactionWithDialogComplete {
		void onSuccess(Transaction resp);
		void onCancel();
		void onError(com.ralnevan.android.Error e);
	}

	/**
	 * One transaction as read from JSON. The string fields start as empty strings, while mItems
	 * stays null until setFromJson or setItems runs.
	 */
	public static class Transaction {
		private static final String KEY_ID = "id";
		private static final String KEY_ITEMS = "items";
		private static final String KEY_COMMENT = "comment";
		private static final String KEY_STATE = "state";
		private static final String KEY_PUBLISHED = "published";
		private static final String KEY_UPDATED = "updated";

		String mId = "";
		ArrayList<BillingItem> mItems;
		String mComment = "";
		String mState = "";
		String mPublished = "";
		String mUpdated = "";

        public String getId() {
	        return mId;
        }

        public void setId(String id) {
	        mId = id;
        }

		public ArrayList<BillingItem> getItems() {
			return mItems;
		}

		public void setItems(ArrayList<BillingItem> items) {
			this.mItems = items;
		}

		public String getComment() {
			return mComment;
		}

		public void setComment(String comment) {
			mComment = comment;
		}

		public String getState() {
			return mState;
		}

		public void setState(String state) {
			mState = state;
		}

		public String getPublished() {
			return mPublished;
		}

		public void setPublished(String published) {
			mPublished = published;
		}

		/**
		 * getUpdate/setUpdate and getUpdated/setUpdated read and write the same mUpdated field, so
		 * each pair sees what the other stored.
		 */
		public String getUpdate() {
			return mUpdated;
		}

		public void setUpdate(String update) {
			mUpdated = update;
		}

		public String getUpdated() {
			return mUpdated;
		}

		public void setUpdated(String updated) {
			mUpdated = updated;
		}

        public static Transaction createFromJson(JSONObject itemObj) {
            Transaction transaction = new Transaction();
            transaction.setFromJson(itemObj);
            return transaction;
        }

        /**
         * Overwrites every field from json. optString yields an empty string for a missing key,
         * and a missing or non-array items value leaves an empty list, so mItems is never null
         * after this call. For example, {"id":"t1","state":"open"} gives id "t1", state "open",
         * comment "", published "", updated "" and an empty items list.
         */
        public void setFromJson(JSONObject json) {
            setId(json.optString(KEY_ID));
            setComment(json.optString(KEY_COMMENT));
            setState(json.optString(KEY_STATE));
            setPublished(json.optString(KEY_PUBLISHED));
            setUpdated(json.optString(KEY_UPDATED));
            
            ArrayList<BillingItem> items = new ArrayList<BillingItem>();
            JSONArray itemsArray = json.optJSONArray(KEY_ITEMS);
            if (itemsArray != null) {
                for (int i = 0; i < itemsArray.length(); i++) {
                    // Elements are read by index, so the list keeps the JSON array's order.
                    items.add(BillingItem.createFromJson(itemsArray.optJSONObject(i)));
                }
            }
            this.setItems(items);
        }
    }

    /**
     * One item with a quantity, read from and written to JSON under the keys item and quantity.
     */
    public static class BillingItem {
        private static final String KEY_ITEM = "item";
        private static final String KEY_QUANTITY = "quantity";

		private ItemData mItem;
		private int mQuantity = 0;

		public ItemData getItem() {
			return mItem;
		}
		
		public void setItem(ItemData item) {
			mItem = item;
		}

		public int getQuantity() {
			return mQuantity;
		}

		public void setQuantity(int quantity) {
			mQuantity = quantity;
		}
		
		public static BillingItem createFromJson(JSONObject json) {
			BillingItem item = new BillingItem();
			item.setFromJson(json);
            return item;
        }

        public void setFromJson(JSONObject json) {
            this.setItem(ItemData.createFromJson(json.optJSONObject(KEY_ITEM)));
            // optInt gives 0 when quantity is missing or not numeric, which matches the field's
            // default.
            this.setQuantity(json.optInt(KEY_QUANTITY));
        }
		
		/**
		 * Builds the form that createTransaction places in its items array. A JSONException from
		 * put is printed, and the partly filled object is still returned.
		 */
		public JSONObject toJsonObject() {
			JSONObject json = new JSONObject();
			try {
				json.put(KEY_ITEM, getItem().toJsonObject());
				json.put(KEY_QUANTITY, getQuantity());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}
	}


    /**
     * Create a transaction.
     *
     * @param 
     * items   BillingItem list
     * @param 
     * comment Comment to set the transaction
     * @param 
     * listener OnCompleteListener that handles the response
     */
	public static void createTransaction(ArrayList<BillingItem> items, String comment, OnProcessTransactionWithDialogComplete listener) {
		// Registering comes before the JSON is built because the id returned by push is the
		// request_id sent below, the value that ties this request to its listener.
		int nativeRequestID = CallbackRegistry.getInstance().push(listener);
		try {
			JSONObject jObj = new JSONObject();
			JSONArray jArr = new JSONArray();

			// Items are serialized in list order. A null list throws inside the try and, like
			// every other failure here, is only logged.
			Iterator<BillingItem> ite = items.iterator();

			while (ite.hasNext()) {
				BillingItem item = ite.next();
				jArr.put(item.toJsonObject());
			}

			// request_id is sent as a decimal string; id 7 becomes "7".
			jObj.put("request_id", Integer.toString(nativeRequestID));
			jObj.put("namespace", NAMESPACE);
			// The method number is the enum constant's ordinal, so it follows declaration order in
			// SocialAPIs. Reordering those constants changes the number that native code receives.
			jObj.put("method", SocialAPIs.BANK_DEBIT_CREATE_TRANSACTION.ordinal());
			jObj.put("items", jArr);
			// With org.json, putting a null comment removes the key, so the request then has no
			// comment field at all.
			jObj.put("comment", comment);

			MLog.v(TAG, "sending social api request:" + jObj.toString());

            JNIProxy.sendSocialAPIRequest(jObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:" + e.getMessage());
		}
	}

	/**
     * Continue a transaction.
     *
     * @param 
     * transactionId   transaction Id to be handled
     * @param 
     * listener OnCompleteListener that handles the response
	 */
	public static void continueTransaction(String transactionId, OnProcessTransactionWithDialogComplete listener) {
		// Same request shape as createTransaction, but it carries transaction_id instead of items
		// and comment.
		int nativeRequestID = CallbackRegistry.getInstance().push(listener);

		try {
			JSONObject jObj = new JSONObject();

            jObj.put("request_id", Integer.toString(nativeRequestID));
            jObj.put("namespace", NAMESPACE);
            jObj.put("method", SocialAPIs.BANK_DEBIT_CONTINUE_TRANSACTION.ordinal());
            // A null transactionId removes the key under org.json, so the request goes out without
            // transaction_id.
            jObj.put("transaction_id", transactionId);

            MLog.v(TAG, "sending social api request:" + jObj.toString());

            JNIProxy.sendSocialAPIRequest(jObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:" + e.getMessage());
		}
	}

	/**
     * Cancel a transaction.
     *
     * @param 
     * transactionId   transaction Id to be cancelled
     * @param 
     * listener OnCompleteListener that handles the response
	 */
	public static void cancelTransaction(String transactionId, OnProcessTransactionComplete listener) {
        // Identical to continueTransaction except for the method number and the listener type,
        // which has no onCancel.
        int nativeRequestID = CallbackRegistry.getInstance().push(listener);

        try {
            JSONObject jObj = new JSONObject();

            jObj.put("request_id", Integer.toString(nativeRequestID));
            jObj.put("namespace", NAMESPACE);
            jObj.put("method", SocialAPIs.BANK_DEBIT_CANCEL_TRANSACTION.ordinal());
            jObj.put("transaction_id", transactionId);

            MLog.v(TAG, "sending social api request:" + jObj.toString());

            JNIProxy.sendSocialAPIRequest(jObj.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:" + e.getMessage());
        }
	}

	/**
     * Get a transaction status.
     *
     * @param 
     * transactionId   transaction Id to be retrieved
     * @param 
     * listener OnCompleteListener that handles the response
	 */
	public static void getTransaction(String transactionId, OnProcessTransactionComplete listener) {
        // Asks for one transaction by id; the request shape matches cancelTransaction apart from
        // the method number.
        int nativeRequestID = CallbackRegistry.getInstance().push(listener);

        try {
            JSONObject jObj = new JSONObject();

            jObj.put("request_id", Integer.toString(nativeRequestID));
            jObj.put("namespace", NAMESPACE);
            jObj.put("method", SocialAPIs.BANK_DEBIT_GET_TRANSACTION.ordinal());
            jObj.put("transaction_id", transactionId);

            MLog.v(TAG, "sending social api request:" + jObj.toString());

            JNIProxy.sendSocialAPIRequest(jObj.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:" + e.getMessage());
        }
	}

	/**
     * get a list of pending transactions.
     *
     * @param 
     * listener OnCompleteListener that handles the response
	 */
	public static void getPendingTransactions(OnProcessTransactionComplete listener) {
        // The only request in this class with no payload field: it sends just request_id,
        // namespace and method.
        int nativeRequestID = CallbackRegistry.getInstance().push(listener);

        try {
            JSONObject jObj = new JSONObject();

            jObj.put("request_id", Integer.toString(nativeRequestID));
            jObj.put("namespace", NAMESPACE);
            jObj.put("method", SocialAPIs.BANK_DEBIT_GET_PENDING_TRANSACTIONS.ordinal());

            MLog.v(TAG, "sending social api request:" + jObj.toString());

            JNIProxy.sendSocialAPIRequest(jObj.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:" + e.getMessage());
        }
	}

    /**
     * open a transactions.
     *
     * @param 
     * transactionId transaction Id to be opened
     * @param 
     * listener OnCompleteListener that handles the response
	 */
	public static void openTransaction(String transactionId, OnProcessTransactionComplete listener) {
        // Same shape as getTransaction with the open method number.
        int nativeRequestID = CallbackRegistry.getInstance().push(listener);

        try {
            JSONObject jObj = new JSONObject();

            jObj.put("request_id", Integer.toString(nativeRequestID));
            jObj.put("namespace", NAMESPACE);
            jObj.put("method", SocialAPIs.BANK_DEBIT_OPEN_TRANSACTION.ordinal());
            jObj.put("transaction_id", transactionId);

            MLog.v(TAG, "sending social api request:" + jObj.toString());

            JNIProxy.sendSocialAPIRequest(jObj.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:" + e.getMessage());
        }
	}

	/**
     * close a transaction.
     *
     * @param 
     * transactionId transaction Id to be closed
     * @param 
     * listener OnCompleteListener that handles the response
	 */
	public static void closeTransaction(String transactionId, OnProcessTransactionComplete listener) {
        // Same shape as getTransaction with the close method number.
        int nativeRequestID = CallbackRegistry.getInstance().push(listener);

        try {
            JSONObject jObj = new JSONObject();

            jObj.put("request_id", Integer.toString(nativeRequestID));
            jObj.put("namespace", NAMESPACE);
            jObj.put("method", SocialAPIs.BANK_DEBIT_CLOSE_TRANSACTION.ordinal());
            jObj.put("transaction_id", transactionId);

            MLog.v(TAG, "sending social api request:" + jObj.toString());

            JNIProxy.sendSocialAPIRequest(jObj.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:" + e.getMessage());
        }
	}

}
