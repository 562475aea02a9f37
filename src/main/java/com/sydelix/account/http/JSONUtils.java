/*
 * Turns a raw HTTP response body into a model object by wrapping it in a JSONObject and handing
 * that to the given parser.
 */
package com.sydelix.account.http;

import com.sydelix.account.model.BaseType;
import com.sydelix.account.parsers.Parser;
import com.sydelix.account.utils.RalnevanException;
import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

  private static final String TAG = "JSONUtils";

  public static BaseType consume(Parser<? extends BaseType> parser, String httpResponse) throws RalnevanException {
    MLog.d(TAG, "http response: " + httpResponse);
    JSONObject jsonObj;
    try {
      // A null, empty or whitespace-only body becomes an empty JSONObject, so the parser still
      // runs and decides what a missing payload means.
      if (httpResponse == null || "".equals(httpResponse.trim())) {
        jsonObj = new JSONObject();
      } else {
        jsonObj = new JSONObject(httpResponse);
      }
      return parser.parse(jsonObj);
    } catch (JSONException e) {
      // Only the exception message is kept; the original JSONException is not attached as a cause.
      throw new RalnevanException("Error parsing JSON response: " + e.getMessage());
    }
  }

}
