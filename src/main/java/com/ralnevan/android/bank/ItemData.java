package com.ralnevan.android.bank;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item that can be bought through Debit: id, name, price, description and image URL. The
 * string fields start empty rather than null.
 */
public class ItemData {
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_PRICE = "price";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_IMAGE_URL = "imageUrl";

	private String mId = "";
	private String mName = "";
	private int mPrice = 0;
	private String mDescription = "";
	private String mImageUrl = "";

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getPrice() {
		return mPrice;
	}

	public void setPrice(int price) {
		mPrice = price;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	/**
	 * A null json (a billing item without "item") gives an empty item.
	 */
	public static ItemData createFromJson(JSONObject json) {
		ItemData item = new ItemData();
		if (json != null) {
			// optString gives an empty string for a missing key, so the fields keep their non-null
			// defaults.
			item.setId(json.optString(KEY_ID));
			item.setName(json.optString(KEY_NAME));
			// optInt gives 0 when "price" is missing or not a number, and coerces a numeric
			// string, so "120" becomes 120 and 12.7 becomes 12.
			item.setPrice(json.optInt(KEY_PRICE));
			item.setDescription(json.optString(KEY_DESCRIPTION));
			item.setImageUrl(json.optString(KEY_IMAGE_URL));
		}
		return item;
	}

	/**
	 * Writes the same five keys that createFromJson reads, so an item survives the round trip. A
	 * field set to null is left out, because put with a null value removes the key.
	 */
	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_ID, getId());
			json.put(KEY_NAME, getName());
			json.put(KEY_PRICE, getPrice());
			json.put(KEY_DESCRIPTION, getDescription());
			json.put(KEY_IMAGE_URL, getImageUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
