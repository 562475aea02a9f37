/*
 * Builds the signed query string for a combined check-and-authorize call. Each constructor copies
 * device and app fields from GlobalVAR and puts them in a sorted TreeMap. It joins them as
 * key=value pairs, Base64-encodes the result and takes its MD5 as sig. These become the str and
 * sig parameters of an OAuth-signed GET built with the logged-in credentials. For some affcode
 * prefixes, extra fields from YunUtility are appended after the OAuth step. The first constructor
 * also registers install-referrer listeners in the TW region that later resend the same str and
 * sig on a background thread.
 */
package com.sydelix.account.model;

import android.app.Activity;
import android.content.Context;

import com.sydelix.account.utils.Utility;
import com.sydelix.aliyun.YunUtility;
import com.sydelix.androidpn.client.NotificationCountRecord;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.TreeMap;

/*
 * _api_sdk_chk_and_auth
 */
public class SdkChkAndAuthRequest {

	/**
	 * URL-encoded in each constructor and sent as SP_SDK_TYPE alongside the OAuth parameters.
	 */
	static final String SDK_TYPE = "native-android";
	
	private static final String TAG = "SdkChkAndAuthRequest";

	/**
	 * Stays null if LoginController throws; construction still continues and passes the null to
	 * OAuth.setCredentials.
	 */
	private Credentials mCredentials;

   private String imsi;

   private String imei;

   private String mac;

   private String token;

   private String affcode;

   private String appVersion;

   private String gameId;

   /**
    * An int, so it is sent as its decimal text without going through Utility.toParamStr.
    */
   private int deviceId;

   private String deviceName;

   private String carrier;

   private String netstate;

   private String platformOs;

   private String platformOsVersion;
   
   private String androidId = null;
   private String serialno = null;
   
   private String channel_id = null;
   
   /**
    * Holds 1 when GlobalVAR.isShortCut is true and 0 otherwise, sent as shortcut_flag.
    */
   private int shortCutFlag;

   /**
    * The Base64 form of the joined parameters. The referrer listeners also read it when they fire,
    * after construction has finished.
    */
   private String encodedParams;

   private String sig; 

   /**
    * The final query string returned by getRequestStr: the OAuth output plus any YunUtility
    * fields.
    */
   private String requestStr;
   
   public SdkChkAndAuthRequest(Context context, String url, boolean isLogin) {
        // The TreeMap keeps keys sorted, so getQueryStrings emits them alphabetically (for example
        // aff_code before android_id) whatever order buildStrParameters uses.
        TreeMap<String, String> requestParameters = new TreeMap<String, String>();
        try {
            // A credentials failure is only printed, so the request is still built.
            mCredentials = LoginController.getInstance().getCredentials();
        } catch (SDKException e1) {
            e1.printStackTrace();
        }

        String sdkType ="", appBundle = "";
        try {
            // UTF-8 is a charset every JVM must support, so the empty-string fallbacks apply only
            // if this catch is somehow reached.
            sdkType = URLEncoder.encode(SDK_TYPE, "UTF-8");
            appBundle = URLEncoder.encode(context.getPackageName(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }
        this.token = Utility.getToken();
        this.netstate = Utility.getNetworkState(context);
        this.imsi = GlobalVAR.imsi;
        this.imei = GlobalVAR.imei;
        this.mac = GlobalVAR.mac;
        this.deviceId = GlobalVAR.deviceId;
        this.deviceName = GlobalVAR.deviceName;
        this.carrier = GlobalVAR.carrier;
        this.platformOs = GlobalVAR.platformOs;
        this.platformOsVersion = GlobalVAR.platformOsVersion;
        this.affcode = GlobalVAR.affcode;
        this.appVersion = GlobalVAR.appVersion;
        this.gameId = GlobalVAR.gameId;

        this.androidId = GlobalVAR.androidId;
        this.serialno = GlobalVAR.serialno;
        
        this.channel_id = GlobalVAR.channelid;
        
        if(GlobalVAR.isShortCut){
            shortCutFlag = 1;
        }else{
            shortCutFlag = 0;
        }

        // The order matters: fill the map, join it, Base64-encode, then take the MD5. The sig
        // therefore covers the Base64 text, not the raw query.
        this.buildStrParameters(requestParameters);
        this.encodedParams = this.getQueryStrings(requestParameters);
        this.encodedParams = Utility.buildBase64(this.encodedParams);
        this.sig = Utility.buildMD5(this.encodedParams);


        TreeMap<String, String> oauthParams = new TreeMap<String, String>();
        oauthParams.put("str", this.encodedParams);
        oauthParams.put("sig", this.sig);
        oauthParams.put("native", "4");

        String httpMethod = "GET";
        OAuth oauth = new OAuth();
        // Marks this as a launch request: on_launch becomes "1" and the other three state keys are
        // sent as empty strings.
        this.buildOAuthParams(State.ON_LAUNCH, oauthParams);
        oauthParams.put("SP_SDK_BUNDLE_IDENTIFIER", appBundle);
        oauthParams.put("SP_SDK_TYPE", sdkType);

        PreferencesUtils pUtils = new PreferencesUtils(context);
        // The region comes from the stored XMPP_REGION preference; only TW triggers any
        // install-referrer handling.
        Ralnevan.Region region = Ralnevan.Region.fromString(pUtils.getCommonString("XMPP_REGION"));
        if (region == Ralnevan.Region.TW) {
            // The referrer is looked up through Ralnevan's current activity, not the context
            // passed to this constructor.
            String installReferrer = TrackingReceiver.getInstallReferrer(Ralnevan.getCurrentActivity());
            // On login, a known referrer is added to the OAuth parameters so it is signed with
            // them, and the stored flag is set to "1"; otherwise a listener reports it later.
            if (isLogin) {
                if (installReferrer != null) {
                    oauthParams.put("SP_SDK_INSTALL_REFERRER", installReferrer);
                    pUtils.setCommonString("ralnevan_install_referrer_flag", "1");
                } else {
                    // Referrer not known yet: report it once it arrives
                    TrackingReceiver.setInstallReferrerBeforeLoginCompleteListenner(new TrackingReceiver.InstallReferrerBeforeLoginCompleteListenner() {
                        @Override
                        public void onInstall(final String referrerString) {
                            // The referrer request runs on a new thread so the listener callback
                            // does not block. It reuses this object's str and sig as they stood
                            // after construction.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        NotificationCountRecord.requestInstallReferrer_tc(ServerConfig.getInstance().getSslWebUrl(),
                                                referrerString, GlobalVAR.userid,
                                                SdkChkAndAuthRequest.this.encodedParams, SdkChkAndAuthRequest.this.sig);
                                    } catch (SDKException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    });
                }
            } else {
                // Outside login, the referrer is never added to this request; only the after-login
                // listener is registered to send it separately.
                TrackingReceiver.setInstallReferrerAfterLoginCompleteListenner(new TrackingReceiver.InstallReferrerAfterLoginCompleteListenner() {
                    @Override
                    public void onInstall(final String referrerString) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    NotificationCountRecord.requestInstallReferrer_tc(ServerConfig.getInstance().getSslWebUrl(),
                                            referrerString, GlobalVAR.userid,
                                            SdkChkAndAuthRequest.this.encodedParams, SdkChkAndAuthRequest.this.sig);
                                } catch (SDKException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
            }
        }

        // The OAuth signature and query string are produced from oauthParams as filled so far, so
        // anything added after completeRequest is outside that signature.
        oauth.setCredentials(mCredentials);
        oauth.completeRequest(httpMethod, url, oauthParams);
        this.requestStr = oauth.getQueryStrings();
        // For these affcode prefixes, YunUtility fields are appended raw after signing;
        // encodeParam leaves null values null, which string concatenation writes as "null".
        if(GlobalVAR.affcode.startsWith("234") || GlobalVAR.affcode.startsWith("252") || GlobalVAR.affcode.startsWith("273")){
            // On this path the context must be an Activity, or the cast throws ClassCastException.
            YunUtility yunUtility = new YunUtility((Activity) context);
            requestStr  = requestStr+"&ali_oauth_token="+encodeParam(yunUtility.getToken())+"&oauth_token_secret="+encodeParam(yunUtility.getSecret())+"&kp="+
                    encodeParam(yunUtility.getKp())+"&nickname="+encodeParam(yunUtility.getNickName())+"&appkey="+encodeParam(yunUtility.getAppKey())+
                    "&aliyunid="+encodeParam(yunUtility.getAliyunId());
            MLog.d("jzf", "requestStr length=="+requestStr.length());
        }
        
        // Logs the Base64 payload in two halves around its midpoint.
        MLog.d(TAG, "_api_sdk_chk_and_auth request(1):"+encodedParams.substring(0, encodedParams.length()/2));
        MLog.d(TAG, "_api_sdk_chk_and_auth request(2):"+encodedParams.substring(encodedParams.length()/2+1, encodedParams.length()));

    }


   /**
    * Follows the same flow as the other constructor, but without install-referrer handling, and
    * logs failures through MLog instead of printing stack traces.
    */
   public SdkChkAndAuthRequest(Context context, String url, String callerStr) {
        TreeMap<String, String> requestParameters = new TreeMap<String, String>();
        try {
            mCredentials = LoginController.getInstance().getCredentials();
        } catch (SDKException e1) {
            MLog.e(TAG, e1.toString());
        }

        String sdkType ="", appBundle = "";
        try {
            sdkType = URLEncoder.encode(SDK_TYPE, "UTF-8");
             appBundle = URLEncoder.encode(context.getPackageName(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
           MLog.e(TAG, e1.toString());
        }
        this.token = Utility.getToken();
        this.netstate = Utility.getNetworkState(context);
        this.imsi = GlobalVAR.imsi;
        this.imei = GlobalVAR.imei;
        this.mac = GlobalVAR.mac;
        this.deviceId = GlobalVAR.deviceId;
        this.deviceName = GlobalVAR.deviceName;
        this.carrier = GlobalVAR.carrier;
        this.platformOs = GlobalVAR.platformOs;
        this.platformOsVersion = GlobalVAR.platformOsVersion;
        this.affcode = GlobalVAR.affcode;
        this.appVersion = GlobalVAR.appVersion;
        this.gameId = GlobalVAR.gameId;

        this.androidId = GlobalVAR.androidId;
        this.serialno = GlobalVAR.serialno;
        
        this.channel_id = GlobalVAR.channelid;
        
        if(GlobalVAR.isShortCut){
            shortCutFlag = 1;
        }else{
            shortCutFlag = 0;
        }

        this.buildStrParameters(requestParameters);
        this.encodedParams = this.getQueryStrings(requestParameters);
        // callerStr is appended verbatim with no separator, so any leading '&' must already be
        // part of it. Because it is added before Base64 encoding, it is covered by sig.
        this.encodedParams += callerStr;
        this.encodedParams = Utility.buildBase64(this.encodedParams);
        this.sig = Utility.buildMD5(this.encodedParams);


        TreeMap<String, String> oauthParams = new TreeMap<String, String>();
        oauthParams.put("str", this.encodedParams);
        oauthParams.put("sig", this.sig);
        oauthParams.put("native", "4");

        String httpMethod = "GET";
        OAuth oauth = new OAuth();
        this.buildOAuthParams(State.ON_LAUNCH, oauthParams);
        oauthParams.put("SP_SDK_BUNDLE_IDENTIFIER", appBundle);
        oauthParams.put("SP_SDK_TYPE", sdkType);
        oauth.setCredentials(mCredentials);
        oauth.completeRequest(httpMethod, url, oauthParams);
        this.requestStr = oauth.getQueryStrings();
         if(GlobalVAR.affcode.startsWith("234") || GlobalVAR.affcode.startsWith("252") || GlobalVAR.affcode.startsWith("273")){
            YunUtility yunUtility = new YunUtility((Activity) context);
            requestStr  = requestStr+"&ali_oauth_token="+encodeParam(yunUtility.getToken())+"&oauth_token_secret="+encodeParam(yunUtility.getSecret())+"&kp="+
                    encodeParam(yunUtility.getKp())+"&nickname="+encodeParam(yunUtility.getNickName())+"&appkey="+encodeParam(yunUtility.getAppKey())+
                    "&aliyunid="+encodeParam(yunUtility.getAliyunId());
            MLog.d(TAG, "requestStr length=="+requestStr.length());
        }
           
         MLog.d(TAG, "_api_sdk_chk_and_auth request(1):"+encodedParams.substring(0, encodedParams.length()/2));
         MLog.d(TAG, "_api_sdk_chk_and_auth request(2):"+encodedParams.substring(encodedParams.length()/2+1, encodedParams.length()));
    }

   /**
    * Adds 17 keys to the caller's map, where the TreeMap orders them by key, not by insertion.
    * String values go through Utility.toParamStr, and the two ints are converted with + "".
    */
   public void buildStrParameters(TreeMap<String, String> strParameters) {
    	strParameters.put("imsi", Utility.toParamStr(this.imsi));
    	strParameters.put("imei", Utility.toParamStr(this.imei));
    	strParameters.put("mac",Utility.toParamStr(this.mac) );
    	strParameters.put("token", Utility.toParamStr(this.token));
    	strParameters.put("aff_code", Utility.toParamStr(this.affcode));
    	strParameters.put("app_ver", Utility.toParamStr(this.appVersion));
    	strParameters.put("game_id", Utility.toParamStr(this.gameId));
    	
    	strParameters.put("device_id", this.deviceId + "");
    	strParameters.put("devicename",Utility.toParamStr(this.deviceName));
    	strParameters.put("carrier",Utility.toParamStr(this.carrier));
    	strParameters.put("netstate",Utility.toParamStr(this.netstate));
    	strParameters.put("os",Utility.toParamStr(this.platformOs));
    	strParameters.put("osver",Utility.toParamStr(this.platformOsVersion));

    	strParameters.put("android_id", Utility.toParamStr(this.androidId));
    	strParameters.put("serialno", Utility.toParamStr(this.serialno));
    	strParameters.put("channel_id", Utility.toParamStr(this.channel_id));
    	strParameters.put("shortcut_flag", this.shortCutFlag + "");
        MLog.d(TAG, "wdp--"+ strParameters);
    }

    public String getStr() {

        return this.encodedParams;

    }

    public String getSig() {

        return this.sig;

    }

    public String getRequestStr() {

        return this.requestStr;

    }
    
    /**
     * Joins entries in the map's key order, putting '&' before every pair except the first, and
     * does no encoding. For example {b=2, a=1} gives "a=1&b=2", an empty map gives "", and a null
     * value appears as the text "null".
     */
    public String getQueryStrings(TreeMap<String, String> params) {
      String queryStrings = "";
      int i = 0;
      Iterator<String> iter = params.keySet().iterator();
      
      while(iter.hasNext()){

        if (i != 0) {
          queryStrings += "&";
        }
        String key = iter.next();
        queryStrings += (key + "=" + params.get(key));
        i++;
      }
      return queryStrings;
    }
    /**
     * Only ON_LAUNCH is passed to buildOAuthParams in this class.
     */
    private static enum State {
        DEFAULT, ON_LOGIN, ON_LAUNCH, ON_RESUME, ON_INIT
    };

    /**
     * Always writes all four state keys, with "1" for the matching state and "" for the rest; it
     * changes the given map and returns that same map.
     */
    private TreeMap<String, String> buildOAuthParams(State state, TreeMap<String, String> xoauthParams) {

        xoauthParams.put("on_login", state == State.ON_LOGIN ? "1" : "");
        xoauthParams.put("on_launch", state == State.ON_LAUNCH ? "1" : "");
        xoauthParams.put("on_resume", state == State.ON_RESUME ? "1" : "");
        xoauthParams.put("on_game_init", state == State.ON_INIT ? "1" : "");
        return xoauthParams;

    }

    /**
     * A null value stays null, and an encoding failure returns the value unencoded.
     */
    private static String encodeParam(String value) {
        try {
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
