/*
 * Forwards calls into the social, bank, leaderboard, location and notification services and
 * reports each outcome back through UnityPlayer.UnitySendMessage, choosing one method-name
 * constant per outcome. Most public methods read values out of one string argument by searching
 * for key:: markers. They then start a service call with an anonymous callback, which sends back
 * JSON text, a custom brace layout built by concatenation, or Error text. The two getSubString
 * overloads and the Cnt/Enc pairs, which map field names to field arrays, do the shared parsing.
 * UI calls are posted to the main Looper or to a new HandlerThread, and login messages come from
 * the listener that LoginListener registers.
 */
package com.ralnevan.android.unity3d;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBar;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.notification.MenuBarController;
import com.ralnevan.android.social.Feed;
import com.ralnevan.android.social.LBSUser;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.cn.Feeds;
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
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the message-name constants and locationHandler are the only state the
 * methods share.
 */
public class UnityProxy extends Activity {

    // init
    public static void Initialization(String sJSon){

    	com.ralnevan.android.Ralnevan.registerTick();
    }

    public static void tick(){
    }

    //Login

    //OK
    public static void LoginProxyLoginComplete(String userId) {
        // Each login outcome becomes one UnitySendMessage call. Success passes the user id, and
        // the required and cancel cases pass an empty string. The error case passes
        // Error.toString() rather than the toJson() text that the service callbacks further down
        // send.
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_OK,userId);
    }
    //REC
    public static void LoginProxyLoginRequired() {
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_REQ,"");
    }
    //ERROR
    public static void LoginProxyLoginError(com.ralnevan.android.Error error) {
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_NG,error.toString());
    }
    //Cancel
    public static void LoginProxyLoginCancel() {
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_Cancel,"");
    }
    //DashboardClose
    public static void onDashboardClose() {
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_DASHBOARD_CLOSE,"");
    }

    public static void LoginListener() {
        // Registration is posted to the main Looper, so it happens on the main thread after this
        // method has returned. A login event raised before the Runnable runs is not seen by this
        // listener, and each call to this method posts one more registration.
        Handler openFriendPickerHandler = new Handler(Looper.getMainLooper());
        openFriendPickerHandler.post(new Runnable() {
            @Override
            public void run() {
                Ralnevan.addPlatformListener(new Ralnevan.PlatformListener() {

                    @Override
                    public void onLoginRequired() {
                        LoginProxyLoginRequired();
                    }

                    @Override
                    public void onLoginError(com.ralnevan.android.Error error) {
                        LoginProxyLoginError(error);
                    }

                    @Override
                    public void onLoginComplete(String userId) {
                        LoginProxyLoginComplete(userId);
                    }

                    @Override
                    public void onLoginCancel() {
                        LoginProxyLoginCancel();
                    }

                    @Override
                    public void onDashboardClose() {
                        // The class name is needed here: inside this anonymous listener, a bare
                        // onDashboardClose() would resolve to this same override and call itself
                        // without end.
                        UnityProxy.onDashboardClose();
                    }

                    @Override
                    public void onSplashComplete() {
                        // The splash screen stays up until a listener hides it.
                        Ralnevan.hideSplashScreen();
                    }

                    @Override
                    public void onUserFreeze() {
                    }

                    @Override
                    public void onSwitchAccount() {
                    }

                });
            }
        });
    }

    public static void LoginStatus() {
        Ralnevan.checkLoginStatus();
    }

    public static void GetCurrentUser(final String sJSon){

        // Fields are chosen in two passes. CntUserFieldNum sizes the array, and EncUserField fills
        // it using the same tests. When no field name is found, null rather than an empty array
        // goes to the service.
        int sfierCount = CntUserFieldNum(sJSon) ;
        User.Field[] uFiled = null;
        if ( 0 < sfierCount )
            uFiled = EncUserField(sJSon,sfierCount) ;

    	People.getCurrentUser(uFiled, new People.OnGetUserComplete(){
            @Override
            public void onSuccess(User user) {
            	// The user is sent as the text of User.toJson(). The error callback sends
            	// Error.toJson() text under the matching NG method name.
            	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETUSR_OK,
            			user.toJson().toString() );
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
            	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETUSR_NG,
            			error.toJson().toString() );
            }

        });

    }

    public static void GetUser(final String sJSon){
    	// The id runs from just after userId:: to the next ',' or '}', so {userId::42,displayName}
    	// gives 42. A missing marker gives an empty string, which is still passed to getUser.
    	String uidStr = getSubString(sJSon,"userId::") ;
    	int sfierCount = CntUserFieldNum(sJSon) ;
    	User.Field[] uFiled = null;
    	if ( 0 < sfierCount )
    		uFiled = EncUserField(sJSon,sfierCount) ;
    	People.getUser(uidStr, uFiled,new People.OnGetUserComplete(){
    		@Override
    		public void onSuccess(User user) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETUSR_OK,
    					user.toJson().toString() );
    		}
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETUSR_NG,
    					error.toJson().toString() );
    		}
    				
    	});
	
    }

    public static void GetUsers(final String sJSon){
    	ArrayList<String> userIds = new ArrayList<String>() ;
    	// The id list starts after the 8 characters of userId:: and skips one more character. It
    	// then runs to the next character with code 125, and the text in between is split on
    	// commas, so an empty span still yields one empty id. A missing marker or terminator
    	// leaves the list empty rather than null.
    	int startIpos = sJSon.indexOf("userId::") ;
    	if ( -1 != startIpos )
    	{
    		startIpos += 8 ;
    		int endIpos = sJSon.indexOf(125,startIpos) ;
    		if ( -1 != endIpos )
    		{
    			String temp = sJSon.substring(startIpos + 1, endIpos) ;
    			String [] strAry = temp.split(",") ;
    			for ( int iloop = 0 ; iloop < strAry.length ; iloop ++ )
    			{
    				userIds.add(strAry[iloop]) ;
    			}

    		}
    	}
    	int sfierCount = CntUserFieldNum(sJSon) ;
    	User.Field[] uFiled = null ;
    	if ( 0 < sfierCount )
    		uFiled = EncUserField(sJSon,sfierCount) ;
    	People.getUsers(userIds, uFiled,new People.OnGetUsersComplete(){
    		@Override
    		public void onSuccess(ArrayList<User> users, PagingResult pResult) {
    			// Builds a custom layout rather than JSON: the user objects joined by commas
    			// inside {Users::...}, then a comma and three brace groups. Two users with start
    			// 0, count 2 and total 5 give {{Users::{..},{..}},{start::0}{count::2}{total::5}}.
    			// With no users, the first group is {Users::}.
    			String val = new String("{") ;
    			val += "{Users::" ;
    			for ( int iloop = 0 ; iloop < users.size() ; iloop ++ )
    			{
    				User user = users.get(iloop) ;
    				val += user.toJson().toString() ;
    				if ( iloop + 1 != users.size() )
    					val += "," ;
    			}
    			val += "}" ;
    			val += "," ;
    			val += "{start::" ;
    			val += pResult.start ;
    			val += "}" ;
    			val += "{count::" ;
    			val += pResult.count ;
    			val += "}" ;
    			val += "{total::" ;
    			val += pResult.total ;
    			val += "}" ;
    			val += "}" ;

    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETUSRS_OK,val);
    		}
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETUSRS_NG,
    					error.toJson().toString() );
    		}
    		
    	});

    }

    public static void GetFriends(final String sJSon){

    	PagingOption options = new PagingOption() ;

    	// userId is read as in GetUser, and the paging values with the same helper. parseInt of
    	// the empty string that a missing marker produces throws NumberFormatException, which is
    	// caught below.
    	String userId = getSubString(sJSon, "userId::") ;
    	try{
    		// Both parses share one try block. If OptStart parses and OptCount does not, start
    		// keeps its parsed value while count stays at the PagingOption default.
    		options.start =Integer.parseInt(getSubString(sJSon, "OptStart::")) ;
    		options.count =Integer.parseInt(getSubString(sJSon, "OptCount::")) ;

    	}catch (NumberFormatException nfe)
    	{
    		MLog.e(TAG,nfe.toString()) ;
    	}

    	int sfierCount = CntUserFieldNum(sJSon) ;
    	User.Field[] uFiled = null;
    	if ( 0 < sfierCount )
    		uFiled = EncUserField(sJSon,sfierCount) ;

    	People.getFriends(userId, uFiled,options, new People.OnGetUsersComplete(){
    		@Override
    		public void onSuccess(ArrayList<User> users, PagingResult pResult) {
    			// This uses the same layout and the same GETUSRS method names as GetUsers, so
    			// results from GetUsers, GetFriends and GetFriendsWithGame all arrive at the same
    			// game methods.
    			String val = new String("{") ;
    			val += "{Users::" ;
    			for ( int iloop = 0 ; iloop < users.size() ; iloop ++ )
    			{
    				User user = users.get(iloop) ;
    				val += user.toJson().toString() ;
    				if ( iloop + 1 != users.size() )
    					val += "," ;
    			}
    			val += "}" ;
    			val += "," ;
    			val += "{start::" ;
    			val += pResult.start ;
    			val += "}" ;
    			val += "{count::" ;
    			val += pResult.count ;
    			val += "}" ;
    			val += "{total::" ;
    			val += pResult.total ;
    			val += "}" ;
    			val += "}" ;

    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETUSRS_OK,val);
    		}
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETUSRS_NG,
    					error.toJson().toString() );
    		}
    		
    	});

    }

    public static void GetFriendsWithGame(final String sJSon){

    	PagingOption options = new PagingOption() ;

    	// Parsing, field selection and result layout match GetFriends; only the service call
    	// differs.
    	String userId = getSubString(sJSon, "userId::") ;
    	try{
    		options.start =Integer.parseInt(getSubString(sJSon, "OptStart::")) ;
    		options.count =Integer.parseInt(getSubString(sJSon, "OptCount::")) ;

    	}catch (NumberFormatException nfe)
    	{
    		MLog.e(TAG,nfe.toString()) ;
    	}
    	int sfierCount = CntUserFieldNum(sJSon) ;
    	User.Field[] uFiled = null;
    	if ( 0 < sfierCount )
    		uFiled = EncUserField(sJSon,sfierCount) ;
    	People.getFriendsWithGame(userId, uFiled,options, new People.OnGetUsersComplete(){
    		@Override
    		public void onSuccess(ArrayList<User> users, PagingResult pResult) {
    			String val = new String("{") ;
    			val += "{Users::" ;
    			for ( int iloop = 0 ; iloop < users.size() ; iloop ++ )
    			{
    				User user = users.get(iloop) ;
    				val += user.toJson().toString() ;
    				if ( iloop + 1 != users.size() )
    					val += "," ;
    			}
    			val += "}" ;
    			val += "," ;
    			val += "{start::" ;
    			val += pResult.start ;
    			val += "}" ;
    			val += "{count::" ;
    			val += pResult.count ;
    			val += "}" ;
    			val += "{total::" ;
    			val += pResult.total ;
    			val += "}" ;
    			val += "}" ;

    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETUSRS_OK,val);
    		}
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETUSRS_NG,
    					error.toJson().toString() );
    		}
    		
    	});

    }

    /**
     * Treats the whole argument as a braced list like "{k1,k2}". The first piece drops its leading
     * '{' and the last drops its trailing '}'; a single key, such as "{k}", drops both.
     */
    public static void GetEntries(final String sJSon){

    	// With one key, {k} becomes k; {a,b,c} gives a, b and c, and {} yields a single empty key.
    	// An empty argument makes the first substring throw StringIndexOutOfBoundsException before
    	// any request is made.
    	ArrayList<String> keysAllyList = new ArrayList<String>() ;

    	String []sfierAry = sJSon.split(",") ;
    	for ( int iloop = 0 ; iloop < sfierAry.length ; iloop ++ )
    	{
    		if ( 0 == iloop )
    			keysAllyList.add(sfierAry[iloop].substring(1, sfierAry[iloop].length() - (1 == sfierAry.length ? 1 : 0))) ;
    		else if ( iloop + 1 == sfierAry.length )
    			keysAllyList.add(sfierAry[iloop].substring(0,sfierAry[iloop].length() - 1))  ;
    		else
    			keysAllyList.add(sfierAry[iloop]) ;
    	}

    	Appdata.getEntries(keysAllyList,new Appdata.OnGetEntriesComplete(){
    		@Override
    		public void onSuccess(HashMap<String, String> entries) {
    			Log.e(TAG,"response size:" + entries.size()) ;
    			// Copies the map into a JSONObject key by key. If a put fails, the loop stops, and
    			// the partly filled object is still sent below, so the game may receive fewer keys
    			// than the service returned.
    			JSONObject json = new JSONObject();
                try {
                    Set<String> keys = entries.keySet();
                    for (Object key : keys) {
                        json.put(key.toString(), entries.get(key));
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "json serialize error:", ex);
                }
                UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETENTRIES_OK,json.toString());
    		}
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETENTRIES_NG,
    					error.toJson().toString() );
    		}
		
	});

    }

    public static void UpdateEntries(final String sJSon){

    	HashMap<String, String> entries = new HashMap<String, String>() ;

    	// The first and last characters are dropped, then the text is split into pieces on ',' and
    	// each piece on ':', so {a:1,b:2} becomes a=1 and b=2. Each piece needs a ':', or
    	// strAry[1] throws ArrayIndexOutOfBoundsException. Text after a second ':' is dropped, and
    	// a repeated key keeps its last value.
    	String [] sfierAry = sJSon.substring(1, sJSon.length() - 1).split(",") ;
    	for ( int iloop = 0 ; iloop < sfierAry.length ; iloop ++ )
    	{
    		String [] strAry = sfierAry[iloop].split(":") ;
    		entries.put(strAry[0], strAry[1]) ;
    		Log.e(TAG,"updated entry key: " + strAry[0] + "and value: " + strAry[1]) ;
    	}

    	Appdata.updateEntries(entries,new Appdata.OnUpdateEntriesComplete(){

    		@Override
    		public void onSuccess(ArrayList<String> keys) {
    			// Keys are joined with commas and no trailing comma, because the break on the last
    			// key skips the separator: [a,b] gives a,b. A null list sends an empty string.
    			String response = "" ;
    			if ( null != keys )
    			{
    				for ( int iloop = 0 ; iloop < keys.size() ; iloop ++ )
    				{
    					response += keys.get(iloop) ;
    					if ( keys.size() == iloop + 1 )
    						break ;
    					response += "," ;
    				}
    			}
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_UPENTRIES_OK,response);
    		}
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_UPENTRIES_NG,
						error.toJson().toString() );
    		}

    	});

    }

    public static void DeleteEntries(final String sJSon){

    	ArrayList<String> alyList = new ArrayList<String>() ;
    	// Keys are parsed exactly as in GetEntries, with the same single-key and empty-argument
    	// behaviour.
    	String []sfierAry = sJSon.split(",") ;
    	for ( int iloop = 0 ; iloop < sfierAry.length ; iloop ++ )
    	{
    		if ( 0 == iloop )
    			alyList.add(sfierAry[iloop].substring(1, sfierAry[iloop].length() - (1 == sfierAry.length ? 1 : 0))) ;
    		else if ( iloop + 1 == sfierAry.length )
    			alyList.add(sfierAry[iloop].substring(0,sfierAry[iloop].length() - 1))  ;
    		else
    			alyList.add(sfierAry[iloop]) ;
    	}
    	Appdata.deleteEntries(alyList, new Appdata.OnDeleteEntriesComplete() {
    		@Override
    		public void onSuccess(ArrayList<String> keys) {
    			// The joining matches UpdateEntries, but the message is sent only inside the null
    			// check. When the key list is null, the game receives nothing for this call.
    			String response = "" ;
    			if ( null != keys )
    			{
    				for ( int iloop = 0 ; iloop < keys.size() ; iloop ++ )
    				{
    					response += keys.get(iloop) ;
    					if ( keys.size() == iloop + 1 )
    						break ;
    					response += "," ;
    				}
    				UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_DELENTRIES_OK,response);
    			}

    		}
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_DELENTRIES_NG,
						error.toJson().toString() );
    		}

    	});

    }

    public static void AuthorizeToken(final String sJSon){

    	// The whole argument is passed as the token. The verifier string from the service goes to
    	// the game unchanged.
    	Auth.authorizeToken(sJSon, new Auth.OnAuthorizeTokenComplete(){
    		@Override
    		public void onSuccess(String tokenVerifier) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_AUTH_OK,tokenVerifier);
    		}
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_AUTH_NG,
    					error.toJson().toString() );
    		}

    	});

    }

    public static void CheckBlacklist(final String sJSon){

    	PagingOption options = new PagingOption() ;
    	// Both ids and the paging values are parsed as in GetFriends, with the same
    	// NumberFormatException handling.
    	String userId = getSubString(sJSon, "userId::") ;
    	String targetUserId = getSubString(sJSon, "targetUserId::") ;
    	try{
    		options.start =Integer.parseInt(getSubString(sJSon, "OptStart::")) ;
    		options.count =Integer.parseInt(getSubString(sJSon, "OptCount::")) ;

    	}catch (NumberFormatException nfe)
    	{
    		MLog.e(TAG,nfe.toString()) ;
    	}

    	Blacklist.checkBlacklist(userId, targetUserId,options, new Blacklist.OnCheckBlacklistComplete(){
    		@Override
    		public void onSuccess(ArrayList<String> listedUsers, PagingResult result) {
    			// Builds {{, then the listed ids in their own braces, then a comma and the three
    			// paging groups. Ids a and b with start 0, count 2 and total 2 give
    			// {{{a,b},{start::0}{count::2}{total::2}}. An empty list leaves out the id group
    			// and gives {{,{start::0}...
    			String response = "{{" ;
    			for ( int iloop = 0 ; iloop < listedUsers.size() ; iloop ++ )
    			{
    				if ( 0 == iloop )	response += "{" ;
    				response += listedUsers.get(iloop) ;
    				if ( iloop + 1 == listedUsers.size() )
    				{
    					response += "}" ;
    					break ;
    				}
    				response += "," ;
    			}
    			response += "," ;
    			response += "{start::" ;
    			response += result.start ;
    			response += "}" ;
    			response += "{count::" ;
    			response += result.count ;
    			response += "}" ;
    			response += "{total::" ;
    			response += result.total ;
    			response += "}" ;
    			response += "}" ;
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_BLKLIST_OK,response);
    		}
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_BLKLIST_NG,
    					error.toJson().toString() );
    		}

    	});

    }

    public static void CheckProfanity(String sJSon){

    	Profanity.checkProfanity(sJSon,new Profanity.OnCheckProfanityComplete() {
    		@Override
    		public void onSuccess(boolean profanity) {
    			// The boolean is sent as upper-case TRUE or FALSE, unlike
    			// getRemoteNotificationsEnabled, which sends lower-case text.
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_PROFA_OK,profanity == true ? "TRUE" : "FALSE");
    		}
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_PROFA_NG,
    					error.toJson().toString() );
    		}

    	});

    }

    public static void CreateTransaction(String sJSon){


        // Builds one billing item from the argument. Each field runs from just after its marker to
        // one character before the next marker, so the markers must come in this order: id, name,
        // price, description, imageUrl, quantity, Comment.
        ArrayList<Debit.BillingItem> items = new ArrayList<Debit.BillingItem>();
        Debit.BillingItem transactionBillingItem = new Debit.BillingItem();
        ItemData transactionItem = new ItemData();
        // comment also holds the text of each field as it is parsed, and it is what gets sent as
        // the transaction comment. It ends as the Comment:: value when that marker is present, or
        // as no comment when no marker is found.
        String comment = "no comment";

        int index_id = sJSon.indexOf("id::") ;
        int index_name = sJSon.indexOf("name::") ;
        int index_price = sJSon.indexOf("price::") ;
        int index_desc = sJSon.indexOf("description::") ;
        int index_img = sJSon.indexOf("imageUrl::") ;
        int index_q = sJSon.indexOf("quantity::") ;
        int index_c = sJSon.indexOf("Comment::") ;
        // If a marker is present but the marker after it is missing, the end index is negative and
        // substring throws StringIndexOutOfBoundsException. Price and quantity must also parse as
        // int.
        if ( -1 != index_id )
        {
        	// With
        	// {id::sword,name::Sword,price::100,description::Sharp,imageUrl::u,quantity::1},{Comment::hi}
        	// the item gets id sword, name Sword, price 100, description Sharp and imageUrl u,
        	// with quantity 1 and comment hi.
        	comment = sJSon.substring(index_id + 4, index_name - 1) ;
        	transactionItem.setId(comment) ;
        }
        if ( -1 != index_name )
        {
        	comment = sJSon.substring(index_name + 6, index_price - 1) ;
        	transactionItem.setName(comment) ;
        }
        if ( -1 != index_price )
        {
        	comment = sJSon.substring(index_price + 7, index_desc - 1) ;
        	transactionItem.setPrice(Integer.parseInt(comment)) ;
        }
        if ( -1 != index_desc )
        {
        	comment = sJSon.substring(index_desc + 13, index_img - 1);
        	transactionItem.setDescription(comment) ;
        }
        if ( -1 != index_img )
        {
        	comment = sJSon.substring(index_img + 10, index_q - 1) ;
        	transactionItem.setImageUrl(comment) ;
        }
        if ( -1 != index_q )
        {
        	// Quantity stops three characters before Comment::, skipping the three separator
        	// characters between the two groups, which in the example above are }, and {.
        	comment = sJSon.substring(index_q + 10, index_c - 3) ;
        	transactionBillingItem.setQuantity(Integer.parseInt(comment)) ;
        }

        transactionBillingItem.setItem(transactionItem) ;
        items.add(transactionBillingItem) ;

        if ( -1 != index_c )
        {
        	// The comment runs to the second-last character, dropping the argument's final
        	// character.
        	comment = sJSon.substring(index_c + 9, sJSon.length() - 1) ;
        }

        // The dialog form of the callback adds onCancel. Success and error use the TRNSDLG method
        // names.
        Debit.createTransaction(items, comment,new Debit.OnProcessTransactionWithDialogComplete() {
                @Override
                public void onSuccess(Debit.Transaction transaction) {
                    try{
                    	// Serializes the returned transaction. Each billing item gives an object
                    	// holding quantity and a nested item with id, name, price, description and
                    	// imageUrl. These objects are collected in items, next to the
                    	// transaction's id, comment, state, published and updated.
                    	JSONObject itemobj = new JSONObject();
                    	JSONObject transactionobj = new JSONObject();
                    	JSONArray items = new JSONArray();
                    	JSONObject retobj = new JSONObject();

                    	ArrayList<Debit.BillingItem> mBitem = transaction.getItems();
                    	Iterator<Debit.BillingItem> ite = mBitem.iterator();
                    	while( ite.hasNext())
                    	{
                    		Debit.BillingItem bitem = ite.next();
                    		itemobj.put("id", bitem.getItem().getId()) ;
                    	 	itemobj.put("name", bitem.getItem().getName());
                    	 	itemobj.put("price", bitem.getItem().getPrice()) ;
                    	 	itemobj.put("description", bitem.getItem().getDescription()) ;
                    	 	itemobj.put("imageUrl", bitem.getItem().getImageUrl()) ;

                    	 	transactionobj.put("quantity", bitem.getQuantity()) ;
                    	 	transactionobj.put("item", itemobj);
                    	 	transactionobj.put("item", itemobj);

                    	 	items.put(transactionobj);
                    	}

                    	retobj.put("id",transaction.getId());
                    	retobj.put("items", items);
                    	retobj.put("comment", transaction.getComment());
                    	retobj.put("state", transaction.getState());
                    	retobj.put("published", transaction.getPublished());
                    	retobj.put("updated",transaction.getUpdated());
                    	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNSDLG_OK,retobj.toString());
                    }catch( Exception e )
                    {
                    	Log.e(TAG, "json serialize error:", e);
                    	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNSDLG_OK,"json serialize error:");
                    }
                }

                @Override
                public void onError(com.ralnevan.android.Error error) {
                    UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNSDLG_NG,
        					error.toJson().toString() );
                }

                @Override
                public void onCancel() {
                    // Cancel sends a fixed text naming this method, which tells it apart from
                    // ContinueTransaction's cancel under the same method name.
                    UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNSDLG_DIS,
                    		"CreateTransaction cancel");
                }
            });

    }

    public static void ContinueTransaction(String sJSon){

        // The argument goes unchanged to Debit.continueTransaction. Results, failures and cancel
        // are reported as in CreateTransaction.
        Debit.continueTransaction(sJSon,new Debit.OnProcessTransactionWithDialogComplete() {
            @Override
            public void onSuccess(Debit.Transaction transaction) {
            	try{
                	JSONObject itemobj = new JSONObject();
                	JSONObject transactionobj = new JSONObject();
                	JSONArray items = new JSONArray();
                	JSONObject retobj = new JSONObject();

                	ArrayList<Debit.BillingItem> mBitem = transaction.getItems();
                	Iterator<Debit.BillingItem> ite = mBitem.iterator();
                	while( ite.hasNext())
                	{
                		Debit.BillingItem bitem = ite.next();
                		itemobj.put("id", bitem.getItem().getId()) ;
                	 	itemobj.put("name", bitem.getItem().getName());
                	 	itemobj.put("price", bitem.getItem().getPrice()) ;
                	 	itemobj.put("description", bitem.getItem().getDescription()) ;
                	 	itemobj.put("imageUrl", bitem.getItem().getImageUrl()) ;

                	 	transactionobj.put("quantity", bitem.getQuantity()) ;
                	 	transactionobj.put("item", itemobj);
                	 	transactionobj.put("item", itemobj);

                	 	items.put(transactionobj);
                	}

                	retobj.put("id",transaction.getId());
                	retobj.put("items", items);
                	retobj.put("comment", transaction.getComment());
                	retobj.put("state", transaction.getState());
                	retobj.put("published", transaction.getPublished());
                	retobj.put("updated",transaction.getUpdated());
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNSDLG_OK,retobj.toString());
                }catch( Exception e )
                {
                	Log.e(TAG, "json serialize error:", e);
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNSDLG_OK,"json serialize error:");
                }
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNSDLG_NG,
    					error.toJson().toString() );
            }

            @Override
            public void onCancel() {
            	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNSDLG_DIS,
                		"ContinueTransaction cancel");
            }
        });

    }

    public static void CancelTransaction(String sJSon){

        // This callback has no cancel case, unlike CreateTransaction and ContinueTransaction, and
        // its results go under the TRNS names rather than TRNSDLG. The serialization is the same.
        Debit.cancelTransaction(sJSon,new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Debit.Transaction transaction) {
            	try{
                	JSONObject itemobj = new JSONObject();
                	JSONObject transactionobj = new JSONObject();
                	JSONArray items = new JSONArray();
                	JSONObject retobj = new JSONObject();

                	ArrayList<Debit.BillingItem> mBitem = transaction.getItems();
                	Iterator<Debit.BillingItem> ite = mBitem.iterator();
                	while( ite.hasNext())
                	{
                		Debit.BillingItem bitem = ite.next();
                		itemobj.put("id", bitem.getItem().getId()) ;
                	 	itemobj.put("name", bitem.getItem().getName());
                	 	itemobj.put("price", bitem.getItem().getPrice()) ;
                	 	itemobj.put("description", bitem.getItem().getDescription()) ;
                	 	itemobj.put("imageUrl", bitem.getItem().getImageUrl()) ;

                	 	transactionobj.put("quantity", bitem.getQuantity()) ;
                	 	transactionobj.put("item", itemobj);
                	 	transactionobj.put("item", itemobj);

                	 	items.put(transactionobj);
                	}

                	retobj.put("id",transaction.getId());
                	retobj.put("items", items);
                	retobj.put("comment", transaction.getComment());
                	retobj.put("state", transaction.getState());
                	retobj.put("published", transaction.getPublished());
                	retobj.put("updated",transaction.getUpdated());
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_OK,retobj.toString());
                }catch( Exception e )
                {
                	Log.e(TAG, "json serialize error:", e);
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_OK,"json serialize error:");
                }
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
            	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_NG,
    					error.toJson().toString() );
            }

        });

    }

    public static void GetTransaction(String sJSon){

        // Uses the same serialization and TRNS names as CancelTransaction. GetPendingTransaction,
        // OpenTransaction and CloseTransaction below follow the same pattern, each with a
        // different Debit call.
        Debit.getTransaction(sJSon,new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Debit.Transaction transaction) {
                try{
                	JSONObject itemobj = new JSONObject();
                	JSONObject transactionobj = new JSONObject();
                	JSONArray items = new JSONArray();
                	JSONObject retobj = new JSONObject();

                	ArrayList<Debit.BillingItem> mBitem = transaction.getItems();
                	Iterator<Debit.BillingItem> ite = mBitem.iterator();
                	while( ite.hasNext())
                	{
                		Debit.BillingItem bitem = ite.next();
                		itemobj.put("id", bitem.getItem().getId()) ;
                	 	itemobj.put("name", bitem.getItem().getName());
                	 	itemobj.put("price", bitem.getItem().getPrice()) ;
                	 	itemobj.put("description", bitem.getItem().getDescription()) ;
                	 	itemobj.put("imageUrl", bitem.getItem().getImageUrl()) ;

                	 	transactionobj.put("quantity", bitem.getQuantity()) ;
                	 	transactionobj.put("item", itemobj);
                	 	transactionobj.put("item", itemobj);

                	 	items.put(transactionobj);
                	}

                	retobj.put("id",transaction.getId());
                	retobj.put("items", items);
                	retobj.put("comment", transaction.getComment());
                	retobj.put("state", transaction.getState());
                	retobj.put("published", transaction.getPublished());
                	retobj.put("updated",transaction.getUpdated());
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_OK,retobj.toString());
                }catch( Exception e )
                {
                	Log.e(TAG, "json serialize error:", e);
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_OK,"json serialize error:");
                }
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
            	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_NG,
    					error.toJson().toString() );
            }

        });

    }

    public static void GetPendingTransaction(){

        Debit.getPendingTransactions(new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Debit.Transaction transaction) {
                try{
                	JSONObject itemobj = new JSONObject();
                	JSONObject transactionobj = new JSONObject();
                	JSONArray items = new JSONArray();
                	JSONObject retobj = new JSONObject();

                	ArrayList<Debit.BillingItem> mBitem = transaction.getItems();
                	Iterator<Debit.BillingItem> ite = mBitem.iterator();
                	while( ite.hasNext())
                	{
                		Debit.BillingItem bitem = ite.next();
                		itemobj.put("id", bitem.getItem().getId()) ;
                	 	itemobj.put("name", bitem.getItem().getName());
                	 	itemobj.put("price", bitem.getItem().getPrice()) ;
                	 	itemobj.put("description", bitem.getItem().getDescription()) ;
                	 	itemobj.put("imageUrl", bitem.getItem().getImageUrl()) ;

                	 	transactionobj.put("quantity", bitem.getQuantity()) ;
                	 	transactionobj.put("item", itemobj);
                	 	transactionobj.put("item", itemobj);

                	 	items.put(transactionobj);
                	}

                	retobj.put("id",transaction.getId());
                	retobj.put("items", items);
                	retobj.put("comment", transaction.getComment());
                	retobj.put("state", transaction.getState());
                	retobj.put("published", transaction.getPublished());
                	retobj.put("updated",transaction.getUpdated());
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_OK,retobj.toString());
                }catch( Exception e )
                {
                	Log.e(TAG, "json serialize error:", e);
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_OK,"json serialize error:");
                }
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
            	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_NG,
    					error.toJson().toString() );
            }

        });

    }

    public static void OpenTransaction(String sJSon){

        Debit.openTransaction(sJSon,new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Debit.Transaction transaction) {
                try{
                	JSONObject itemobj = new JSONObject();
                	JSONObject transactionobj = new JSONObject();
                	JSONArray items = new JSONArray();
                	JSONObject retobj = new JSONObject();

                	ArrayList<Debit.BillingItem> mBitem = transaction.getItems();
                	Iterator<Debit.BillingItem> ite = mBitem.iterator();
                	while( ite.hasNext())
                	{
                		Debit.BillingItem bitem = ite.next();
                		itemobj.put("id", bitem.getItem().getId()) ;
                	 	itemobj.put("name", bitem.getItem().getName());
                	 	itemobj.put("price", bitem.getItem().getPrice()) ;
                	 	itemobj.put("description", bitem.getItem().getDescription()) ;
                	 	itemobj.put("imageUrl", bitem.getItem().getImageUrl()) ;

                	 	transactionobj.put("quantity", bitem.getQuantity()) ;
                	 	transactionobj.put("item", itemobj);
                	 	transactionobj.put("item", itemobj);

                	 	items.put(transactionobj);
                	}

                	retobj.put("id",transaction.getId());
                	retobj.put("items", items);
                	retobj.put("comment", transaction.getComment());
                	retobj.put("state", transaction.getState());
                	retobj.put("published", transaction.getPublished());
                	retobj.put("updated",transaction.getUpdated());
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_OK,retobj.toString());
                }catch( Exception e )
                {
                	Log.e(TAG, "json serialize error:", e);
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_OK,"json serialize error:");
                }
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
            	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_NG,
    					error.toJson().toString() );
            }

        });

    }

    public static void CloseTransaction(String sJSon){

        Debit.closeTransaction(sJSon,new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Debit.Transaction transaction) {
                try{
                	JSONObject itemobj = new JSONObject();
                	JSONObject transactionobj = new JSONObject();
                	JSONArray items = new JSONArray();
                	JSONObject retobj = new JSONObject();

                	ArrayList<Debit.BillingItem> mBitem = transaction.getItems();
                	Iterator<Debit.BillingItem> ite = mBitem.iterator();
                	while( ite.hasNext())
                	{
                		Debit.BillingItem bitem = ite.next();
                		itemobj.put("id", bitem.getItem().getId()) ;
                	 	itemobj.put("name", bitem.getItem().getName());
                	 	itemobj.put("price", bitem.getItem().getPrice()) ;
                	 	itemobj.put("description", bitem.getItem().getDescription()) ;
                	 	itemobj.put("imageUrl", bitem.getItem().getImageUrl()) ;

                	 	transactionobj.put("quantity", bitem.getQuantity()) ;
                	 	transactionobj.put("item", itemobj);
                	 	transactionobj.put("item", itemobj);

                	 	items.put(transactionobj);
                	}

                	retobj.put("id",transaction.getId());
                	retobj.put("items", items);
                	retobj.put("comment", transaction.getComment());
                	retobj.put("state", transaction.getState());
                	retobj.put("published", transaction.getPublished());
                	retobj.put("updated",transaction.getUpdated());
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_OK,retobj.toString());
                }catch( Exception e )
                {
                	Log.e(TAG, "json serialize error:", e);
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_OK,"json serialize error:");
                }
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
            	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_TRNS_NG,
    					error.toJson().toString() );
            }

        });

    }

    public static void GetItem(String sJSon){

        // The argument goes unchanged to Inventory.getItem. The item's five fields are sent as one
        // flat JSON object, and a serialization failure goes under the success name with the fixed
        // error text.
        Inventory.getItem(sJSon,new Inventory.OnGetItemComplete() {
            @Override
            public void onSuccess(ItemData item) {
                try{

                	JSONObject itemobj = new JSONObject();


                	itemobj.put("id", item.getId());
                	itemobj.put("name", item.getName());
                	itemobj.put("price", item.getPrice());
                	itemobj.put("description", item.getDescription());
                	itemobj.put("imageUrl", item.getImageUrl());

                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETITEM_OK,itemobj.toString());
                }catch( Exception e )
                {
                	Log.e(TAG, "json serialize error:", e);
                	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETITEM_OK,"json serialize error:");
                }
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
            	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETITEM_NG,
    					error.toJson().toString() );
            }

        });

    }

    // AppLauncher
    public static void LaunchPortalApp() {
    	// Runs on a newly started HandlerThread rather than the main Looper. getLooper blocks
    	// until that thread's Looper exists, so the post always has a queue to land in. Each call
    	// starts another thread, and dismissal sends LaunchPortalApp: under the shared
    	// OnDialogComplete name.
    	HandlerThread LaunchPortalAppThreadHandler = new HandlerThread("LaunchPortalAppThread");
    	LaunchPortalAppThreadHandler.start();
        Handler LaunchPortalAppHandler = new Handler(LaunchPortalAppThreadHandler.getLooper());
        LaunchPortalAppHandler.post(new Runnable() {
            @Override
            public void run() {
                Service.launchPortalApp(new Service.OnDialogComplete() {
                    public void onDismiss() {
                    	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_DIALOG,"LaunchPortalApp:" ) ;
                    }
                });
            }
        });
    }

    public static void showBankUi() {
    	// Posted to the main Looper, so Service.showBankUi runs on the main thread. Dismissal
    	// reports through the shared kRALNEVAN_DIALOG name with its own text.
    	Handler showBankUiHandler = new Handler(Looper.getMainLooper());
    	showBankUiHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			Service.showBankUi(new Service.OnDialogComplete() {
    				public void onDismiss() {
    					UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_DIALOG,"showBankUi :onDismiss" ) ;
    				}
    			});
    		}
    	});
    }

    public static void openFriendPicker(final String callbackId) {
        // The argument is the maximum number of friends to pick.
        final int maxFriends = Integer.parseInt(callbackId);
        Handler openFriendPickerHandler = new Handler(Looper.getMainLooper());
        openFriendPickerHandler.post(new Runnable() {

            @Override
            public void run() {
                Service.openFriendPicker(maxFriends, new Service.OnFriendPickerComplete(){
                    // A picker error sends nothing to the game. Picked ids and invited ids are
                    // each sent as a JSON array of strings, such as ["a","b"], and dismissal sends
                    // an empty string.
                    public void onError(com.ralnevan.android.Error error) {
                    }

                    public void onPicked(ArrayList<String> users) {
                        JSONArray jsonArray = new JSONArray();
                        for (String user : users) {
                            jsonArray.put(user);
                        }

                    	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_FPICK_PICK,jsonArray.toString() ) ;
                    }

                    public void onInviteSent(ArrayList<String> userIds) {
                        JSONArray jsonArray = new JSONArray();
                        for (String id : userIds) {
                            jsonArray.put(id);
                        }

                    	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_FPICK_INV,jsonArray.toString() ) ;
                    }

                    public void onDismiss() {
                    	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_FPICK_DIS,"" ) ;

                    }
                });
            }
        });
    }

    // Help

    public static void openDocument(String Id) {

    	// Maps the number to a document type: 1 selects DocumentType.AGREEMENT, 2 selects CONTACT,
    	// and any other number selects LEGAL. Text that is not a number throws
    	// NumberFormatException before anything is posted.
    	int Ids = Integer.parseInt(Id);
    	switch(Ids){
    	case 1:
            Handler AgreementHandler = new Handler(Looper.getMainLooper());
            AgreementHandler.post(new Runnable() {
            	@Override
            	public void run() {
            		// This calls the private DocumentType overload, chosen by argument type, not
            		// the String version, so it does not recurse.
            		openDocument(com.ralnevan.android.social.cn.Service.DocumentType.AGREEMENT);
            	}
            });
            break;
    	case 2:
    	Handler ContactHandler = new Handler(Looper.getMainLooper());
    	ContactHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			openDocument(com.ralnevan.android.social.cn.Service.DocumentType.CONTACT);
    		}
    	});
    	break;
    	default:
            Handler LegalHandler = new Handler(Looper.getMainLooper());
            LegalHandler.post(new Runnable() {
            	@Override
            	public void run() {
            		openDocument(com.ralnevan.android.social.cn.Service.DocumentType.LEGAL);
                }
            });
            break;
    	}

    }

    private static void openDocument(com.ralnevan.android.social.cn.Service.DocumentType type) {
    	// Every document type reports its dismissal with the same text under kRALNEVAN_DIALOG,
    	// whichever type was opened.
    	com.ralnevan.android.social.cn.Service.openDocument(type, new com.ralnevan.android.social.cn.Service.OnDialogComplete() {
    		public void onDismiss() {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_DIALOG,"openDocument.onDismiss()" ) ;
    		}
    	});
    }

    public static void getBalance(){
    	getBalanceDispatch(new CNBalanceButton.OnGetBalanceComplete()
    	{
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			// Errors are sent as Error.toString() rather than toJson(), unlike most service
    			// callbacks in this class.
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_BALANCE_NG,error.toString() );

    		}

    		@Override
    		public void onSuccess(CNBalanceButton.Balance response)
    		{

    			// Sends balance, limitation and state separated by commas. A balance of 120 with
    			// limitation 1000 gives 120,1000, followed by a comma and the string form of
    			// state.
    			String val = Integer.toString(response.balance);
    			val = val + "," ;
    			val = val + Integer.toString(response.limitation);
    			val = val + "," ;
    			val = val + response.state;
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_BALANCE_OK,val );
    		}
    	});
    }

    // Sends the balance request through the native social API bridge
	private static void getBalanceDispatch(CNBalanceButton.OnGetBalanceComplete onComplete) {
		// The callback is registered first, and the id the registry returns is sent as the string
		// request_id. method is the ordinal of BANK_CN_BALANCE_GET_BALANCE, so reordering the
		// JNIProxy.SocialAPIs constants changes the number sent.
		int id = CallbackRegistry.getInstance().push(onComplete);
		try {
			JSONObject json = new JSONObject();
			json.put("request_id", Integer.toString(id));
			json.put("namespace", CLASENAMESPACE);
			json.put("method", JNIProxy.SocialAPIs.BANK_CN_BALANCE_GET_BALANCE.ordinal());
			JNIProxy.sendSocialAPIRequest(json.toString());
		}
		catch(Exception ex) {
			Log.e(TAG, "json serialize error:", ex);
		}
	}

    // profile

    public static void openUserProfile(String uid){

    	// Like LaunchPortalApp, this opens the profile from a newly started HandlerThread. uid is
    	// read inside the Runnable, and dismissal sends nothing to the game.
    	HandlerThread openUserProfileThreadHandler = new HandlerThread("openUserProfileThreadHandler");
    	openUserProfileThreadHandler.start();
        Handler openUserProfileHandler = new Handler( openUserProfileThreadHandler.getLooper());
        openUserProfileHandler.post(new Runnable() {
            @Override
            public void run() {
            	Service.openUserProfile(uid, new Service.OnDialogComplete() {
            		public void onDismiss() {
            		}
            	});
            }
        });
    }

    public static void Logout(){

    	// Posted to the main Looper. The dialog's success and cancel outcomes are sent under the
    	// LOGOUT names with empty arguments.
    	Handler LegalHandler = new Handler(Looper.getMainLooper());
    	LegalHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {
					
					@Override
					public void onSuccess() {
						UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_LOGOUT_OK,"" );
					}
					
					@Override
					public void onCancel() {
						UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_LOGOUT_CANCEL,"" );
					}
				});
    		}
    	});

    }

    public static void GetMarketCode(){

    	// Synchronous: the market code is sent during this call, as the string form of whatever
    	// getMarketCode returns.
    	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETMARKETCODE,Ralnevan.getMarketCode().toString() );

    }

    public static void setRalnevanToolBarVisibility(String sJSon){

    	// Runs on the calling thread against the Activity that ActivityStorage reports as current.
    	// That Activity must implement MenuBarController, or the cast throws ClassCastException.
    	ActivityStorage mStorage =ActivityStorage.getInstance() ;
    	Activity mActivity  = mStorage.getCurrent();
    	MenuBarController i = (MenuBarController)mActivity;
    	boolean enable = false ;

    	// Boolean.parseBoolean accepts true in any letter case. Any other text, including an empty
    	// string, hides the toolbar with View.INVISIBLE, which keeps its layout space.
    	enable = Boolean.parseBoolean(sJSon) ;
    	if ( enable )
    		i.setRalnevanToolbarVisibility(View.VISIBLE);
    	else
    		i.setRalnevanToolbarVisibility(View.INVISIBLE);


    }

    public static void setRalnevanToolBarLocation(String sJSon){

    	ActivityStorage mStorage =ActivityStorage.getInstance() ;
    	Activity mActivity  = mStorage.getCurrent();
    	MenuBarController i = (MenuBarController)mActivity;
    	int location = 0 ;

    	// The text must be an int, and its meaning is left to the controller's
    	// setRalnevanToolbarLocation. A non-number throws NumberFormatException before the
    	// controller is called.
    	location = Integer.parseInt(sJSon) ;
    	i.setRalnevanToolbarLocation(location) ;

    }

    public static void getLocation(){

    	// Only queues an empty Message. The lookup starts later on the main thread in
    	// locationHandler's handleMessage, so this method returns before any location request is
    	// made.
    	locationHandler.sendMessage(new Message());

    }

    /**
     * The Handler runs on the main Looper, whichever thread loads this class. getLocation only
     * posts an empty message, and the LBS call runs on the main thread.
     */
    private static Handler locationHandler = new Handler(Looper.getMainLooper()) {
    	@Override
    	public void handleMessage(Message msg) {
    		// msg is not inspected, so each message delivered to this handler starts one
    		// LBS.getLocation request.
    		LBS.getLocation(new LBS.OnGetLocationComplete() {
				
				@Override
				public void onError(com.ralnevan.android.Error error) {
					UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETLOCATION_NG,error.toJson().toString());
				}
				
				@Override
				public void onSuccess(Location location) {
					try {
						// Sends longitude, latitude, altitude and accuracy as numbers. org.json
						// raises JSONException for NaN or infinite doubles; that exception is only
						// logged, and then the game receives no location message.
						JSONObject json = new JSONObject();
						json.put("longitude", location.getLongitude());
						json.put("latitude", location.getLatitude());
						json.put("altitude", location.getAltitude());
						json.put("accuracy", location.getAccuracy());
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETLOCATION_OK,json.toString());
					} catch (JSONException e) {
						Log.e(TAG, "json serialize error:", e);
					}
				}
			});
    	}
    };

    public static void updateLocation(){

    	// Runs on the calling thread, unlike getLocation, which goes through locationHandler.
    	LBS.updateLocation( new LBS.OnUpdateLocationComplete(){
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_UPDATELOCATION_NG,error.toJson().toString());
    		}
    		@Override
    		public void onSuccess(ArrayList<String> keys) {
    			// The keys joined by commas in braces: with keys [a,b], val is "{a,b}".
    			String val = "{" ;
    			for ( int iloop = 0 ; iloop < keys.size() ; iloop ++ )
    			{
    				val += ( 0 == iloop ? "" : "," ) + keys.get(iloop) ;
    			}
    			val += "}" ;
    			UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_UPDATELOCATION_OK,val);
    		}
    	});
    }

    public static void getNearbyUsers(String sJSon){

    	double distance = 0.0 ;
    	PagingOption pOption = new PagingOption() ;
    	// Reads three values by hand: distance up to the next ',', OptStart up to the next ',',
    	// and OptCount up to the next '}'. For example, {distance::1.5,OptStart::0,OptCount::10}
    	// gives 1.5, 0 and 10. Each marker is 10 characters long, hence the +10 offsets.
    	int startIndex = sJSon.indexOf("distance::") ;

    	if ( -1 != startIndex )
    	{
    		startIndex += 10 ;
    		// A marker with no delimiter after it gives endIndex -1, and substring throws. Parse
    		// failures propagate here rather than being caught as in GetFriends, while a missing
    		// marker keeps distance at 0.0 or the PagingOption default.
    		int endIndex = sJSon.indexOf(',',startIndex) ;
    		String temp = sJSon.substring(startIndex, endIndex) ;
    		distance = Double.parseDouble(temp) ;

    	}
    	startIndex = sJSon.indexOf("OptStart::") ;
    	if ( -1 != startIndex )
    	{
    		startIndex += 10 ;
    		int endIndex = sJSon.indexOf(',',startIndex) ;
    		String temp = sJSon.substring(startIndex, endIndex) ;
    		pOption.start = Integer.parseInt(temp) ;
    	}
    	startIndex = sJSon.indexOf("OptCount::") ;
    	if ( -1 != startIndex )
    	{
    		startIndex += 10 ;
    		int endIndex = sJSon.indexOf('}',startIndex) ;
    		String temp = sJSon.substring(startIndex, endIndex) ;
    		pOption.count = Integer.parseInt(temp) ;
    	}
    	LBS.getNearbyUsers( distance , pOption , new LBS.OnGetNearbyUsersComplete(){
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETNEARBYUSERS_NG,
    					error.toJson().toString() );
    		}
    		@Override
    		public void onSuccess(ArrayList<LBSUser> users, PagingResult pResult) {
    			String val = new String("{") ;
    			val += "{Users::" ;
    			for ( int iloop = 0 ; iloop < users.size() ; iloop ++ )
    			{
    				LBSUser user = users.get(iloop) ;
    				// Each user is serialized with toJsonForUnity, inside the same brace layout
    				// that GetUsers builds.
    				val += user.toJsonForUnity().toString() ;
    				if ( iloop + 1 != users.size() )
    					val += "," ;
    			}
    			val += "}" ;
    			val += "," ;
    			val += "{start::" ;
    			val += pResult.start ;
    			val += "}" ;
    			val += "{count::" ;
    			val += pResult.count ;
    			val += "}" ;
    			val += "{total::" ;
    			val += pResult.total ;
    			val += "}" ;
    			val += "}" ;

    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETNEARBYUSERS_OK,val);
    		}
    	});

    }

    public static void getNearbyFriends(String sJSon){

    	double distance = 0.0 ;
    	PagingOption pOption = new PagingOption() ;
    	// Parsing and layout match getNearbyUsers; only the service call and the message names
    	// differ.
    	int startIndex = sJSon.indexOf("distance::") ;

    	if ( -1 != startIndex )
    	{
    		startIndex += 10 ;
    		int endIndex = sJSon.indexOf(',',startIndex) ;
    		String temp = sJSon.substring(startIndex, endIndex) ;
    		distance = Double.parseDouble(temp) ;

    	}
    	startIndex = sJSon.indexOf("OptStart::") ;
    	if ( -1 != startIndex )
    	{
    		startIndex += 10 ;
    		int endIndex = sJSon.indexOf(',',startIndex) ;
    		String temp = sJSon.substring(startIndex, endIndex) ;
    		pOption.start = Integer.parseInt(temp) ;
    	}
    	startIndex = sJSon.indexOf("OptCount::") ;
    	if ( -1 != startIndex )
    	{
    		startIndex += 10 ;
    		int endIndex = sJSon.indexOf('}',startIndex) ;
    		String temp = sJSon.substring(startIndex, endIndex) ;
    		pOption.count = Integer.parseInt(temp) ;
    	}
    	LBS.getNearbyFriends( distance , pOption, new LBS.OnGetNearbyUsersComplete(){
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETNEARBYFRIENDS_NG,
    					error.toJson().toString() );
    		}
    		@Override
    		public void onSuccess(ArrayList<LBSUser> friends, PagingResult pResult) {
    			String val = new String("{") ;
    			val += "{Users::" ;
    			for ( int iloop = 0 ; iloop < friends.size() ; iloop ++ )
    			{
    				LBSUser friend = friends.get(iloop) ;
    				val += friend.toJsonForUnity().toString() ;
    				if ( iloop + 1 != friends.size() )
    					val += "," ;
    			}
    			val += "}" ;
    			val += "," ;
    			val += "{start::" ;
    			val += pResult.start ;
    			val += "}" ;
    			val += "{count::" ;
    			val += pResult.count ;
    			val += "}" ;
    			val += "{total::" ;
    			val += pResult.total ;
    			val += "}" ;
    			val += "}" ;

    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETNEARBYFRIENDS_OK,val);
    		}
    	});

    }

    public static void setMenubarVisibility(String sJSon){

    	// handlerRef may be null, or its get() may return null. Either way the game gets the NG
    	// message and nothing is queued.
    	Handler handler = DynamicMenuBarController.handlerRef != null ? DynamicMenuBarController.handlerRef.get() : null ;
    	if ( handler == null ) {
    		UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_SETMENUTOOLBARVISIBILITY_NG,"" );
    		return ;
    	}
    	boolean enable = Boolean.parseBoolean(sJSon) ;
    	// The visibility travels in arg1 of a message whose what is DynamicMenuBar.menuVisibility.
    	// The OK message below is sent as soon as the message is queued, without waiting for the
    	// handler to apply it.
    	handler.obtainMessage(DynamicMenuBar.menuVisibility, enable ? View.VISIBLE : View.INVISIBLE, 0).sendToTarget() ;
    	UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_SETMENUTOOLBARVISIBILITY_OK,"" );

    }

    //----------------------------------------------------------------------------------------------
    // ランキング
    //----------------------------------------------------------------------------------------------
    public static void GetLeaderBoard(String sJSon) {

    	// The id ends at the next ',' or '}'. The field list comes from CntLeaderboardFieldNum and
    	// EncLeaderboardField, or is null when no field name appears.
    	String leaderboardId = getSubString(sJSon, "leaderboardId::") ;
    	int sfierCount = CntLeaderboardFieldNum(sJSon) ;
    	Leaderboard.Field[] uFiled = null;
    	if ( 0 < sfierCount )
    		uFiled = EncLeaderboardField(sJSon,sfierCount) ;

		Leaderboard.getLeaderboard(leaderboardId, uFiled, new Leaderboard.OnGetLeaderboardComplete() {

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETLEADERBOARD_NG,
						error.toJson().toString() );
			}

			@Override
			public void onSuccess(LeaderboardResponse leaderboardResponse) {
				UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETLEADERBOARD_OK,
						leaderboardResponsetoJson(leaderboardResponse).toString());
			}
		});
    }

    public static void GetLeaderBoards(String sJSon) {
    	ArrayList<String> leaderboardId = new ArrayList<String>() ;
    	int startIpos = sJSon.indexOf("leaderboardId::") ;
    	if ( -1 != startIpos )
    	{
    		// 15 is the length of leaderboardId::. As in GetUsers, one more character is skipped,
    		// and the ids run to the next character with code 125 and are split on commas.
    		startIpos += 15 ;
    		int endIpos = sJSon.indexOf(125,startIpos) ;
    		if ( -1 != endIpos )
    		{
    			String temp = sJSon.substring(startIpos + 1, endIpos) ;
    			String [] strAry = temp.split(",") ;
    			for ( int iloop = 0 ; iloop < strAry.length ; iloop ++ )
    			{
    				leaderboardId.add(strAry[iloop]) ;
    			}

    		}
    	}
    	int sfierCount = CntLeaderboardFieldNum(sJSon) ;
    	Leaderboard.Field[] uFiled =null;
    	if ( 0 < sfierCount )
    		uFiled = EncLeaderboardField(sJSon,sfierCount) ;
    	Leaderboard.getLeaderboards(leaderboardId, uFiled , new Leaderboard.OnGetLeaderboardsComplete() {
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETLEADERBOARDS_NG,
    					error.toJson().toString() );
    		}
    		@Override
    		public void onSuccess(ArrayList<LeaderboardResponse> leaderboardResponses) {
    			// Joins the leaderboard objects with commas and no enclosing array, as in
    			// {..},{..}. An empty result sends an empty string.
    			String val = "" ;
    			for ( int iloop = 0 ; iloop < leaderboardResponses.size() ; iloop ++ )
    			{
    				LeaderboardResponse leaderboardResponse = leaderboardResponses.get(iloop) ;

    				val += leaderboardResponsetoJson(leaderboardResponse).toString() ;

    				if ( iloop + 1 != leaderboardResponses.size() )
    					val += "," ;
    			}

    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETLEADERBOARDS_OK, val);
    		}
    	});

    }

    public static void GetAllLeaderBoards(String sJSon) {
    	int sfierCount = CntLeaderboardFieldNum(sJSon) ;
    	Leaderboard.Field[] uFiled = null;
    	if ( 0 < sfierCount )
    		uFiled = EncLeaderboardField(sJSon,sfierCount) ;
		Leaderboard.getAllLeaderboards(uFiled, new Leaderboard.OnGetAllLeaderboardsComplete() {
			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETALLLEADERBOARDS_NG,
						error.toJson().toString() );
			}
			@Override
			public void onSuccess(ArrayList<LeaderboardResponse> leaderboardResponses) {
    			// Output is the same comma-joined text as GetLeaderBoards, and it is also written
    			// to the log at error level.
    			String val = "" ;
    			for ( int iloop = 0 ; iloop < leaderboardResponses.size() ; iloop ++ )
    			{
    				LeaderboardResponse leaderboardResponse = leaderboardResponses.get(iloop) ;
    				
    				val += leaderboardResponsetoJson(leaderboardResponse).toString() ;
    				
    				if ( iloop + 1 != leaderboardResponses.size() )
    					val += "," ;
    			}
    			Log.e(TAG, val) ;
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETALLLEADERBOARDS_OK, val);
			}
		});
    }

    public static void GetTopScoresList(String sJSon) {
    	PagingOption options= new PagingOption() ;
    	String leaderboardId = getSubString(sJSon, "leaderboardId::") ;
    	// parseInt is not wrapped in a try here. A missing OptStart or OptCount yields an empty
    	// string, and the NumberFormatException leaves this method before any request is made.
    	String temp = getSubString(sJSon, "OptStart::") ;
    	options.start = Integer.parseInt(temp);
    	temp = getSubString(sJSon, "OptCount::") ;
    	options.count = Integer.parseInt(temp);
    	int sfierCount = CntLeaderboardFieldNum(sJSon) ;
    	Leaderboard.Field[] uFiled = null;
    	if ( 0 < sfierCount )
    		uFiled = EncLeaderboardField(sJSon,sfierCount) ;
		Leaderboard.getTopScoresList(leaderboardId, uFiled, options, new Leaderboard.OnGetTopScoresListComplete() {
			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETTOPSCORESLIST_NG,
						error.toJson().toString() );
			}
			@Override
			public void onSuccess(ArrayList<LeaderboardTopScore> leaderboardTopScores) {
				// Scores are joined like leaderboards: objects from leaderboardTopScoretoJson
				// separated by commas, or an empty string when there are no scores.
				String val = "" ;
				for ( int iloop = 0 ; iloop < leaderboardTopScores.size() ; iloop ++ )
				{
					LeaderboardTopScore leaderboardTopScore = leaderboardTopScores.get(iloop) ;

    				val += leaderboardTopScoretoJson(leaderboardTopScore).toString() ;
    				
    				if ( iloop + 1 != leaderboardTopScores.size() )
    					val += "," ;
    			}

				UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETTOPSCORESLIST_OK, val);
			}
		});
    }

    public static void GetFriendsScoresList(String sJSon) {
    	PagingOption options= new PagingOption() ;
    	// Parsed as in GetTopScoresList, including the parseInt calls outside any try. Results use
    	// the same comma-joined score objects.
    	String leaderboardId = getSubString(sJSon, "leaderboardId::") ;
    	String temp = getSubString(sJSon, "OptStart::") ;
    	options.start = Integer.parseInt(temp);
    	temp = getSubString(sJSon, "OptCount::") ;
    	options.count = Integer.parseInt(temp);
    	int sfierCount = CntLeaderboardFieldNum(sJSon) ;
    	Leaderboard.Field[] uFiled = null;
    	if ( 0 < sfierCount )
    		uFiled = EncLeaderboardField(sJSon,sfierCount) ;
		Leaderboard.getFriendsScoresList(leaderboardId, uFiled, options, new Leaderboard.OnGetFriendsScoresListComplete() {
			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETFRIENDSSCORESLIST_NG,
						error.toJson().toString() );
			}
			@Override
			public void onSuccess(ArrayList<LeaderboardTopScore> leaderboardTopScores) {
				String val = "" ;
				for ( int iloop = 0 ; iloop < leaderboardTopScores.size() ; iloop ++ )
				{
					LeaderboardTopScore leaderboardTopScore = leaderboardTopScores.get(iloop) ;
    				
    				val += leaderboardTopScoretoJson(leaderboardTopScore).toString() ;
    				
    				if ( iloop + 1 != leaderboardTopScores.size() )
    					val += "," ;

				}

				UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETFRIENDSSCORESLIST_OK, val);
			}
		});
    }

    public static void GetScore(String sJSon) {
    	// Both ids end at the next ',' or '}'. The single score comes back as one object from
    	// leaderboardTopScoretoJson.
    	String leaderboardId = getSubString(sJSon,"leaderboardId::") ;
    	String userId = getSubString(sJSon,"userId::") ;
    	int sfierCount = CntLeaderboardFieldNum(sJSon) ;
    	Leaderboard.Field[] uFiled = null;
    	if ( 0 < sfierCount )
    		uFiled = EncLeaderboardField(sJSon,sfierCount) ;

    	Leaderboard.getScore(leaderboardId, userId,uFiled, new Leaderboard.OnGetScoreComplete() {
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETSCORE_NG,
    					error.toJson().toString() );
    		}
    		@Override
    		public void onSuccess(LeaderboardTopScore leaderboardTopScore) {
    			String val = "" ;
    			val += leaderboardTopScoretoJson(leaderboardTopScore).toString() ;
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETSCORE_OK, val);
    		}
    	});
    }

    public static void UpdateCurrentUserScore(String sJSon) {

    	String leaderboardId = getSubString(sJSon,"leaderboardId::") ;
    	// value:: is parsed with Double.parseDouble. A missing marker gives an empty string and a
    	// NumberFormatException before any request is sent.
    	String Temp = getSubString(sJSon,"value::") ;
    	double value = Double.parseDouble(Temp) ;
    	Leaderboard.updateCurrentUserScore(leaderboardId, value, new Leaderboard.OnUpdateCurrentUserScoreComplete() {
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_UPDATECURRENTUSERSCORE_NG,
    					error.toJson().toString() );
    		}
    		@Override
    		public void onSuccess(LeaderboardTopScore leaderboardTopScore) {
    			String val = "" ;
    			val += leaderboardTopScoretoJson(leaderboardTopScore).toString() ;

    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_UPDATECURRENTUSERSCORE_OK, val);
    		}
    	});
    }

    public static void DeleteCurrentUserScore(String sJSon) {
    	// The whole argument is used as the leaderboard id, with no marker parsing.
    	String leaderboardId = sJSon ;

    	Leaderboard.deleteCurrentUserScore(leaderboardId, new Leaderboard.OnDeleteCurrentUserScoreComplete() {
    		@Override
    		public void onSuccess() {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_DELETECURRENTUSERSCORE_OK, "");
    		}
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_DELETECURRENTUSERSCORE_NG,
    					error.toJson().toString() );
    		}
    	});
    }

    public static void send(String sJSon) {
    	RemoteNotificationPayload payload = new RemoteNotificationPayload() ;

    	String recipientId = getSubString(sJSon,"recipientId::") ;
    	String badge = getSubString(sJSon, "badge::") ;
    	// message uses the three-argument getSubString and ends at ,sound::, so it may contain
    	// commas. The other fields end at their first ',' or '}'.
    	String message = getSubString(sJSon, "message::" , ",sound::") ;
    	String sound = getSubString(sJSon, "sound::") ;
    	String collapseKey = getSubString(sJSon, "collapseKey::") ;
    	String style = getSubString(sJSon, "style::") ;
    	String iconUrl = getSubString(sJSon, "iconUrl::") ;

    	payload.setCollapseKey(collapseKey) ;
    	payload.setIconUrl(iconUrl) ;
    	payload.setMessage(message) ;
    	payload.setSound(sound) ;
    	payload.setStyle(style) ;
    	Map<String, String> extras = new HashMap<String,String>() ;
    	// extras runs from just after extras:: to the first '}', and is split on ',' and then each
    	// piece on ':'. With extras::k:v,x:y} the map holds k=v and x=y. Pieces without a ':' are
    	// skipped, and text after a second ':' is dropped.
    	String extrasTemp = getSubString(sJSon, "extras::", "}") ;
    	String [] extrasAry = extrasTemp.split(",") ;
    	for ( String extra : extrasAry )
    	{
    		String [] temp = extra.split(":") ;
    		if ( 1 < temp.length )
    			extras.put(temp[0], temp[1]) ;
    	}
    	payload.setExtras(extras) ;
    	RemoteNotification.send(recipientId,payload,new RemoteNotification.OnSendComplete() {
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_SEND_NG,
    					error.toJson().toString() );
    		}
    		@Override
    		public void onSuccess(RemoteNotificationResponse remoteNotificationResponse) {
    			// On success the game receives the text of
    			// RemoteNotificationResponse.toJsonObject().
    			String val = remoteNotificationResponse.toJsonObject().toString() ;
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_SEND_OK, val);
    		}
    	});
    }

    public static void setRemoteNotificationsEnabled(String sJSon) {
        // Only the exact lower-case text true enables notifications; True, TRUE or any other text
        // disables them. This differs from the parseBoolean checks elsewhere in this class.
        boolean enabled = sJSon.equals("true") ;

        RemoteNotification.setRemoteNotificationsEnabled(enabled,new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
        	@Override
        	public void onError(com.ralnevan.android.Error error) {
        		UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_SETREMOTENOTIFICATIONSENABLED_NG,
        				error.toJson().toString() );
        	}
        	@Override
        	public void onSuccess() {
        		UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_SETREMOTENOTIFICATIONSENABLED_OK,"");
        	}
        });
    }

    public static void getRemoteNotificationsEnabled() {
        RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.OnGetRemoteNotificationsEnabledComplete() {
        	@Override
        	public void onError(com.ralnevan.android.Error error) {
        		UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETREMOTENOTIFICATIONSENABLED_NG,
        				error.toJson().toString() );
        	}
        	@Override
        	public void onSuccess(boolean enabled) {
        		// Sends lower-case true or false.
        		UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETREMOTENOTIFICATIONSENABLED_OK,
        				enabled == true ? "true" : "false" );
        	}
        });
    }

    public static void openActivityFeeds(String sJSon) {

    	// Each field ends at its first ',' or '}', so a title or content containing a comma is cut
    	// there. No callback is passed, so the game hears nothing back from this call.
    	String title = getSubString(sJSon, "title::") ;
    	String content = getSubString(sJSon, "content::") ;
    	String imageUrl = getSubString(sJSon, "imageUrl::") ;
    	String linkText = getSubString(sJSon, "linkText::") ;
    	Feed feed = new Feed(title,content,imageUrl,linkText) ;

        Feeds.openActivityFeeds(feed);
    }

    public static void openActivityFeedsWithoutUi(String sJSon) {

    	// Title and content end at the ,content:: and ,imageUrl:: markers, so they may contain
    	// commas as long as the fields come in that order. imageUrl and linkText end at their
    	// first ',' or '}'.
    	String title = getSubString(sJSon, "title::" , ",content::") ;
    	String content = getSubString(sJSon, "content::" , ",imageUrl::") ;
    	String imageUrl = getSubString(sJSon, "imageUrl::") ;
    	String linkText = getSubString(sJSon, "linkText::") ;
    	Feed feed = new Feed(title,content,imageUrl,linkText) ;

    	Feeds.openActivityFeedsWithoutUi(feed,new Feeds.OnActivityFeedsComplete() {
    		@Override
    		public void onError(com.ralnevan.android.Error error) {
    			// Errors are sent as Error.toString() rather than toJson().
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_OPENACTIVITYFEEDSWITHOUTUI_NG,
    					error.toString() ) ;
    		}
    		@Override
    		public void onSuccess() {
    			UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_OPENACTIVITYFEEDSWITHOUTUI_OK ,"");
    		}
    	});
    }
    
    public static void getRalnevanVendorId() {
    	String retval = com.ralnevan.global.android.Ralnevan.getRalnevanVendorId();
		// Sends the vendor id synchronously, from the global Ralnevan class rather than the android
		// one.
		UnityPlayer.UnitySendMessage( kRALNEVAN_CALLBACK,kRALNEVAN_GETMOBAGEVENDORID_OK,retval ) ;
	}

    /**
     * Returns the text between the first startStr and the next endStr after it. For src a::x,y;b
     * with startStr a:: and endStr ;b the result is x,y. It returns an empty string when either
     * marker is missing.
     */
    private static String getSubString(String src, String startStr ,String endStr  )
    {
    	String retStr = "" ;
    	int startIndex = src.indexOf(startStr) ;
    	if ( -1 != startIndex )
    	{
    		startIndex += startStr.length() ;
    		int endIndex = src.indexOf(endStr, startIndex) ;
    		if ( -1 != endIndex )
    		{
    			retStr = src.substring( startIndex, endIndex ) ;
    		}
    	}
    	return retStr ;

    }

    /**
     * Returns the value after the first occurrence of startStr, ending at whichever of the next
     * ',' and '}' comes first. For {userId::7} it is 7. The result is empty when startStr is
     * missing or when no delimiter follows it.
     */
    private static String getSubString(String src, String startStr )
    {
    	String retStr = "" ;
    	int startIndex = src.indexOf(startStr) ;
    	int endIndex = -1 ;
    	if ( -1 != startIndex )
    	{
    		startIndex += startStr.length() ;
    		endIndex = src.indexOf(',', startIndex) ;
    		if ( -1 == endIndex )
    		{
    			endIndex = src.indexOf('}', startIndex) ;
    			if ( -1 != endIndex )
    				retStr = src.substring( startIndex, endIndex ) ;
    			else
    				retStr = "" ;
    		}
    		else
    		{
    			// A '}' that comes before the next ',' ends the value, so a value at the end of a
    			// nested group does not run into the next group. If no '}' follows at all, the ','
    			// is kept.
    			int braceIndex = src.indexOf('}', startIndex) ;
    			if ( -1 != braceIndex && endIndex > braceIndex )
					endIndex = braceIndex ;
    			retStr = src.substring( startIndex, endIndex ) ;
    		}
    	}
    	return retStr ;

    }

	private static JSONObject leaderboardTopScoretoJson(LeaderboardTopScore leaderboardTopScore) {

		// A JSONException stops the remaining puts and is only printed. The partly filled object
		// is still returned, so a caller may send fewer than the four keys.
		JSONObject json = new JSONObject() ;
		try {
			json.put("displayValue", leaderboardTopScore.getDisplayValue()) ;
			json.put("userId", leaderboardTopScore.getUserId()) ;
			json.put("rank", leaderboardTopScore.getRank()) ;
			json.put("value", leaderboardTopScore.getValue()) ;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json ;

	}

	private static JSONObject leaderboardResponsetoJson(LeaderboardResponse leaderboardResponse) {
		// Writes twelve leaderboard properties under fixed key names. As with scores, a
		// JSONException is printed and the partly filled object is returned.
		JSONObject json = new JSONObject() ;
		try {
			json.put("id", leaderboardResponse.getId()) ;
			json.put("appId", leaderboardResponse.getAppId()) ;
			json.put("title", leaderboardResponse.getTitle()) ;
			json.put("scoreFormat", leaderboardResponse.getScoreFormat()) ;
			json.put("scorePrecision", leaderboardResponse.getScorePrecision()) ;
			json.put("iconUrl", leaderboardResponse.getIconUrl()) ;
			json.put("allowLowerScore", leaderboardResponse.getAllowLowerScore()) ;
			json.put("reverse", leaderboardResponse.getReverse()) ;
			json.put("archived", leaderboardResponse.getArchived()) ;
			json.put("defaultScore", leaderboardResponse.getDefaultScore()) ;
			json.put("published", leaderboardResponse.getPublished()) ;
			json.put("updated", leaderboardResponse.getUpdated()) ;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json ;
	}

	public static int CntLeaderboardFieldNum(String sJSon)
	{
		// Counts the leaderboard field names found in the argument with plain indexOf. It must run
		// the same tests, in the same order, as EncLeaderboardField, which writes one entry per
		// hit into an array of this size. For example, {leaderboardId::lb1,title,rank} counts 2,
		// and EncLeaderboardField then returns TITLE and RANK.
		int sfierCount = 0 ;
    	if ( -1 != sJSon.indexOf("id") ) 				sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("appId") ) 			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("title") ) 			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("scoreFormat") ) 		sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("scorePrecision") )	sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("iconUrl") ) 			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("allowLowerScore")) 	sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("reverse") )			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("defaultScore")) 		sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("archived") )			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("published") ) 		sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("updated") ) 			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("userId") ) 			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("value") ) 			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("displayValue") ) 		sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("rank") ) 				sfierCount ++ ;

    	 return sfierCount ;
	}

	public static Leaderboard.Field[] EncLeaderboardField(String sJSon , int sfierCount)
	{
		int idx = 0 ;

    	// The array is sized by the caller's count, so when both methods agree the fill below has
    	// exactly one slot per matching test.
    	Leaderboard.Field[] filedAry = new Leaderboard.Field[sfierCount] ;

    	if ( -1 != sJSon.indexOf("id") ) 				{ filedAry[idx] = Leaderboard.Field.ID ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("appId") ) 			{ filedAry[idx] = Leaderboard.Field.APP_ID ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("title") ) 			{ filedAry[idx] = Leaderboard.Field.TITLE ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("scoreFormat") ) 		{ filedAry[idx] = Leaderboard.Field.FORMAT ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("scorePrecision") )	{ filedAry[idx] = Leaderboard.Field.PRECISION ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("iconUrl") ) 			{ filedAry[idx] = Leaderboard.Field.ICON_URL ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("allowLowerScore")) 	{ filedAry[idx] = Leaderboard.Field.ALLOW_LOWER_SCORE ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("reverse") )			{ filedAry[idx] = Leaderboard.Field.REVERSE ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("defaultScore")) 		{ filedAry[idx] = Leaderboard.Field.DEFAULT_SCORE ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("archived") )			{ filedAry[idx] = Leaderboard.Field.ARCHIVED ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("published") ) 		{ filedAry[idx] = Leaderboard.Field.PUBLISHED ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("updated") ) 			{ filedAry[idx] = Leaderboard.Field.UPDATED ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("userId") ) 			{ filedAry[idx] = Leaderboard.Field.USER_ID ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("value") ) 			{ filedAry[idx] = Leaderboard.Field.VALUE ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("displayValue") ) 		{ filedAry[idx] = Leaderboard.Field.DISPLAY_VALUE ; ++ idx ;}
    	// The last branch does not advance idx, since nothing is written after it.
    	if ( -1 != sJSon.indexOf("rank") ) 				{ filedAry[idx] = Leaderboard.Field.RANK ;}

    	 return filedAry ;
	}
	

	public static int CntUserFieldNum(String sJSon)
	{
		// Counts user field names with plain indexOf, so a name counts wherever its text appears
		// in the argument. EncUserField must repeat these tests in this order. For example,
		// {displayName,age} counts 2 and gives DISPLAY_NAME and AGE.
		int sfierCount = 0 ;
    	if ( -1 != sJSon.indexOf("id") ) 				sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("displayName") ) 		sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("nickname") ) 			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("aboutMe") ) 			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("age") )				sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("birthday") ) 			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("gender")) 			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("hasApp") )			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("thumbnailUrl")) 		sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("jobType") )			sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("bloodType") ) 		sfierCount ++ ;
    	if ( -1 != sJSon.indexOf("ageRestricted") ) 	sfierCount ++ ;

    	 return sfierCount ;
	}

	public static User.Field[] EncUserField(String sJSon , int sfierCount)
	{
		int idx = 0 ;

    	User.Field[] filedAry = new User.Field[sfierCount] ;

    	if ( -1 != sJSon.indexOf("id") ) 				{ filedAry[idx] = User.Field.ID ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("displayName") ) 		{ filedAry[idx] = User.Field.DISPLAY_NAME ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("nickname") ) 			{ filedAry[idx] = User.Field.NICKNAME ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("aboutMe") ) 			{ filedAry[idx] = User.Field.ABOUT_ME ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("age") )				{ filedAry[idx] = User.Field.AGE ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("birthday") ) 			{ filedAry[idx] = User.Field.BIRTHDAY ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("gender")) 			{ filedAry[idx] = User.Field.GENDER ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("hasApp") )			{ filedAry[idx] = User.Field.HAS_APP ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("thumbnailUrl")) 		{ filedAry[idx] = User.Field.THUMBNAIL_URL ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("jobType") )			{ filedAry[idx] = User.Field.JOB_TYPE ; ++ idx ;}
    	if ( -1 != sJSon.indexOf("bloodType") ) 		{ filedAry[idx] = User.Field.BLOOD_TYPE ; ++ idx ;}
    	// As in EncLeaderboardField, the final branch leaves idx unchanged because nothing is
    	// written after it.
    	if ( -1 != sJSon.indexOf("ageRestricted") ) 	{ filedAry[idx] = User.Field.AGE_RESTRICTED ;}

    	 return filedAry ;
	}

	private static final String TAG 				 ="RalnevanUnitySocialMethod" ;
	/**
	 * kRALNEVAN_CALLBACK is the first argument of every UnitySendMessage call here and names the
	 * receiving game object. The constants below are the method names invoked on that object.
	 */
	private static final String kRALNEVAN_CALLBACK 	  = "RalnevanCallback" ;

	/**
	 * Most operations have an _OK and _NG pair, and some pairs are shared. GETUSRS serves the
	 * users and friends queries, TRNS the transaction calls without a dialog, and kRALNEVAN_DIALOG
	 * the dialog dismissals.
	 */
	private static final String kRALNEVAN_AUTH_OK 			= "AuthorizeTokenSuccess" ;
	private static final String kRALNEVAN_AUTH_NG 			= "AuthorizeTokenError" ;
	private static final String kRALNEVAN_BALANCE_OK 			= "OnGetBalanceCompleteSuccess" ;
	private static final String kRALNEVAN_BALANCE_NG 			= "OnGetBalanceCompleteError" ;
	private static final String kRALNEVAN_BLKLIST_OK 			= "OnCheckBlacklistCompleteSuccess" ;
	private static final String kRALNEVAN_BLKLIST_NG 			= "OnCheckBlacklistCompleteError" ;
	private static final String kRALNEVAN_DELENTRIES_OK 		= "OnDeleteEntriesCompleteSuccess" ;
	private static final String kRALNEVAN_DELENTRIES_NG 		= "OnDeleteEntriesCompleteError" ;
	private static final String kRALNEVAN_FPICK_PICK 			= "OnFriendPickerCompletePicked" ;
	private static final String kRALNEVAN_FPICK_INV 			= "OnFriendPickerCompleteInvite" ;
	private static final String kRALNEVAN_FPICK_DIS 			= "OnFriendPickerCompleteDismiss" ;
	private static final String kRALNEVAN_GETMARKETCODE 		= "GetMarketCode" ;

	private static final String kRALNEVAN_GETENTRIES_OK 		= "OnGetEntriesCompleteSuccess" ;
	private static final String kRALNEVAN_GETENTRIES_NG 		= "OnGetEntriesCompleteError" ;
	private static final String kRALNEVAN_GETFRIENDSSCORESLIST_OK 		= "OnGetFriendScorelistCompleteSuccess" ;
	private static final String kRALNEVAN_GETFRIENDSSCORESLIST_NG 		= "OnGetFriendScorelistCompleteError" ;
	private static final String kRALNEVAN_GETITEM_OK 			= "GetItemCompleteSuccess" ;
	private static final String kRALNEVAN_GETITEM_NG 			= "GetItemCompleteError" ;

	private static final String kRALNEVAN_GETLEADERBOARDS_OK 				= "OnGetLeaderBoardsCompleteSuccess" ;
	private static final String kRALNEVAN_GETLEADERBOARDS_NG 				= "OnGetLeaderBoardsCompleteError" ;
	private static final String kRALNEVAN_GETALLLEADERBOARDS_OK 			= "OnGetAllLeaderBoardsCompleteSuccess" ;
	private static final String kRALNEVAN_GETALLLEADERBOARDS_NG 			= "OnGetAllLeaderBoardsCompleteError" ;
	private static final String kRALNEVAN_GETTOPSCORESLIST_OK 			= "OnGetTopScorelistCompleteSuccess" ;
	private static final String kRALNEVAN_GETTOPSCORESLIST_NG 			= "OnGetTopScorelistCompleteError" ;
	private static final String kRALNEVAN_GETSCORE_OK 					= "OnGetScoreCompleteSuccess" ;
	private static final String kRALNEVAN_GETSCORE_NG 					= "OnGetScoreCompleteError" ;
	private static final String kRALNEVAN_UPDATECURRENTUSERSCORE_OK 		= "OnUpdateUserScoreCompleteSuccess" ;
	private static final String kRALNEVAN_UPDATECURRENTUSERSCORE_NG 		= "OnUpdateUserScoreCompleteError" ;
	private static final String kRALNEVAN_DELETECURRENTUSERSCORE_OK 		= "OnDeleteUserScoreCompleteSuccess" ;
	private static final String kRALNEVAN_DELETECURRENTUSERSCORE_NG 		= "OnDeleteUserScoreCompleteError" ;


	private static final String kRALNEVAN_GETUSR_OK 			= "OnGetUserCompleteSuccess" ;
	private static final String kRALNEVAN_GETUSR_NG 			= "OnGetUserCompleteError" ;
	private static final String kRALNEVAN_GETUSRS_OK 			= "OnGetUsersCompleteSuccess" ;
	private static final String kRALNEVAN_GETUSRS_NG 			= "OnGetUsersCompleteError" ;
	private static final String kRALNEVAN_PROFA_OK 			= "OnCheckProfanityCompleteSuccess" ;
	private static final String kRALNEVAN_PROFA_NG 			= "OnCheckProfanityCompleteError" ;
	private static final String kRALNEVAN_TRNS_OK 			= "TransactionCompleteSuccess" ;
	private static final String kRALNEVAN_TRNS_NG 			= "TransactionCompleteError" ;
	/**
	 * Transactions with a dialog have a third name, used when the user cancels.
	 */
	private static final String kRALNEVAN_TRNSDLG_DIS			= "TransactionWithDialogCompleteCancel" ;
	private static final String kRALNEVAN_TRNSDLG_OK			= "TransactionWithDialogCompleteSuccess" ;
	private static final String kRALNEVAN_TRNSDLG_NG			= "TransactionWithDialogCompleteError" ;

	private static final String kRALNEVAN_UPENTRIES_OK 		= "OnUpdateEntriesCompleteSuccess" ;
	private static final String kRALNEVAN_UPENTRIES_NG		= "OnUpdateEntriesCompleteError" ;

	private static final String kRALNEVAN_LOGIN_OK 			= "addLoginListenerComp";
	private static final String kRALNEVAN_LOGIN_REQ 			= "addLoginListenerRequied";
	private static final String kRALNEVAN_LOGIN_NG 			= "addLoginListenerError";
	private static final String kRALNEVAN_LOGIN_Cancel 		= "addLoginListenerCancel";
	private static final String kRALNEVAN_DASHBOARD_CLOSE 	= "OnDashBoardComplete";

	private static final String kRALNEVAN_LOGOUT_OK 			= "LogoutComp" ;
	private static final String kRALNEVAN_LOGOUT_CANCEL 		= "LogoutCancel" ;

	private static final String kRALNEVAN_GETLOCATION_OK 			= "OnGetLocationCompleteSuccess" ;
	private static final String kRALNEVAN_GETLOCATION_NG 			= "OnGetLocationCompleteError" ;
	private static final String kRALNEVAN_UPDATELOCATION_OK 		= "OnUpdateLBSCompleteSuccess" ;
	private static final String kRALNEVAN_UPDATELOCATION_NG 		= "OnUpdateLBSCompleteError" ;
	private static final String kRALNEVAN_GETNEARBYUSERS_OK 		= "OnGetNearbyUsersCompleteSuccess" ;
	private static final String kRALNEVAN_GETNEARBYUSERS_NG 		= "OnGetNearbyUsersCompleteError" ;
	private static final String kRALNEVAN_GETNEARBYFRIENDS_OK 	= "OnGetNearbyFriendsCompleteSuccess" ;
	private static final String kRALNEVAN_GETNEARBYFRIENDS_NG 	= "OnGetNearbyFriendsCompleteError" ;

	private static final String kRALNEVAN_GETLEADERBOARD_OK 		      = "OnGetLeaderBoardCompleteSuccess" ;
	private static final String kRALNEVAN_GETLEADERBOARD_NG 		      = "OnGetLeaderBoardCompleteError" ;
	private static final String kRALNEVAN_SEND_OK 					  = "OnPushSendCompleteSuccess" ;
	private static final String kRALNEVAN_SEND_NG 					  = "OnPushSendCompleteError" ;
	private static final String kRALNEVAN_SETREMOTENOTIFICATIONSENABLED_OK 				= "OnPushSetEnableCompleteSuccess" ;
	private static final String kRALNEVAN_SETREMOTENOTIFICATIONSENABLED_NG 				= "OnPushSetEnableCompleteError" ;
	private static final String kRALNEVAN_GETREMOTENOTIFICATIONSENABLED_OK 				= "OnPushGetEnableCompleteSuccess" ;
	private static final String kRALNEVAN_GETREMOTENOTIFICATIONSENABLED_NG 				= "OnPushGetEnableCompleteError" ;
	private static final String kRALNEVAN_REMOTENOTIFICATIONLISTENER 		      = "OnPushHandleReceivedComplete" ;
	private static final String kRALNEVAN_TEXTDATA_GETENTRIES_OK 					  = "OnTextDataGetEntriesCompleteSuccess" ;
	private static final String kRALNEVAN_TEXTDATA_GETENTRIES_NG 					  = "OnTextDataGetEntriesCompleteError" ;
	private static final String kRALNEVAN_TEXTDATA_CREATEENTRIES_OK 					  = "OnTextDataCreateEntriesCompleteSuccess" ;
	private static final String kRALNEVAN_TEXTDATA_CREATEENTRIES_NG 					  = "OnTextDataCreateEntriesCompleteError" ;
	private static final String kRALNEVAN_TEXTDATA_UPDATEENTRIES_OK 					  = "OnTextDataUpdateEntriesCompleteSuccess" ;
	private static final String kRALNEVAN_TEXTDATA_UPDATEENTRIES_NG 					  = "OnTextDataUpdateEntriesCompleteError" ;
	private static final String kRALNEVAN_DLGCMP 		= "DialogComplete" ;
	private static final String kRALNEVAN_DIALOG 		= "OnDialogComplete" ;

	private static final String kRALNEVAN_SETMENUTOOLBARVISIBILITY_OK 	= "OnSetMenuToolBarVisibilityCompleteSuccess" ;
	private static final String kRALNEVAN_SETMENUTOOLBARVISIBILITY_NG 	= "OnSetMenuToolBarVisibilityCompleteError" ;


	/**
	 * Sent as the namespace field of the balance request that getBalanceDispatch builds.
	 */
	private static final String CLASENAMESPACE = "Bank.Cn.Balance";

	private static final String kRALNEVAN_OPENACTIVITYFEEDSWITHOUTUI_OK 	= "OnOpenActivityFeedsCompleteSuccess" ;
	private static final String kRALNEVAN_OPENACTIVITYFEEDSWITHOUTUI_NG 	= "OnOpenActivityFeedsCompleteError" ;
	private static final String kRALNEVAN_GETMOBAGEVENDORID_OK 			= "OnGetRalnevanVendorIdComplete" ;
}
