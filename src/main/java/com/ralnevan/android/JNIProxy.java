/*
 * Bridges the native library loaded in the static block and the Java SDK through JSON strings
 * whose "method" field holds an enum ordinal. Native code calls callJava with
 * NativeToJavaFunctions codes to set up the region singletons, report login and logout events and
 * open dialogs. User actions go back through callNative with NativeFunctions codes and the
 * delegate or callback string that native code supplied. Request results arrive in
 * onCompleteSocialAPIRequest, which takes the listener registered in CallbackRegistry under
 * request_id and runs the handler stored in msOnCompletes at the SocialAPIs ordinal.
 * INITIALIZE_JAVA must be handled before any branch that uses the LoginController,
 * ConfirmDialogController or WebDialogController instances.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.util.Log;

import com.sydelix.androidpn.client.CommonUtilities;
import com.sydelix.androidpn.client.NotificationService;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.cn.CNConfirmDialogController;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.CNWebDialogController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.SdkChkAndAuthTask;
import com.ralnevan.android.cn.autoupdate.SDKHelper;
import com.ralnevan.android.cn.shortcut.ShortCutUtils;
import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.jp.JPConfirmDialogController;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JPServerConfig;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotifyHandler;
import com.ralnevan.android.social.LBSUser;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.cn.LBS;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Textdata;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every entry point is static. The single instance carries no state of its own, and all shared
 * state lives in static fields and in the singletons that initialize installs.
 */
public class JNIProxy {
    /**
     * Log tag shared by every MLog and Log call here, including those in the nested handler
     * classes.
     */
    private static final String TAG = "JNIProxy";

    /**
     * Assigned once in the static initializer, so it is set before any static method of the class
     * can run.
     */
    private static JNIProxy instance;
    
    /**
     * Codes sent from Java to native code: callers put ordinal() into the "method" field of the
     * JSON given to callNative. Counting from BEGIN = 0 gives CONFIRM_DIALOG_ON_CLICK_OK = 11, YES
     * = 12, NO = 13, LAUNCH_PORTAL_APP_ON_DISMISS = 26 and OPEN_USER_PROFILE_ON_DISMISS = 27.
     * Inserting or reordering constants changes the integers that callNative receives.
     */
    public static enum NativeFunctions {
        BEGIN,
        GET_SDK_VERSION,
        LOGIN_WITH_USERNAME_AND_PASSWORD,
        REQUEST_INITIALIZE,
        ADD_PLATFORM_LISTENER,
        REMOVE_PLATFORM_LISTENER,
        CHECK_LOGIN_STATUS,
        SHOW_LOGIN_DIALOG,
        SHOW_LOGOUT_DIALOG,
        LOGIN_DIALOG_ON_ERROR,
        LOGIN_DIALOG_ON_CANCEL,
        CONFIRM_DIALOG_ON_CLICK_OK,
        CONFIRM_DIALOG_ON_CLICK_YES,
        CONFIRM_DIALOG_ON_CLICK_NO,
        WEBVIEW_DIALOG_ON_NG_COMMAND,
        WEBVIEW_DIALOG_ON_ERROR,
        WEBVIEW_DIALOG_ON_DISMISS,
        GET_WEB_HOST,
        GET_WEB_URL,
        GET_SSL_WEB_URL,
        GET_IAB_API_URL,
        SET_HOST_CONFIG,
        ON_PAUSE,
        ON_RESUME,
        ON_STOP,
        ON_RESTART,
        LAUNCH_PORTAL_APP_ON_DISMISS,
        OPEN_USER_PROFILE_ON_DISMISS,
        IS_DEBUG_BUILD,
        SET_DEBUG_LOG_ENABLED,
        SET_VERBOSE_LOG_ENABLED,
        CN_PORTAL_ON_NG_COMMAND,
        END;
    };
    
    /**
     * Codes received in callJava, where the JSON "method" integer is compared against ordinal().
     * Counting from BEGIN = 0 gives INITIALIZE_JAVA = 1, ON_LOGIN_COMPLETE = 2 and
     * ON_SET_AUTH_TOKEN = 9. BEGIN and END have no branch in callJava, so they reach the
     * unknown-method log.
     */
    public static enum NativeToJavaFunctions {
        BEGIN,
        INITIALIZE_JAVA,
        ON_LOGIN_COMPLETE,
        ON_LOGIN_REQUIRED,
        ON_LOGIN_ERROR,
        ON_LOGIN_CANCEL,
        ON_SPLASH_COMPLETE,
        ON_LOGOUT_SUCCESS,
        ON_LOGOUT_CANCEL,
        ON_SET_AUTH_TOKEN,
        SHOW_CONFIRM_DIALOG,
        SHOW_CONFIRM_YES_NO_DIALOG,
        ON_LOGOUT,
        LAUNCH_PORTAL_APP,
        OPEN_USER_PROFILE,
        CHECK_ORPHANED_RECEIPT,
        HANDLE_SSO_RESPONSE,
        ON_RESUME_LOGIN,
        END;
    };
    
    public static enum JPLoginFunctions{
    	BEGIN,
    	ON_TOKEN_UPDATED,
		ON_LOGIN_REQUIRED,
		ON_LOGIN_COMPLETE,
		ON_LOGIN_CANCEL,
		ON_ALREADY_LOGGED_IN,
		PARSE_CREDENTIALS_INFO,
		PARSE_APP_INFO,
		SET_USER_ID,
		DELETE_USER_SESSION,
		END
    }
    
    /**
     * Codes of the social, bank, JP and CN requests whose results come back through
     * onCompleteSocialAPIRequest. The ordinal is both the incoming "method" value and the index
     * into msOnCompletes. Counting from BEGIN = 0, the common calls run from 1 to 29, JP calls
     * from 30 to 35, bank calls from 36 to 45, and CN calls from 46 to 49.
     */
    public static enum SocialAPIs {
        BEGIN,
        COMMON_APPDATA_GET_ENTRIES,
        COMMON_APPDATA_UPDATE_ENTRIES,
        COMMON_APPDATA_DELETE_ENTRIES,
        COMMON_AUTH_AUTHORIZE_TOKEN,
        COMMON_BLACKLIST_CHECK_BLACKLIST,
        COMMON_CONFIG_GET_SERVER_ENVIRONMENT,
        COMMON_PEOPLE_GET_USER,
        COMMON_PEOPLE_GET_CURRENT_USER,
        COMMON_PEOPLE_GET_USERS,
        COMMON_PEOPLE_GET_FRIENDS,
        COMMON_PEOPLE_GET_FRIENDS_WITH_GAME,
        COMMON_PROFANITY_CHECK_PROFANITY,
        COMMON_REMOTENOTIFICATION_SEND,
        COMMON_REMOTENOTIFICATION_UPDATE_TOKEN,
        COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED,
        COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED,
        COMMON_LEADERBOARD_GET_LEADERBOARD,
        COMMON_LEADERBOARD_GET_LEADERBOARDS,
        COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS,
        COMMON_LEADERBOARD_GET_TOP_SCORES_LIST,
        COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST,
        COMMON_LEADERBOARD_GET_SCORE,
        COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE,
        COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE,
        COMMON_SERVICE_OPEN_USER_PROFILE,
        COMMON_SERVICE_OPEN_FRIEND_PICKER,
        COMMON_SERVICE_SHOW_BANK_UI,
        COMMON_SERVICE_SHOW_BALANCE_DIALOG,
        COMMON_SERVICE_LAUNCH_PORTAL_APP,
        
        //jp api 
        JP_AVATAR_GET_AVATAR,
        JP_SERVICE_OPEN_DOCUMENT,
        JP_TEXTDATA_GET_ENTRIES,
        JP_TEXTDATA_CREATE_ENTRY,
        JP_TEXTDATA_UPDATE_ENTRY,
        JP_TEXTDATA_DELETE_ENTRY,
        
        //bank
        BANK_DEBIT_CREATE_TRANSACTION,
        BANK_DEBIT_CONTINUE_TRANSACTION,
        BANK_DEBIT_CANCEL_TRANSACTION,
        BANK_DEBIT_GET_TRANSACTION,
        BANK_DEBIT_GET_PENDING_TRANSACTIONS,
        BANK_DEBIT_OPEN_TRANSACTION,
        BANK_DEBIT_CLOSE_TRANSACTION,
        BANK_INVENTORY_GET_ITEM,
        BANK_JP_BALANCE_GET_BALANCE,
        BANK_CN_BALANCE_GET_BALANCE,
        //cn api
        CN_SERVICE_OPEN_DOCUMENT,
        UPDATE_LBS,
        GET_NEARBY_FRIENDS,
        GET_NEARBY_USERS,
        
        /**
         * END must stay last. It is the exclusive upper bound checked in
         * onCompleteSocialAPIRequest, and its ordinal of 50 equals the length of msOnCompletes, so
         * one more constant before it needs a larger array.
         */
        END;
    };

    /**
     * Dispatch table from SocialAPIs ordinal to completion handler, filled once in the static
     * block. Index 0, BEGIN, is excluded by the range check. Several ordinals share one handler
     * type because their responses have the same shape.
     */
    private static OnComplete[] msOnCompletes = new OnComplete[50];

    /*
     * Native Functions
     */

    // initialize is a Java function!!
    public static native String callNative(String methodArgsJson);
    public static native String callNativeJPLogin(String methodArgsJson);
    public static native String callNativeCNLogin(String methodArgsJson);
    

    public static native void tick();

    public static native void sendSocialAPIRequest(String methodName);

    static {
        // The library loads in the static initializer, which runs on first use of the class, so it
        // is present before any native method here can be called.
        System.loadLibrary("ralnevan");

        instance = new JNIProxy();

        // handlers indexed by SocialAPIs ordinal
        msOnCompletes[SocialAPIs.COMMON_APPDATA_GET_ENTRIES.ordinal()] = new OnGetEntriesComplete();
        msOnCompletes[SocialAPIs.COMMON_APPDATA_UPDATE_ENTRIES.ordinal()] = new OnUpdateEntriesComplete();
        msOnCompletes[SocialAPIs.COMMON_APPDATA_DELETE_ENTRIES.ordinal()] = new OnDeleteEntriesComplete();
        msOnCompletes[SocialAPIs.COMMON_AUTH_AUTHORIZE_TOKEN.ordinal()] = new OnAuthorizeTokenComplete();
        msOnCompletes[SocialAPIs.COMMON_BLACKLIST_CHECK_BLACKLIST.ordinal()] = new OnCheckBlacklistComplete();
        msOnCompletes[SocialAPIs.COMMON_PEOPLE_GET_USER.ordinal()] = new OnGetUserComplete();
        // The current-user call shares the single-user handler, so both responses are parsed by
        // User.createFromJson from the top-level JSON.
        msOnCompletes[SocialAPIs.COMMON_PEOPLE_GET_CURRENT_USER.ordinal()] = new OnGetUserComplete();
        msOnCompletes[SocialAPIs.COMMON_PEOPLE_GET_USERS.ordinal()] = new OnGetUsersComplete();
        // The friends queries use the same list handler as GET_USERS, so all three expect "users"
        // and "paging_result" keys.
        msOnCompletes[SocialAPIs.COMMON_PEOPLE_GET_FRIENDS.ordinal()] = new OnGetUsersComplete();
        msOnCompletes[SocialAPIs.COMMON_PEOPLE_GET_FRIENDS_WITH_GAME.ordinal()] = new OnGetUsersComplete();
        msOnCompletes[SocialAPIs.COMMON_PROFANITY_CHECK_PROFANITY.ordinal()] = new OnCheckProfanityComplete();
        msOnCompletes[SocialAPIs.COMMON_REMOTENOTIFICATION_SEND.ordinal()] = new OnSendComplete();
        msOnCompletes[SocialAPIs.COMMON_REMOTENOTIFICATION_UPDATE_TOKEN.ordinal()] = new OnUpdateTokenComplete();
        msOnCompletes[SocialAPIs.COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED.ordinal()] = new OnGetRemoteNotificationsEnabledComplete();
        msOnCompletes[SocialAPIs.COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED.ordinal()] = new OnSetRemoteNotificationsEnabledComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARD.ordinal()] = new OnGetLeaderboardComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARDS.ordinal()] = new OnGetLeaderboardsComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS.ordinal()] = new OnGetAllLeaderboardsComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_TOP_SCORES_LIST.ordinal()] = new OnGetTopScoresListComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST.ordinal()] = new OnGetFriendsScoresListComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_SCORE.ordinal()] = new OnGetScoreComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE.ordinal()] = new OnUpdateCurrentUserScoreComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE.ordinal()] = new OnDeleteCurrentUserScoreComplete();
        // Profile, bank UI, portal launch and balance dialog all map to OnDialogCompleteProxy,
        // which reports only a dismissal.
        msOnCompletes[SocialAPIs.COMMON_SERVICE_OPEN_USER_PROFILE.ordinal()] = new OnDialogCompleteProxy();
        // The only entry whose handler can return false and keep its listener registered across
        // several messages.
        msOnCompletes[SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER.ordinal()] = new OnFriendPickerCompleteProxy();
        msOnCompletes[SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal()] = new OnDialogCompleteProxy();
        msOnCompletes[SocialAPIs.COMMON_SERVICE_LAUNCH_PORTAL_APP.ordinal()] = new OnDialogCompleteProxy();
        msOnCompletes[SocialAPIs.COMMON_SERVICE_SHOW_BALANCE_DIALOG.ordinal()] = new OnDialogCompleteProxy();
        msOnCompletes[SocialAPIs.JP_AVATAR_GET_AVATAR.ordinal()] = new OnGetAvatarComplete();
        msOnCompletes[SocialAPIs.JP_SERVICE_OPEN_DOCUMENT.ordinal()] = new OnJpDialogCompleteProxy();
        msOnCompletes[SocialAPIs.JP_TEXTDATA_GET_ENTRIES.ordinal()] = new OnTextdataGetEntriesCompleteProxy();
        msOnCompletes[SocialAPIs.JP_TEXTDATA_CREATE_ENTRY.ordinal()] = new OnTextdataCreateEntryCompleteProxy();
        msOnCompletes[SocialAPIs.JP_TEXTDATA_UPDATE_ENTRY.ordinal()] = new OnTextdataUpdateEntryCompleteProxy();
        // The delete entry reuses the update handler, so a delete listener must implement
        // Textdata.OnUpdateEntryComplete.
        msOnCompletes[SocialAPIs.JP_TEXTDATA_DELETE_ENTRY.ordinal()] = new OnTextdataUpdateEntryCompleteProxy();
        // Create and continue use the dialog variant, which can also report a user cancel. The
        // other debit calls use the plain success-or-error handler.
        msOnCompletes[SocialAPIs.BANK_DEBIT_CREATE_TRANSACTION.ordinal()] = new OnProcessTransactionWithDialogComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_CONTINUE_TRANSACTION.ordinal()] = new OnProcessTransactionWithDialogComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_CANCEL_TRANSACTION.ordinal()] = new OnProcessTransactionComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_GET_TRANSACTION.ordinal()] = new OnProcessTransactionComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_GET_PENDING_TRANSACTIONS.ordinal()] = new OnProcessTransactionComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_OPEN_TRANSACTION.ordinal()] = new OnProcessTransactionComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_CLOSE_TRANSACTION.ordinal()] = new OnProcessTransactionComplete();
        msOnCompletes[SocialAPIs.BANK_INVENTORY_GET_ITEM.ordinal()] = new OnGetItemComplete();
        msOnCompletes[SocialAPIs.BANK_JP_BALANCE_GET_BALANCE.ordinal()] = new OnGetBalanceComplete();
        msOnCompletes[SocialAPIs.BANK_CN_BALANCE_GET_BALANCE.ordinal()] = new OnCNGetBalanceComplete();
        msOnCompletes[SocialAPIs.CN_SERVICE_OPEN_DOCUMENT.ordinal()] = new OnCNDialogCompleteProxy(); 
        msOnCompletes[SocialAPIs.UPDATE_LBS.ordinal()] = new OnUpdateLBSComplete();
        // Nearby friends and nearby users share one handler and both yield LBSUser lists.
        msOnCompletes[SocialAPIs.GET_NEARBY_FRIENDS.ordinal()] = new OnGetNearbyUsersComplete();
        msOnCompletes[SocialAPIs.GET_NEARBY_USERS.ordinal()] = new OnGetNearbyUsersComplete();
    }

    /**
     * Never null once the class has loaded, because the static block assigns the field.
     */
    public static JNIProxy getInstance() {
        return instance;
    }

    // constructor
    private JNIProxy() {
        MLog.v(TAG, "constructor of JNIProxy called");
    }


    /**
     * Builds the region-specific singletons. region is compared with Ralnevan.Region ordinals, and
     * serverMode is converted by ServerMode.fromInt. Each branch installs a ServerConfig first.
     * The JP and CN branches then install a LoginController, a ConfirmDialogController and a
     * WebDialogController, in that order. An SDKException in that sequence is logged and skips the
     * rest of that sequence, and the method still goes on to mark Platform ready.
     */
    public static void initialize(final int region, final int serverMode, String consumerKey, String consumerSecret, String appId) {
        // JP path: the splash screen gets a layout id from Platform. The CN and TW controllers
        // call showSplashScreen with no argument.
        if(region == Ralnevan.Region.JP.ordinal()) {
            new GlobalVAR().setRegion(Ralnevan.Region.JP);
        
            // In every branch the ServerConfig is set before any controller is constructed.
            JPServerConfig config = new JPServerConfig(Ralnevan.Region.fromInt(region));
            config.setServerMode(Ralnevan.ServerMode.fromInt(serverMode));
            ServerConfig.setInstance(config);
            JPLoginController controller;
            try {
                controller = new JPLoginController();
                controller.setConsumerInfo(consumerKey, consumerSecret);
                controller.showSplashScreen(Platform.getInstance().getSplashLayoutId());
                // Published only after the consumer info is set and the splash is requested. If
                // either step throws, setInstance is not reached for this controller.
                LoginController.setInstance(controller);
                
                JPConfirmDialogController dialog = new JPConfirmDialogController();
                
				ConfirmDialogController.setInstance(dialog);
                
                JPWebDialogController webController = new JPWebDialogController();
                // The close-button id from Platform is registered before the web controller
                // becomes reachable through WebDialogController.getInstance.
                webController.registerResources(Platform.getInstance().getCloseButtonId());
                WebDialogController.setInstance(webController);
                
            } catch(SDKException e){
				// Reached if any controller step throws. Controllers already set stay set, and the
				// ones after the failing step are not installed.
				MLog.e(TAG, "initialize error:", e);
			}
            
        } else if(region == Ralnevan.Region.CN.ordinal()) {
            // CN path: after the controllers it writes XMPP_REGION to preferences and starts the
            // SDK update check. Both steps are outside the try, so they run even when controller
            // setup failed.
            new GlobalVAR().setRegion(Ralnevan.Region.CN);
            CNServerConfig config = new CNServerConfig(Ralnevan.Region.fromInt(region));
            config.setServerMode(Ralnevan.ServerMode.fromInt(serverMode));
            ServerConfig.setInstance(config);
            CNLoginController controller;
            try {
				controller = new CNLoginController();
				controller.setConsumerInfo(consumerKey, consumerSecret);
				controller.showSplashScreen();
				// A hideSplash value of "1" hides the splash right after it is shown. The null
				// check lets an unset flag fall through without throwing.
				if (GlobalVAR.hideSplash!=null && GlobalVAR.hideSplash.equals("1")){
					controller.hideSplashScreen();
				}
				LoginController.setInstance(controller);
				
				CNConfirmDialogController dialog = new CNConfirmDialogController();
				
				ConfirmDialogController.setInstance(dialog);
				
				CNWebDialogController webController = new CNWebDialogController();
                webController.registerResources(Platform.getInstance().getCloseButtonId());
                WebDialogController.setInstance(webController);
				
			} catch(SDKException e){
				MLog.e(TAG, "initialize error:", e);
			}
            // Requires ActivityStorage to hold a current activity already, since getCurrent() is
            // dereferenced directly.
            PreferencesUtils pUtils = new PreferencesUtils(ActivityStorage.getInstance().getCurrent().getApplicationContext());
            pUtils.setCommonString("XMPP_REGION", Ralnevan.Region.fromInt(region).name());
            // the SDK's self-update check for the game, with the affcode of its ralnevan_market xml
            GlobalVAR.sdkHelper = new SDKHelper(GlobalVAR.gameActivity, GlobalVAR.affcode);
            GlobalVAR.sdkHelper.doUpdate();
        } else if(region == Ralnevan.Region.TW.ordinal()) {
            // TW path: it uses the CN config and controller classes. Unlike CN, it writes
            // XMPP_REGION and starts GCM registration before the controllers are built, and it has
            // no hideSplash check or update step.
            new GlobalVAR().setRegion(Ralnevan.Region.TW);
            CNServerConfig config = new CNServerConfig(Ralnevan.Region.fromInt(region));
            config.setServerMode(Ralnevan.ServerMode.fromInt(serverMode));
            ServerConfig.setInstance(config);
            PreferencesUtils pUtils = new PreferencesUtils(ActivityStorage.getInstance().getCurrent().getApplicationContext());
            pUtils.setCommonString("XMPP_REGION", Ralnevan.Region.fromInt(region).name());
            CommonUtilities.initializeGCMRegister(Ralnevan.getCurrentActivity(), Ralnevan.ServerMode.fromInt(serverMode));
            CNLoginController controller;
            try {
				controller = new CNLoginController();
				controller.setConsumerInfo(consumerKey, consumerSecret);
				controller.showSplashScreen();
				LoginController.setInstance(controller);
				
				CNConfirmDialogController dialog = new CNConfirmDialogController();
				
				ConfirmDialogController.setInstance(dialog);
				
				CNWebDialogController webController = new CNWebDialogController();
                webController.registerResources(Platform.getInstance().getCloseButtonId());
                WebDialogController.setInstance(webController);
				
			} catch(SDKException e){
				MLog.e(TAG, "initialize error:", e);
			}
        }
        // Reached after every branch, including a failed controller setup or a region that matches
        // none of JP, CN and TW. Ready therefore means only that initialize has finished running.
        Platform pl = Platform.getInstance();
        pl.setReady(true);
    }


    /**
     * Starts SdkChkAndAuthTask through execute(). The log line follows that call, so it records
     * the request rather than its outcome.
     */
    public static void checkLoginStatus() {
        SdkChkAndAuthTask utask = new SdkChkAndAuthTask();
        utask.execute();
        MLog.v(TAG, "check login status called");
    }
    
    /**
     * The URL is passed as given to launchDashboardURL with false as the second argument, the same
     * call the LBS 403 path makes.
     */
    public static void loadUrlInPortal(String url){
    	MLog.d(TAG, "loadUrlInPortal:" + url);
        LaunchDashBoardItem.launchDashboardURL(url, false);
    }
    
    /**
     * A null second argument goes straight to loadUrl. An SDKException from getInstance or loadUrl
     * is printed and swallowed, so the caller gets no failure signal.
     */
    public static void loadUrlWebviewDialog(String url) {
        try {
            WebDialogController.getInstance().loadUrl(url, null);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        MLog.v(TAG, "show webview dialog called");
    }

    /**
     * Like the other web-dialog helpers, it catches SDKException and only prints it.
     */
    public static void showWebviewDialog() {
        try {
            WebDialogController.getInstance().show();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        MLog.v(TAG, "show webview dialog called");
    }

    /**
     * Dismisses through the same WebDialogController singleton that initialize installs, so it
     * depends on initialize having set one.
     */
    public static void dismissWebviewDialog() {
        try {
            WebDialogController.getInstance().dismiss();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        MLog.v(TAG, "dismiss webview dialog called");
    }

    /**
     * Entry point for request results. It parses the JSON, looks up the listener registered under
     * request_id, and hands the result, the JSON and the listener to msOnCompletes[method].
     * Example: {"request_id":"r1","method":9,"result":true,"users":[...],"paging_result":{...}}
     * goes to OnGetUsersComplete, which returns true, so "r1" is popped. A JSONException from
     * malformed input or a missing key is printed, and the message is dropped.
     */
    public static void onCompleteSocialAPIRequest(String miniJsonString) {
        MLog.d(TAG, "WB07-- onCompleteSocialAPIRequest:" + miniJsonString);

        try {
            JSONObject json = new JSONObject(miniJsonString);

            String requestId = json.getString("request_id");
            Object listener = CallbackRegistry.getInstance().get(requestId);
            // A message with no registered listener is ignored before method and result are read,
            // for example a second message for an id already popped.
            if(listener==null) return;

            // method must be readable as an int and result as a boolean, or JSONException is
            // thrown after the listener lookup succeeded, and the listener stays registered.
            int method = json.getInt("method");

            boolean result = json.getBoolean("result");

            // Valid codes lie strictly between BEGIN (0) and END (50), that is 1 to 49, which are
            // also the valid indexes of the 50-slot table. Anything else is logged with the full
            // payload.
            if((SocialAPIs.BEGIN.ordinal() < method && method < SocialAPIs.END.ordinal())) {
                // The handler gets the raw result flag. Most handlers branch on it, but the dialog
                // proxies ignore it.
                boolean done = msOnCompletes[method].doit(result, json, listener);
                // get() comes first and pop() follows only on true, so a handler returning false
                // leaves the listener for the next message with the same request_id.
                if(done) CallbackRegistry.getInstance().pop(requestId);
            } else {
                Log.e(TAG, "WB07-- unknown method:" + miniJsonString);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for calls from native code. It reads "method", compares it against
     * NativeToJavaFunctions ordinals in an if-chain, and reads only the keys that branch needs.
     * Login events look up their Ralnevan.PlatformListener with get(), while logout results use
     * pop(). A missing key throws JSONException, which is printed and ends the call without any
     * partial effect beyond the steps already taken.
     */
    public static void callJava(String miniJsonString) {
        // payload may carry consumer or token secrets, so it is not logged
        MLog.v(TAG, "callJava called");

        try {
            JSONObject json = new JSONObject(miniJsonString);

            // method is the only key every branch reads. The other keys are fetched inside each
            // branch.
            int method = json.getInt("method");

            // All five keys, app_id included, must be present, or getString throws before
            // initialize runs.
            if(method == NativeToJavaFunctions.INITIALIZE_JAVA.ordinal()) {
                int region = json.getInt("region");
                int serverMode = json.getInt("server_mode");
                String consumerKey = json.getString("consumer_key");
                String consumerSecret = json.getString("consumer_secret");
                String appId = json.getString("app_id");
                initialize(region, serverMode, consumerKey, consumerSecret, appId);
            } else if(method == NativeToJavaFunctions.ON_LOGIN_COMPLETE.ordinal()) {
                // get() rather than pop(), so the PlatformListener stays registered and is still
                // found for later login events.
                Object listener = CallbackRegistry.getInstance().get(json.getString("request_id"));
                Ralnevan.PlatformListener msgListener = (Ralnevan.PlatformListener)listener;
                // The listener is told before GlobalVAR.userid is updated, so code inside
                // onLoginComplete that reads GlobalVAR.userid still sees the previous value.
                msgListener.onLoginComplete(json.getString("user_id"));
                GlobalVAR.userid = json.getString("user_id");
                Activity activity = ActivityStorage.getInstance().getCurrent();
                // NotificationService is started with the current activity only in the CN region.
                if (GlobalVAR.REGION == Ralnevan.Region.TW) {
                } else if (GlobalVAR.REGION == Ralnevan.Region.CN) {
                    NotificationService.startService(activity);
                }
                
                // The dynamic menu is requested after every login completion, whatever the region.
                NotifyHandler.getInstance().getDynamicMenu();
                MLog.d(TAG, "get DynamicMenu ");
                
                MLog.d(TAG, "naked: "+GlobalVAR.nakedFlag);
                // A shortcut is created only when isShortCut is false and nakedFlag is "0".
                // nakedFlag is dereferenced here, so it must be non-null whenever a login
                // completes.
                if(GlobalVAR.isShortCut ==false && GlobalVAR.nakedFlag.equals("0")){
                	new ShortCutUtils(GlobalVAR.gameActivity).createShortCut();
                }
            } else if(method == NativeToJavaFunctions.ON_LOGIN_REQUIRED.ordinal()) {
                // Login-required, error, cancel and splash events follow the same pattern and keep
                // the listener registered. ON_LOGIN_ERROR builds its Error from the same message
                // JSON.
                Object listener = CallbackRegistry.getInstance().get(json.getString("request_id"));
                Ralnevan.PlatformListener msgListener = (Ralnevan.PlatformListener)listener;
                msgListener.onLoginRequired();
            } else if(method == NativeToJavaFunctions.ON_LOGIN_ERROR.ordinal()) {
                Object listener = CallbackRegistry.getInstance().get(json.getString("request_id"));
                Ralnevan.PlatformListener msgListener = (Ralnevan.PlatformListener)listener;
                msgListener.onLoginError(Error.createFromJson(json));
            } else if(method == NativeToJavaFunctions.ON_LOGIN_CANCEL.ordinal()) {
                Object listener = CallbackRegistry.getInstance().get(json.getString("request_id"));
                Ralnevan.PlatformListener msgListener = (Ralnevan.PlatformListener)listener;
                msgListener.onLoginCancel();
            } else if(method == NativeToJavaFunctions.ON_SPLASH_COMPLETE.ordinal()) {
                Object listener = CallbackRegistry.getInstance().get(json.getString("request_id"));
                Ralnevan.PlatformListener msgListener = (Ralnevan.PlatformListener)listener;
                msgListener.onSplashComplete();
            } else if(method == NativeToJavaFunctions.ON_LOGOUT_SUCCESS.ordinal()) {
                // Logout outcomes pop their listener, so each logout registration receives exactly
                // one success or cancel through this path.
                Object listener = CallbackRegistry.getInstance().pop(json.getString("request_id"));
                Ralnevan.OnLogoutComplete msgListener = (Ralnevan.OnLogoutComplete)listener;
                msgListener.onSuccess();
            } else if(method == NativeToJavaFunctions.ON_LOGOUT_CANCEL.ordinal()) {
                Object listener = CallbackRegistry.getInstance().pop(json.getString("request_id"));
                Ralnevan.OnLogoutComplete msgListener = (Ralnevan.OnLogoutComplete)listener;
                msgListener.onCancel();
            } else if(method == NativeToJavaFunctions.ON_SET_AUTH_TOKEN.ordinal()) {
                MLog.d(TAG, "##############ON_SET_AUTH_TOKEN################");
                // Token, secret and lifetime go to the current LoginController unchanged. Only the
                // lifetime is logged.
                final String token = json.getString("token");
                final String tokenSecret = json.getString("token_secret");
                final int expiresIn = json.getInt("expires_in");
                MLog.d(TAG, "expiresIn:"+expiresIn);
                try {
					// If getInstance or setAuthToken throws SDKException, the token is not stored,
					// and the exception is only printed.
					LoginController.getInstance().setAuthToken(token, tokenSecret, expiresIn);
				} catch (SDKException e) {
					e.printStackTrace();
				}
            } else if(method == NativeToJavaFunctions.SHOW_CONFIRM_DIALOG.ordinal()) {
            	final String title = json.getString("title");
            	final String message = json.getString("message");
            	final String okText = json.getString("ok_text");
            	// The delegate string is captured by the anonymous listener below and echoed back
            	// unchanged in the click message for native code.
            	final String delegate = json.getString("delegate");
            	
            	
				try {
					ConfirmDialogController.getInstance().showConfirmOkDialog(title, message, okText, new ConfirmDialogController.ConfirmOnClickListener() {
						// Copied into a mutable field so it can be cleared after the first click.
						// The captured final local cannot be set to null.
						private String mDelegate;
						{
							mDelegate = delegate;
						}
					    /**
					     * Called when the user taps OK.
					     */
					    public void onClick() {
							// A null delegate means this listener has already reported a click, so
							// further taps send nothing and at most one message goes out per
							// dialog.
							if (mDelegate == null) {
								MLog.w(TAG, "Ignoring ConfirmDialog.onClick.  The delegate is null.  Are you double-tapped?");
							} else {
						    	// Builds {"method":11,"delegate":<delegate>} for callNative, using
						    	// the ordinal of CONFIRM_DIALOG_ON_CLICK_OK.
						    	JSONObject json = new JSONObject();
						    	try {
									json.put("method", NativeFunctions.CONFIRM_DIALOG_ON_CLICK_OK.ordinal());
									json.put("delegate", mDelegate);
						    	} catch(JSONException e) {
						    		e.printStackTrace();
						    	}
						    	callNative(json.toString());
						    	mDelegate = null;
							}
					    }
					});
				} catch (SDKException e) {
					e.printStackTrace();
				}
            } else if(method == NativeToJavaFunctions.SHOW_CONFIRM_YES_NO_DIALOG.ordinal()) {
            	// Same delegate scheme as the OK dialog. Here two callbacks share one field, so
            	// once Yes or No has been sent, neither can fire again.
            	final String title = json.getString("title");
            	final String message = json.getString("message");
            	final String yesText = json.getString("yes_text");
            	final String noText = json.getString("no_text");
            	final String delegate = json.getString("delegate");
				try {
					ConfirmDialogController.getInstance().showConfirmYesNoDialog(title, message, yesText, noText, new ConfirmDialogController.YesNoOnClickListener() {
						String mDelegate;
						{
							mDelegate = delegate;
						}
					    /**
					     * Called when the user taps Yes.
					     */
					    public void onClickYes() {
							if (mDelegate == null) {
								MLog.w(TAG, "Ignoring ConfirmDialog.onClickYes.  The delegate is null.  Are you double-tapped?");
							} else {
						    	JSONObject json = new JSONObject();
						    	try {
						    		// Yes is sent as ordinal 12, and No below as ordinal 13.
						    		json.put("method", NativeFunctions.CONFIRM_DIALOG_ON_CLICK_YES.ordinal()); 
						    		json.put("delegate", mDelegate);
						    	} catch (JSONException e) {
						    		e.printStackTrace();
						    	}
						    	callNative(json.toString());
								mDelegate = null;
							}
					    }
					    /**
					     * Called when the user taps No.
					     */
					    public void onClickNo() {
							if (mDelegate == null) {
								MLog.w(TAG, "Ignoring ConfirmDialog.onClickNo.  The delegate is null.  Are you double-tapped?");
							} else {
								JSONObject json = new JSONObject();
								try {
									json.put("method", NativeFunctions.CONFIRM_DIALOG_ON_CLICK_NO.ordinal()); 
									json.put("delegate", mDelegate);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								callNative(json.toString());
								mDelegate = null;
							}
					    }
					});
				} catch (SDKException e) {
					e.printStackTrace();
				}
            } else if(method == NativeToJavaFunctions.ON_LOGOUT.ordinal()) {
				try {
					// Logout goes straight to the LoginController. No listener is looked up or
					// popped in this branch.
					LoginController.getInstance().logout();
				} catch (SDKException e) {
					e.printStackTrace();
				}
            } else if(method == NativeToJavaFunctions.LAUNCH_PORTAL_APP.ordinal()) {
            	// The callback string is captured and returned with LAUNCH_PORTAL_APP_ON_DISMISS
            	// (ordinal 26) when the portal is dismissed. There is no guard field here, so
            	// every onDismiss call sends one message.
            	final String callback = json.getString("callback");
				try {
					// launchPortalApp takes the same Service.OnDialogComplete interface that
					// OnDialogCompleteProxy drives for the table-based portal launch.
					Platform.getInstance().launchPortalApp(new Service.OnDialogComplete() {
						@Override
						public void onDismiss() {
					    	JSONObject json = new JSONObject();
					    	try {
								json.put("method", NativeFunctions.LAUNCH_PORTAL_APP_ON_DISMISS.ordinal());
								json.put("callback", callback);
					    	} catch(JSONException e) {
					    		e.printStackTrace();
					    	}
					    	callNative(json.toString());
						}
					});
				} catch (SDKException e) {
					e.printStackTrace();
				}
            } else if(method == NativeToJavaFunctions.OPEN_USER_PROFILE.ordinal()) {
            	// Same callback pattern for the profile of user_id, answered with
            	// OPEN_USER_PROFILE_ON_DISMISS (ordinal 27).
            	final String userId = json.getString("user_id");
            	final String callback = json.getString("callback");
				try {
					Platform.getInstance().openUserProfile(userId, new Service.OnDialogComplete() {
						@Override
						public void onDismiss() {
					    	JSONObject json = new JSONObject();
					    	try {
								json.put("method", NativeFunctions.OPEN_USER_PROFILE_ON_DISMISS.ordinal());
								json.put("callback", callback);
					    	} catch(JSONException e) {
					    		e.printStackTrace();
					    	}
					    	callNative(json.toString());
						}
					});
				} catch (SDKException e) {
					e.printStackTrace();
				}
            } else if(method == NativeToJavaFunctions.CHECK_ORPHANED_RECEIPT.ordinal()) {
           	    // The only branch that calls PurchaseController. It reads no key besides method
           	    // and has no SDKException handling.
           	    PurchaseController.getInstance().checkOrphanedReceipt();
            } else if(method == NativeToJavaFunctions.HANDLE_SSO_RESPONSE.ordinal()) {
				try {
		            // url is read inside the try, but only SDKException is caught here, so a
		            // missing key still reaches the outer JSONException catch.
		            final String url = json.getString("url");
		            LoginController.getInstance().handleSsoLoginResponse(url);
				} catch (SDKException e) {
					e.printStackTrace();
				}
            } else if(method == NativeToJavaFunctions.ON_RESUME_LOGIN.ordinal()) {
				try {
					LoginController.getInstance().onResume();
				} catch (SDKException e) {
					e.printStackTrace();
				}
            } else {
                // Codes without a branch, including the BEGIN and END sentinels, are logged and
                // otherwise ignored.
                Log.e(TAG, "unknown method:" + miniJsonString);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Contract for the table entries: cast the listener to the API-specific interface, convert the
     * JSON, call the listener, and report whether the request is finished. A true return makes
     * onCompleteSocialAPIRequest pop the listener.
     */
    private interface OnComplete {
        // return true if callback completed.
        public boolean doit(boolean result, JSONObject json, Object listener);
    }

    /**
     * Flattens the "entries" object into a HashMap. optString renders each value as text, so
     * {"a":1,"b":"x"} becomes a→"1" and b→"x". A success response must include "entries", because
     * the object is iterated without a null check.
     */
    private static class OnGetEntriesComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onGetEntriesComplete:");

            Appdata.OnGetEntriesComplete msgListener = (Appdata.OnGetEntriesComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");

                HashMap<String, String> entriesArg = new HashMap<String, String>();
                JSONObject entriesHash = json.optJSONObject("entries");
                Iterator<String> ite = entriesHash.keys();
                while(ite.hasNext()) {
                    String key = ite.next();
                    String value = entriesHash.optString(key);
                    entriesArg.put(key, value);
                }
                msgListener.onSuccess(entriesArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Copies the "keys" array, in order, into a list of strings. A success response must carry
     * "keys", because its length is read directly.
     */
    private static class OnUpdateEntriesComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onUpdateEntriesComplete:");

            Appdata.OnUpdateEntriesComplete msgListener = (Appdata.OnUpdateEntriesComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<String> keysArg = new ArrayList<String>();
                JSONArray keysArray = json.optJSONArray("keys");
                for(int i = 0; i < keysArray.length(); i++) {
                    String key = keysArray.optString(i);
                    keysArg.add(key);
                }
                msgListener.onSuccess(keysArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Same keys-array conversion as the update handler, delivered to
     * Appdata.OnDeleteEntriesComplete listeners.
     */
    private static class OnDeleteEntriesComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onDeleteEntriesComplete:");

            Appdata.OnDeleteEntriesComplete msgListener = (Appdata.OnDeleteEntriesComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<String> keysArg = new ArrayList<String>();
                JSONArray keysArray = json.optJSONArray("keys");
                for(int i = 0; i < keysArray.length(); i++) {
                    String key = keysArray.optString(i);
                    keysArg.add(key);
                }
                msgListener.onSuccess(keysArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Passes only the "verifier" field of the response to the listener.
     */
    private static class OnAuthorizeTokenComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onAuthorizeTokenComplete:");

            Auth.OnAuthorizeTokenComplete msgListener = (Auth.OnAuthorizeTokenComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                msgListener.onSuccess(json.optString("verifier"));
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Collects the "listed_users" ids in order, plus a PagingResult from "paging_result", and
     * delivers both in one onSuccess call.
     */
    private static class OnCheckBlacklistComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");

            Blacklist.OnCheckBlacklistComplete msgListener = (Blacklist.OnCheckBlacklistComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<String> listedUsersArg = new ArrayList<String>();
                JSONArray listedUsersArray = json.optJSONArray("listed_users");
                for(int i = 0; i < listedUsersArray.length(); i++) {
                    String listedUser = listedUsersArray.optString(i);
                    listedUsersArg.add(listedUser);
                }
                PagingResult res = PagingResult.createFromJson(json.optJSONObject("paging_result"));
                msgListener.onSuccess(listedUsersArg, res);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * The User is parsed from the top-level response itself, not from a nested key, for both
     * GET_USER and GET_CURRENT_USER.
     */
    private static class OnGetUserComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onGetUserComplete:");

            People.OnGetUserComplete msgListener = (People.OnGetUserComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                User user = User.createFromJson(json);
                msgListener.onSuccess(user);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Shared by the three people-list queries. Each element of "users" becomes a User in array
     * order, and paging info is delivered beside the list.
     */
    private static class OnGetUsersComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onGetUsersComplete:");

            People.OnGetUsersComplete msgListener = (People.OnGetUsersComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<User> usersArg = new ArrayList<User>();
                JSONArray usersArray = json.optJSONArray("users");
                for(int i = 0; i < usersArray.length(); i++) {
                    User user = User.createFromJson(usersArray.optJSONObject(i));
                    usersArg.add(user);
                }
                PagingResult res = PagingResult.createFromJson(json.optJSONObject("paging_result"));
                msgListener.onSuccess(usersArg, res);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }
    
    /**
     * Location variant of the users handler. It uses the same "users" and "paging_result" layout
     * but parses LBSUser objects for nearby friends and nearby users.
     */
    private static class OnGetNearbyUsersComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onGetUsersComplete:");

            LBS.OnGetNearbyUsersComplete msgListener = (LBS.OnGetNearbyUsersComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<LBSUser> usersArg = new ArrayList<LBSUser>();
                JSONArray usersArray = json.optJSONArray("users");
                for(int i = 0; i < usersArray.length(); i++) {
                	LBSUser user = LBSUser.createFromJson(usersArray.optJSONObject(i));
                    usersArg.add(user);
                }
                PagingResult res = PagingResult.createFromJson(json.optJSONObject("paging_result"));
                msgListener.onSuccess(usersArg, res);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }


    /**
     * Reduces the response to the "profane" flag. optBoolean yields false when the key is absent.
     */
    private static class OnCheckProfanityComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");

            Profanity.OnCheckProfanityComplete msgListener = (Profanity.OnCheckProfanityComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                boolean profaneArg = json.optBoolean("profane");
                msgListener.onSuccess(profaneArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Wraps the whole response in a RemoteNotificationResponse rather than extracting fields here.
     */
    private static class OnSendComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onSendComplete:");

            RemoteNotification.OnSendComplete msgListener = (RemoteNotification.OnSendComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                msgListener.onSuccess(new RemoteNotificationResponse(json));
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Success carries no data. Only the error path reads the JSON.
     */
    private static class OnUpdateTokenComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onUpdateTokenComplete:");

            RemoteNotification.OnUpdateRemoteNotificationTokenComplete msgListener = (RemoteNotification.OnUpdateRemoteNotificationTokenComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                msgListener.onSuccess();
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Reports the "state" flag, which is false under optBoolean when the key is absent.
     */
    private static class OnGetRemoteNotificationsEnabledComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onGetRemoteNotificationsEnabledComplete:");

            RemoteNotification.OnGetRemoteNotificationsEnabledComplete msgListener = (RemoteNotification.OnGetRemoteNotificationsEnabledComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                boolean stateArg = json.optBoolean("state");
                msgListener.onSuccess(stateArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    private static class OnSetRemoteNotificationsEnabledComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onSetRemoteNotificationsEnabledComplete:");

            RemoteNotification.OnSetRemoteNotificationsEnabledComplete msgListener = (RemoteNotification.OnSetRemoteNotificationsEnabledComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                msgListener.onSuccess();
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Wraps the whole response in a single LeaderboardResponse.
     */
    private static class OnGetLeaderboardComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onGetLeaderboardComplete:");

            Leaderboard.OnGetLeaderboardComplete msgListener = (Leaderboard.OnGetLeaderboardComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                msgListener.onSuccess(new LeaderboardResponse(json));
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Unlike the keys and users handlers, this one tolerates a missing "entry" array and skips
     * non-object elements, so a success can deliver an empty list.
     */
    private static class OnGetLeaderboardsComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onGetLeaderboardsComplete:");

            Leaderboard.OnGetLeaderboardsComplete msgListener = (Leaderboard.OnGetLeaderboardsComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<LeaderboardResponse> leaderboardsArg = new ArrayList<LeaderboardResponse>();
                JSONArray entry = json.optJSONArray("entry");
                if(entry != null) {
                    for(int i=0; i<entry.length(); i++) {
                        JSONObject resJson = entry.optJSONObject(i);
                        if(resJson != null) {
                            leaderboardsArg.add(new LeaderboardResponse(resJson));
                        }
                    }
                }
                msgListener.onSuccess(leaderboardsArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Same tolerant "entry" parsing as OnGetLeaderboardsComplete, bound to the get-all listener
     * type.
     */
    private static class OnGetAllLeaderboardsComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onGetAllLeaderboardsComplete:");

            Leaderboard.OnGetAllLeaderboardsComplete msgListener = (Leaderboard.OnGetAllLeaderboardsComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<LeaderboardResponse> leaderboardsArg = new ArrayList<LeaderboardResponse>();
                JSONArray entry = json.optJSONArray("entry");
                if(entry != null) {
                    for(int i=0; i<entry.length(); i++) {
                        JSONObject resJson = entry.optJSONObject(i);
                        if(resJson != null) {
                            leaderboardsArg.add(new LeaderboardResponse(resJson));
                        }
                    }
                }
                msgListener.onSuccess(leaderboardsArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Each object in "entry" becomes a LeaderboardTopScore. A missing array or a non-object
     * element is skipped rather than failing.
     */
    private static class OnGetTopScoresListComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onGetTopScoresListComplete:");

            Leaderboard.OnGetTopScoresListComplete msgListener = (Leaderboard.OnGetTopScoresListComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<LeaderboardTopScore> scoresArg = new ArrayList<LeaderboardTopScore>();
                JSONArray entry = json.optJSONArray("entry");
                if(entry != null) {
                    for(int i=0; i<entry.length(); i++) {
                        JSONObject entryJson = entry.optJSONObject(i);
                        if(entryJson != null) {
                            scoresArg.add(new LeaderboardTopScore(entryJson));
                        }
                    }
                }
                msgListener.onSuccess(scoresArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Same tolerant parsing as the top-scores handler, for the friends-only listener.
     */
    private static class OnGetFriendsScoresListComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onGetFriendsScoresListComplete:");

            Leaderboard.OnGetFriendsScoresListComplete msgListener = (Leaderboard.OnGetFriendsScoresListComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<LeaderboardTopScore> scoresArg = new ArrayList<LeaderboardTopScore>();
                JSONArray entry = json.optJSONArray("entry");
                if(entry != null) {
                    for(int i=0; i<entry.length(); i++) {
                        JSONObject entryJson = entry.optJSONObject(i);
                        if(entryJson != null) {
                            scoresArg.add(new LeaderboardTopScore(entryJson));
                        }
                    }
                }
                msgListener.onSuccess(scoresArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * One score is parsed from the top-level response, not from a nested key.
     */
    private static class OnGetScoreComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onGetScoreCompleteComplete:");

            Leaderboard.OnGetScoreComplete msgListener = (Leaderboard.OnGetScoreComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                LeaderboardTopScore topScore = new LeaderboardTopScore(json);
                msgListener.onSuccess(topScore);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * The updated score comes back in the same top-level shape as a single-score read.
     */
    private static class OnUpdateCurrentUserScoreComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onUpdateCurrentUserScoreComplete:");

            Leaderboard.OnUpdateCurrentUserScoreComplete msgListener = (Leaderboard.OnUpdateCurrentUserScoreComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                LeaderboardTopScore topScore = new LeaderboardTopScore(json);
                msgListener.onSuccess(topScore);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * A successful delete delivers no data to the listener.
     */
    private static class OnDeleteCurrentUserScoreComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onDeleteCurrentUserScoreComplete:");

            Leaderboard.OnDeleteCurrentUserScoreComplete msgListener = (Leaderboard.OnDeleteCurrentUserScoreComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                msgListener.onSuccess();
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    /**
     * Ignores both result and JSON. Any completion for the four service UI calls is reported as
     * onDismiss and ends the request.
     */
    private static class OnDialogCompleteProxy implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");

            Service.OnDialogComplete msgListener = (Service.OnDialogComplete)listener;
            msgListener.onDismiss();
            return true;
        }
    }
    
    /**
     * JP document variant. It casts to the JP Service.OnDialogComplete and also reports only
     * onDismiss.
     */
    private static class OnJpDialogCompleteProxy implements OnComplete{
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");

            com.ralnevan.android.social.jp.Service.OnDialogComplete msgListener = (com.ralnevan.android.social.jp.Service.OnDialogComplete)listener;
            msgListener.onDismiss();
            return true;
        }
    };
    
    /**
     * CN document variant. It casts to the CN Service.OnDialogComplete and behaves the same way.
     */
    private static class OnCNDialogCompleteProxy implements OnComplete{
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "OnCNDialogCompleteProxy:");

            com.ralnevan.android.social.cn.Service.OnDialogComplete msgListener = (com.ralnevan.android.social.cn.Service.OnDialogComplete)listener;
            msgListener.onDismiss();
            return true;
        }
    };

    /**
     * Routes on the "case" field. Example: on_picked with ["u1","u2"] calls onPicked([u1,u2]) and
     * keeps the listener, and a later "dismiss" calls onDismiss and lets it be popped. An
     * unrecognised case logs a warning and returns true, so the listener is removed.
     */
    private static class OnFriendPickerCompleteProxy implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");

            Service.OnFriendPickerComplete msgListener = (Service.OnFriendPickerComplete)listener;

            String which = json.optString("case");
            boolean complete = true;

            if(which.equals("on_picked")) {
                MLog.v(TAG, "\tonPicked().");
                CallbackRegistry.getInstance();
                ArrayList<String> pickedUserIdsArg = new ArrayList<String>();
                JSONArray usersArray = json.optJSONArray("picked_user_ids");
                for(int i=0; i<usersArray.length(); i++) {
                    pickedUserIdsArg.add(usersArray.optString(i));
                }
                
                msgListener.onPicked(pickedUserIdsArg);
                // the picker stays registered until it is dismissed
                complete = false;
            } else if(which.equals("invite_sent")) {
                MLog.v(TAG, "\toInviteSent().");

                ArrayList<String> userIdsArg = new ArrayList<String>();
                JSONArray usersArray = json.optJSONArray("user_ids");
                for(int i=0; i<usersArray.length(); i++) {
                    userIdsArg.add(usersArray.optString(i));
                }
                msgListener.onInviteSent(userIdsArg);
                // An invite report also leaves the picker registered for its later events.
                complete = false;
            } else if(which.equals("dismiss")) {
                MLog.v(TAG, "\tonDismiss().");
                msgListener.onDismiss();
                complete = true;
            } else {
                MLog.w(TAG, "unknown onFriendPickerComplete type:" + which);
            }

            return complete;
        }
    }

    /**
     * Each element of "entries" becomes a Textdata.TextdataEntry. A success response must include
     * the array, because its length is read directly.
     */
    private static class OnTextdataGetEntriesCompleteProxy implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");

            Textdata.OnGetEntriesComplete msgListener = (Textdata.OnGetEntriesComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<Textdata.TextdataEntry> entriesArg = new ArrayList<Textdata.TextdataEntry>();
                JSONArray usersArray = json.optJSONArray("entries");
                for(int i = 0; i < usersArray.length(); i++) {
                    Textdata.TextdataEntry entry = Textdata.TextdataEntry.createFromJson(usersArray.optJSONObject(i));
                    entriesArg.add(entry);
                }
                msgListener.onSuccess(entriesArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }
    
    /**
     * The created entry is parsed from the nested "entry" object rather than from the top level.
     */
    private static class OnTextdataCreateEntryCompleteProxy implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");

            Textdata.OnCreateEntryComplete msgListener = (Textdata.OnCreateEntryComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                Textdata.TextdataEntry entryArg = Textdata.TextdataEntry.createFromJson(json.optJSONObject("entry"));
                msgListener.onSuccess(entryArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }
    
    /**
     * Also installed for JP_TEXTDATA_DELETE_ENTRY, so update and delete listeners share this cast
     * and the data-less onSuccess.
     */
    private static class OnTextdataUpdateEntryCompleteProxy implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");

            Textdata.OnUpdateEntryComplete msgListener = (Textdata.OnUpdateEntryComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                msgListener.onSuccess();
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }
    
    /**
     * For create and continue. A failure whose "case" is "cancel" becomes onCancel, any other
     * failure becomes onError built from the JSON, and every outcome ends the request. Example:
     * {"result":false,"case":"cancel"} calls onCancel() and creates no Error.
     */
    private static class OnProcessTransactionWithDialogComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");
            Debit.OnProcessTransactionWithDialogComplete msgListener = (Debit.OnProcessTransactionWithDialogComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                Debit.Transaction t = Debit.Transaction.createFromJson(json);
                msgListener.onSuccess(t);
            } else {
                String which = json.optString("case");
                if (which.equals("cancel")){
                	MLog.v(TAG, "\terror.");
                	msgListener.onCancel();
                }else{
                	MLog.v(TAG, "\terror.");
	                Error error = Error.createFromJson(json);
	                msgListener.onError(error);
                }
            }
            return true;
        }
    }
    
    /**
     * Debit calls without a dialog, including get-pending, report a Transaction parsed from the
     * top-level response or an Error, and always finish the request.
     */
    private static class OnProcessTransactionComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");
            Debit.OnProcessTransactionComplete msgListener = (Debit.OnProcessTransactionComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                Debit.Transaction t = Debit.Transaction.createFromJson(json);
                msgListener.onSuccess(t);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }

    
    /**
     * Parses one ItemData from the top-level response.
     */
    private static class OnGetItemComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");
            Inventory.OnGetItemComplete msgListener = (Inventory.OnGetItemComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ItemData item = ItemData.createFromJson(json);
                msgListener.onSuccess(item);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    }
    
    /**
     * The JP balance is built by JPBalanceButton.Balance.createFromJson from the whole response.
     */
    private static class OnGetBalanceComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");
            JPBalanceButton.OnGetBalanceComplete msgListener = (JPBalanceButton.OnGetBalanceComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                JPBalanceButton.Balance balance = JPBalanceButton.Balance.createFromJson(json);
                msgListener.onSuccess(balance);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    };
    
    /**
     * The CN balance is built the same way, through CNBalanceButton.Balance.
     */
    private static class OnCNGetBalanceComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");
            CNBalanceButton.OnGetBalanceComplete msgListener = (CNBalanceButton.OnGetBalanceComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                CNBalanceButton.Balance balance = CNBalanceButton.Balance.createFromJson(json);
                msgListener.onSuccess(balance);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(json);
                msgListener.onError(error);
                return true;
            }
        }
    };
    
    /**
     * Success reports the "keys" strings. On failure a 403 code opens the places-settings page in
     * the portal instead of notifying the listener, and any other code goes to onError. In both
     * cases the request is finished.
     */
    private static class OnUpdateLBSComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "OnUpdateLBSComplete:");
            LBS.OnUpdateLocationComplete msgListener = (LBS.OnUpdateLocationComplete)listener;
            if(result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<String> keysArg = new ArrayList<String>();
                JSONArray keysArray = json.optJSONArray("keys");
                for(int i = 0; i < keysArray.length(); i++) {
                    String key = keysArray.optString(i);
                    keysArg.add(key);
                }
                msgListener.onSuccess(keysArg);
                return true;
            } else {
                MLog.v(TAG, "\terror.");
                String url = "";
                try {
					// The settings page address is the CN web URL followed by
					// "/_places_settings?_sdk_api=1". If getWebUrl throws, the exception is
					// printed and url keeps its initial value.
					url = new StringBuilder().append(CNServerConfig.getInstance().getWebUrl()).append("/_places_settings?_sdk_api=1").toString();
				} catch (SDKException e) {
					e.printStackTrace();
				}
                Error error = Error.createFromJson(json);
                // 403: open the places settings page instead of reporting the error
                if (error.getCode()==403) {
                    LaunchDashBoardItem.launchDashboardURL(url, false);
				} else {
					msgListener.onError(error);
				}
                return true;
            }
        }
    }
    
    /**
     * Neither casts nor calls the listener. It only logs and returns true, which pops the listener
     * from the registry.
     */
    private static class OnGetAvatarComplete implements OnComplete {
        public boolean doit(boolean result, JSONObject json, Object listener) {
            MLog.v(TAG, "onComplete:");
            return true;
        }
    }
    
}
