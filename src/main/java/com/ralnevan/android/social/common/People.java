package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The People API provide the ability for the developer to query information
 * about the current user, other users, and friends of each user.
 *
*/
public class People {

    private static final String TAG = "People";
    private static final String NAMESPACE = "Social.Common.People";

    /**
     * Represents the callbacks used for <code> {@link #getCurrentUser}</code> and
     * <code>{@link #getUser}</code>
     */
    public static interface OnGetUserComplete {
        public void onSuccess(User response);
        public void onError(Error error);
    }

    /**
     * Represents the callbacks used for <code> {@link #getUsers}</code>,
     * <code>{@link #getFriends}</code>, and
     * <code>{@link #getFriendsWithGame}</code>.
     */
    public static interface OnGetUsersComplete {
        public void onSuccess(ArrayList<User> response, PagingResult pagingResult);
        public void onError(Error error);
    }

    /**
     * <p>Fetches information about the current user. This function does
     * not cache the result. It will make a request. The fields fetched may be omitted by
     * setting the <code>fields</code> parameter to NULL. If no fields are
     * provided to the request, then the default set of fields will be returned.</p>
     *
     * @param fields        an array of User.Field. The User.Field enumeration declares
     * the data fields that can be fetched.
     * @param onComplete    a OnGetUserComplete object which has onSuccess(), onError() implemented
     */
    public static void getCurrentUser(User.Field[] fields, final OnGetUserComplete onComplete) {
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_CURRENT_USER.ordinal());
            jsonObj.put("fields", User.fieldsToJsonArray(fields));

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        } catch (Exception ex) {
            Log.e(TAG, "json serialize error:", ex);
        }
    }

    /**
     * <p>Fetches information about another user. This function does
     * not cache the result. It will make a request. The fields fetched may be omitted by
     * setting the <code>fields</code> parameter to NULL. If no fields are
     * provided to the request, then the default set of fields will be returned.</p>
     *
     * @param userId        a String which represents the user ID for which user information is queried.
     * @param fields        an array of User.Field. The User.Field enumeration declares
     * the data fields that can be fetched.
     * @param onComplete    a OnGetUserComplete object which has onSuccess(), onError() implemented
     */
    public static void getUser(String userId, User.Field[] fields, final OnGetUserComplete onComplete) {
        // Only null is rejected; an empty string passes and is sent. The error reaches onComplete
        // synchronously on the calling thread, before anything is registered, so no request id is
        // used. A null onComplete throws here.
        if (userId == null) {
            Error err = new Error();
            // 400 is the code used by every local argument check in this class.
            err.setCode(400);
            err.setDescription("UserID are empty");
            onComplete.onError(err);
            return;
        }
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_USER.ordinal());
            // The key here is "user_id", not the "userId" that Leaderboard.getScore sends.
            jsonObj.put("user_id", userId);
            jsonObj.put("fields", User.fieldsToJsonArray(fields));

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        } catch (Exception ex) {
            Log.e(TAG, "json serialize error:", ex);
        }
    }
   /**
    * <p>Fetches information about the list of given users. This function does
    * not cache the result. It will make a request. The fields fetched may be omitted by
    * setting the <code>fields</code> parameter to NULL. If no fields are
    * provided to the request, then the default set of fields will be returned.</p>
    *
    * @param userIds       a ArrayList which represents the list of user IDs for which information is queried.
    * @param fields        an array of User.Field. The User.Field enumeration declares
    * the data fields that can be fetched.
    * @param onComplete    a OnGetUsersComplete object which has onSuccess(), onError() implemented
    */
    public static void getUsers(ArrayList<String> userIds, User.Field[] fields, final OnGetUsersComplete onComplete) {
        // Both a null list and an empty list are rejected before anything is registered or sent.
        if ((userIds == null) || userIds.isEmpty()) {
            Error err = new Error();
            err.setCode(400);
            err.setDescription("UserIDs are empty");
            onComplete.onError(err);
            return;
        }
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try {
            JSONObject jsonObj = new JSONObject();
            // Ids are copied in list order, and duplicates are kept.
            JSONArray userIdsArray = new JSONArray();
            Iterator<String> ite = userIds.iterator();
            while(ite.hasNext()) {
                userIdsArray.put(ite.next());
            }
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method",JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_USERS.ordinal());
            jsonObj.put("user_ids", userIdsArray);
            jsonObj.put("fields", User.fieldsToJsonArray(fields));

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        } catch (Exception ex) {
            Log.e(TAG, "json serialize error:", ex);
        }
    }

   /**
    * <p>Fetches information about the friends of the given user. This function does
    * not cache the result. It will make a request. The fields fetched
    * may be omitted by setting the <code>fields</code> parameter to NULL.
    * If no fields are provided to the request, then the default set of fields
    * will be returned.</p>
    *
    * @param userId        a String which represents user ID for which friend list is queried
    * @param fields        an array of User.Field. The User.Field enumeration declares
    * the data fields that can be fetched.
    * @param options       The PagingOption for optional paging parameters
    * @param onComplete    a OnGetUsersComplete object which has onSuccess(), onError() implemented
    */
    public static void getFriends(String userId, User.Field[] fields, PagingOption options, final OnGetUsersComplete onComplete) {
        if (userId == null) {
            Error err = new Error();
            err.setCode(400);
            err.setDescription("UserID are empty");
            onComplete.onError(err);
            return;
        }
        int requestId = CallbackRegistry.getInstance().push(onComplete);

        // A null options is replaced by a default PagingOption, so a null is accepted here, as in
        // Leaderboard's score-list calls.
        if (options == null) {
            options = new PagingOption();
        }

        // A start of 0 becomes 1, so paging here counts from 1. When the caller passed its own
        // PagingOption, that object is changed: its start reads 1 afterwards.
        if (options.start == 0) {
            options.start = 1;
        }

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_FRIENDS.ordinal());
            jsonObj.put("user_id", userId);
            jsonObj.put("fields", User.fieldsToJsonArray(fields));
            jsonObj.put("options", options.toJsonObject());

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        } catch (Exception ex) {
            Log.e(TAG, "json serialize error:", ex);
        }

    }

    /**
     * <p>Fetches information about a list of friends of the given user
     * who are using the current game. This function does
     * not cache the result. It will make a request. The fields fetched
     * may be omitted by setting the <code>fields</code> parameter to NULL.
     * If no fields are provided to the request, then the default set of fields
     * will be returned.</p>
     *
     * @param userId        a String which represents user ID for which friend list is queried
     * @param fields        an array of User.Field. The User.Field enumeration declares
     * the data fields that can be fetched.
     * @param options       The PagingOption for optional paging parameters
     * @param onComplete    a OnGetUsersComplete object which has onSuccess(), onError() implemented
     */
    public static void getFriendsWithGame(String userId, User.Field[] fields, PagingOption options, final OnGetUsersComplete onComplete) {
        // Same check as getFriends: only null is rejected, and an empty userId is still sent.
        if (userId == null) {
            Error err = new Error();
            err.setCode(400);
            err.setDescription("UserID are empty");
            onComplete.onError(err);
            return;
        }
        int requestId = CallbackRegistry.getInstance().push(onComplete);

        // Same defaults as getFriends. A null options becomes a new PagingOption.
        if (options == null) {
            options = new PagingOption();
        }

        // A start of 0 is written back as 1, in the caller's own object when one was passed.
        if (options.start == 0) {
            options.start = 1;
        }

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("request_id", Integer.toString(requestId));
            jsonObj.put("namespace", NAMESPACE);
            jsonObj.put("method", JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_FRIENDS_WITH_GAME.ordinal());
            jsonObj.put("user_id", userId);
            jsonObj.put("fields", User.fieldsToJsonArray(fields));
            jsonObj.put("options", options.toJsonObject());

            String message = jsonObj.toString();
            MLog.v(TAG, "sending social api request:" + message);
            JNIProxy.sendSocialAPIRequest(message);
        } catch (Exception ex) {
            Log.e(TAG, "json serialize error:", ex);
        }

    }
}
