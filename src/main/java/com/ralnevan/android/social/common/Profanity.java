package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * <p>The Profanity API provides the ability to query if a string is profane or not.</p>
 *
*/
public final class Profanity {

    private static final String TAG = "Profanity";
    private static final String NAMESPACE = "Social.Common.Profanity";

    /**
     * Represents the callbacks used for <code> {@link #checkProfanity}</code>.
     */
    public static interface OnCheckProfanityComplete {
        public void onSuccess(boolean response);
        public void onError(Error error);
    }

    

    /**
     * The <code>checkProfanity</code> sets up a request which causes the text to be scanned
     * for profanity. The resulting answer will indicate whether or not any profane words or phrases 
     * were found in the text.
     * This function does not cache the result. It will make a request.
     * @param text       The string to check for profanities.
     * @param onComplete Provide how to process the request response.
     */
    public static void checkProfanity(String text, final OnCheckProfanityComplete onComplete) {
        // There is no argument check here, so a callback is always registered and a request is
        // built even for null or empty text.
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        // Null becomes "" so the message always carries a "text" key. org.json would drop the key
        // entirely for a null value.
        String compText = text == null ? "" : text;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_PROFANITY_CHECK_PROFANITY.ordinal());
            jsonObj.put("text", compText);

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        } catch (Exception ex) {
            Log.e(TAG, "json serialize error:", ex);
        }
    }

}
