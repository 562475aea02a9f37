package com.ralnevan.android.cn.datauploader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure of the upload server's answer.
 */

/**
 * Upload Response params:
 *    req_id: String, the "req_id" part of the request, echoed
 *    result: Int, 0: the upload is stored, otherwise the error code
 *    result_text: String, text of the error
 *    unique_id: Int, id of the stored data
 *
 */
public class DataUploadResponse {

	private String requestID;

	/**
	 * A reply without a result reads as -1, an error, never as stored.
	 */
	private int resultCode = -1;

	private String resultText;

	private int uniqueID;

	public String getRequestID() {
		return requestID;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultText() {
		return resultText;
	}

	public int getUniqueID() {
		return uniqueID;
	}

	/**
	 * Absent keys leave the current value: null texts, result -1 (an error) and id 0. A result or id
	 * that can't be read as an int throws JSONException.
	 */
	public void parser(JSONObject jsonObject) throws JSONException {

		if (jsonObject.has("req_id")) {
			requestID = jsonObject.getString("req_id");
		}

		if (jsonObject.has("result")) {
			resultCode = jsonObject.getInt("result");
		}

		if (jsonObject.has("result_text")) {
			resultText = jsonObject.getString("result_text");
		}

		if (jsonObject.has("unique_id")) {
			uniqueID = jsonObject.getInt("unique_id");
		}
	}
}
