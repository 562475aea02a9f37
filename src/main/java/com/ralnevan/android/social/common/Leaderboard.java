package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* The <code>Leaderboard</code> API provides the ability to query information
* about the various leaderboards available to the user.
*/
public class Leaderboard
{
    private static final String TAG = "Leaderboard";
    /**
     * This value is sent as "namespace" in every request of this class, beside the numeric
     * "method".
     */
    private static final String NAMESPACE = "Social.Common.Leaderboard";

    /**
    * Fields supported by leaderboard.
    */
    public static enum Field
    {
        /**
         * Each constant carries the JSON key that is requested. ID through UPDATED match the keys
         * LeaderboardResponse reads, and USER_ID through RANK match the keys LeaderboardTopScore
         * reads. Those classes use the strings as literals, so a key changed here must be changed
         * there too.
         */
        ID("id"),
        APP_ID("appId"),
        TITLE("title"),
        FORMAT("scoreFormat"),
        PRECISION("scorePrecision"),
        ICON_URL("iconUrl"),
        ALLOW_LOWER_SCORE("allowLowerScore"),
        REVERSE("reverse"),
        DEFAULT_SCORE("defaultScore"),
        ARCHIVED("archived"),
        PUBLISHED("published"),
        UPDATED("updated"),
        /**
         * These four are never in the default set of fieldsToJsonArray. They are requested only
         * when a caller passes them explicitly.
         */
        USER_ID("userId"),
        VALUE("value"),
        DISPLAY_VALUE("displayValue"),
        RANK("rank");

        private String mKey;
        Field(String key) { mKey = key; }
        public String getKey() { return mKey; }
    }
    
    /**
    * Represents the callbacks used for <code>{@link #getLeaderboard}</code>
    */
    public static interface OnGetLeaderboardComplete {
        public void onSuccess(LeaderboardResponse response);
        public void onError(Error error);
    }

    /**
    * Represents the callbacks used for <code>{@link #getLeaderboards}</code>
    */
    public static interface OnGetLeaderboardsComplete {
        public void onSuccess(ArrayList<LeaderboardResponse> response);
        public void onError(Error error);
    }

    /**
    * Represents the callbacks used for <code>{@link #getAllLeaderboards}</code>
    */
    public static interface OnGetAllLeaderboardsComplete {
        public void onSuccess(ArrayList<LeaderboardResponse> response);
        public void onError(Error error);
    }

    /**
    * Represents the callbacks used for <code>{@link #getTopScoresList}</code>
    */
    public static interface OnGetTopScoresListComplete {
        public void onSuccess(ArrayList<LeaderboardTopScore> response);
        public void onError(Error error);
    }

    /**
    * Represents the callbacks used for <code>{@link #getFriendsScoresList}</code>
    */
    public static interface OnGetFriendsScoresListComplete {
        public void onSuccess(ArrayList<LeaderboardTopScore> response);
        public void onError(Error error);
    }

    /**
    * Represents the callbacks used for <code>{@link #getScore}</code>
    */
    public static interface OnGetScoreComplete {
        public void onSuccess(LeaderboardTopScore response);
        public void onError(Error error);
    }

    /**
    * Represents the callbacks used for <code>{@link #updateCurrentUserScore}</code>
    */
    public static interface OnUpdateCurrentUserScoreComplete {
        public void onSuccess(LeaderboardTopScore response);
        public void onError(Error error);
    }

    /**
    * Represents the callbacks used for <code>{@link #deleteCurrentUserScore}</code>
    */
    public static interface OnDeleteCurrentUserScoreComplete {
        public void onSuccess();
        public void onError(Error error);
    }

	
    /**
     * Builds the "fields" array for a request. Only a null argument gets the defaults; an empty
     * array stays empty and is sent as []. Order and duplicates are kept as given. A null element
     * throws NullPointerException on getKey().
     */
    public static JSONArray fieldsToJsonArray(Field[] fields)
    {
        JSONArray fieldArray = new JSONArray();
        // The defaults are the twelve leaderboard keys, sent in this order:
        // ["id","appId","title","scoreFormat","scorePrecision","iconUrl","allowLowerScore","reverse","defaultScore","archived","published","updated"].
        // The score keys USER_ID through RANK are not among them.
        Field[] defaultFields = {Field.ID, Field.APP_ID, Field.TITLE, Field.FORMAT, Field.PRECISION, Field.ICON_URL, Field.ALLOW_LOWER_SCORE, Field.REVERSE, Field.DEFAULT_SCORE, Field.ARCHIVED, Field.PUBLISHED, Field.UPDATED};

        if (null == fields)
        {
            fields = defaultFields;
        } 

        for (Field f: fields) 
        {
            fieldArray.put(f.getKey());
        }

        return fieldArray;
    }

    /**
     * Copies the ids into a JSON array in list order. A null list throws NullPointerException from
     * the loop. In getLeaderboards that exception lands in the catch, and nothing is sent.
     */
    public static JSONArray arrayListOfStringsToJsonArray(ArrayList<String> ids) 
    {
        JSONArray jsonIdArray = new JSONArray();
        for(String id: ids)
        {
            jsonIdArray.put(id);
        }
        return jsonIdArray;
    }

    /**
     * Fetches the requested leaderboard. The user for which the data will be fetched for is that of the
     * current player of the game.
     * This function does not cache the result. It will make a request.
     * The fields fetched may be omitted by
     * setting the <code>fields</code> parameter to null. If no fields are provided to the request, then 
     *  the default set of fields will be returned.
     * @param leaderboardId The id of the leaderboard in question
     * @param fields        The fields you wish to fetch.
     * @param onComplete    Provide how to process the request response.
     * @see OnGetLeaderboardComplete
     */
    public static void getLeaderboard(String leaderboardId, Field[] fields, final OnGetLeaderboardComplete onComplete)
    {
        // The callback is registered before the message is built, because the id it returns is
        // sent as "request_id".
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try
        {
            JSONObject jsonObj = new JSONObject();
            // The request id goes out as a string, not as a JSON number.
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            // The method is sent as the enum ordinal. Reordering or inserting SocialAPIs constants
            // therefore changes the number sent for every constant after the change.
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARD.ordinal());
            // org.json removes a key whose value is null, so a null leaderboardId yields a request
            // with no "leaderboardId" key at all.
            jsonObj.put("leaderboardId", leaderboardId);
            jsonObj.put("fields", Leaderboard.fieldsToJsonArray(fields));

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        }
        catch (Exception ex)
        {
            // Any exception while building or sending is only logged. This method itself never
            // calls onComplete.
            Log.e(TAG, "json serialize error:", ex);
        }
    }

    /**
     * Fetches the requested leaderboards. The user for which the data will be fetched for is that of the
     * current player of the game.
     * This function does not cache the result. It will make a request.
     * The fields fetched may be omitted by
     * setting the <code>fields</code> parameter to null. If no fields are provided to the request, then 
     *  the default set of fields will be returned.
     * @param leaderboardIds The ids of the leaderboards in question, stored in an array
     * @param fields        The fields you wish to fetch.
     * @param onComplete    Provide how to process the request response.
     * @see OnGetLeaderboardsComplete
     */
    public static void getLeaderboards(ArrayList<String> leaderboardIds, Field[] fields, final OnGetLeaderboardsComplete onComplete)
    {
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARDS.ordinal());
            // The id list goes under the same key "leaderboardId" used by getLeaderboard, but as a
            // JSON array instead of a string.
            jsonObj.put("leaderboardId", Leaderboard.arrayListOfStringsToJsonArray(leaderboardIds));
            jsonObj.put("fields", Leaderboard.fieldsToJsonArray(fields));

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "json serialize error:", ex);
        }
    }

    /**
     * Fetches all the leaderboards associated with this game.
     * This function does not cache the result. It will make a request.
     * The fields fetched may be omitted by
     * setting the <code>fields</code> parameter to null. If no fields are provided to the request, then 
     *  the default set of fields will be returned.
     * @param fields        The fields you wish to fetch.
     * @param onComplete    Provide how to process the request response.
     * @see OnGetAllLeaderboardsComplete
     */
    public static void getAllLeaderboards(Field[] fields, final OnGetAllLeaderboardsComplete onComplete)
    {
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS.ordinal());
            jsonObj.put("fields", Leaderboard.fieldsToJsonArray(fields));

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "json serialize error:", ex);
        }
    }

    /**
     * Fetches the top scores for the particular leaderboard.
     * This function does not cache the result. It will make a request.
     * The fields fetched may be omitted by
     * setting the <code>fields</code> parameter to null. If no fields are provided to the request, then 
     *  the default set of fields will be returned.
     * The <code>PagingOption</code> parameter allows for adding paging options to the resulting
     * list of scores.
     * @param leaderboardId The id of the leaderboard in question
     * @param fields        The fields you wish to fetch.
     * @param options       The paging options that modify the result
     * @param onComplete    Provide how to process the request response.
     * @see OnGetTopScoresListComplete
     */
    public static void getTopScoresList(String leaderboardId, Field[] fields, PagingOption options, final OnGetTopScoresListComplete onComplete)
    {
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_TOP_SCORES_LIST.ordinal());
            jsonObj.put("leaderboardId", leaderboardId);
            jsonObj.put("fields", Leaderboard.fieldsToJsonArray(fields));
            // A null options is replaced by a default PagingOption, as People.getFriends does.
            jsonObj.put("options", (options == null ? new PagingOption() : options).toJsonObject());

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "json serialize error:", ex);
        }
    }

    /**
     * Fetches the friends' scores of the current user for the particular leaderboard.
     * This function does not cache the result. It will make a request.
     * The fields fetched may be omitted by
     * setting the <code>fields</code> parameter to null. If no fields are provided to the request, then 
     *  the default set of fields will be returned.
     * The <code>PagingOption</code> parameter allows for adding paging options to the resulting
     * list of scores.
     * @param leaderboardId The id of the leaderboard in question
     * @param fields        The fields you wish to fetch.
     * @param options       The paging options that modify the result
     * @param onComplete    Provide how to process the request response.
     * @see OnGetFriendsScoresListComplete
     */
    public static void getFriendsScoresList(String leaderboardId, Field[] fields, PagingOption options, final OnGetFriendsScoresListComplete onComplete)
    {
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST.ordinal());
            jsonObj.put("leaderboardId", leaderboardId);
            jsonObj.put("fields", Leaderboard.fieldsToJsonArray(fields));
            // As in getTopScoresList, a null options is replaced by a default PagingOption.
            jsonObj.put("options", (options == null ? new PagingOption() : options).toJsonObject());

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "json serialize error:", ex);
        }
    }

    /**
     * Fetches the score of the given user for the particular leaderboard.
     * This function does not cache the result. It will make a request.
     * The fields fetched may be omitted by
     * setting the <code>fields</code> parameter to null. If no fields are provided to the request, then 
     * the default set of fields will be returned.
     * @param leaderboardId The id of the leaderboard in question
     * @param userId        The id of the user in question
     * @param fields        The fields you wish to fetch.
     * @param onComplete    Provide how to process the request response.
     * @see OnGetScoreComplete
     */
    public static void getScore(String leaderboardId, String userId, Field[] fields, final OnGetScoreComplete onComplete)
    {
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_SCORE.ordinal());
            jsonObj.put("leaderboardId", leaderboardId);
            // A null userId drops the "userId" key, the same way a null leaderboardId does.
            jsonObj.put("userId", userId);
            jsonObj.put("fields", Leaderboard.fieldsToJsonArray(fields));

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "json serialize error:", ex);
        }
    }

    /**
     * Updates the current user's score for this leaderboard.
     * @param leaderboardId The id of the leaderboard in question
     * @param value         The new user score
     * @param onComplete    Provide how to process the request response.
     * @see OnUpdateCurrentUserScoreComplete
     */
    public static void updateCurrentUserScore(String leaderboardId, double value, final OnUpdateCurrentUserScoreComplete onComplete)
    {
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE.ordinal());
            jsonObj.put("leaderboardId", leaderboardId);
            // JSONObject.put rejects NaN and infinite doubles with JSONException. Such a value is
            // logged here and never sent.
            jsonObj.put("value", value);

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "json serialize error:", ex);
        }
    }

    /**
     * Deletes the current user's score on the given leaderboard.
     * @param leaderboardId The id of the leaderboard in question
     * @param onComplete    Provides how to process the request response.
     * @see OnDeleteCurrentUserScoreComplete
     */
    public static void deleteCurrentUserScore(String leaderboardId, final OnDeleteCurrentUserScoreComplete onComplete)
    {
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE.ordinal());
            jsonObj.put("leaderboardId", leaderboardId);

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "json serialize error:", ex);
        }
    }

}
