/*
 * Builds and sends analytics events. upload adds the SDK version, app key, timestamp, user id and
 * network type to the caller's data map, and caches the device UDID in a static field. It then
 * reports the event; init tags can add a new-install event and login-success tags a login
 * notification. fillPhoneInfo adds device fields for callers to pass in. isNewUser and isNewUdid
 * track previously seen ids in local stores so first sightings can be detected.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.brarofen.log.LogReporter;
import com.brarofen.phoenix2.utils.UDIDUtil;
import com.brarofen.util.AppConf;
import com.brarofen.util.MD5;
import com.brarofen.util.SLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LogEvent {

    /**
     * Keys for the event data map and values some of them take; the EVENT_ constants are the tags
     * passed to upload.
     */
    public static final String auth = "auth";
    public static final String appkey = "appkey";
    public static final String uid = "uid";

    public static final String oid = "oid";
    public static final String message = "message";
    public static final String stack = "stack";
    public static final String reason = "reason";
    public static final String email = "email";
    public static final String sdk_version = "sdk_version";
    public static final String sdk_value = "1.5.2";
    public static final String EVENT_SDK_INIT = "paysdk.init";
    public static final String EVENT_SDK_NEW = "paysdk.new";
    public static final String EVENT_SDK_EXCEPTION = "paysdk.exception";
    public static final String EVENT_SDK_CHECKOUT = "paysdk.checkout";
    public static final String EVENT_USER_NEW = "paysdk.user.new";
    public static final String tag = "tag";
    public static final String network = "network";
    public static final String gamecard_type = "gamecard_type";
    public static final String order_type = "order_type";

    public static final String EVENT_USER_LOGIN_SUCCESS = "paysdk.user.login_success";
    public static final String EVENT_USER_LOGIN_FAIL = "paysdk.user.login_fail";
    public static final String EVENT_USER_REGISTER_SUCCESS = "paysdk.user.register_success";
    public static final String EVENT_USER_REGISTER_FAIL = "paysdk.user.register_fail";

    public static final String EVENT_ORDER_SUCCESS = "paysdk.order.success";
    public static final String EVENT_ORDER_CANCEL = "paysdk.order.cancel";
    public static final String EVENT_CREATE = "paysdk.order.create";
    public static final String EVENT_CREATE_SUCCESS = "paysdk.order.create_success";

    public static final String EVENT_BALANCE_SUCCESS = "paysdk.order.balance_success";
    public static final String EVENT_BALANCE_FAIL = "paysdk.order.balance_fail";
    public static final String EVENT_CARDPAY_SUCCESS = "paysdk.order.cardpay_success";
    public static final String EVENT_CARDPAY_FAIL = "paysdk.order.cardpay_fail";
    public static final String EVENT_GAMECARDPAY_SUCCESS = "paysdk.order.gamecardpay_success";
    public static final String EVENT_GAMECARDPAY_FAIL = "paysdk.order.gamecardpay_fail";
    public static final String EVENT_ALIPAY_SUCCESS = "paysdk.order.alipay_success";
    public static final String EVENT_ALIPAY_FAIL = "paysdk.order.alipay_fail";
    public static final String EVENT_DEBIT_SUCCESS = "paysdk.order.alipay_debit_success";
    public static final String EVENT_DEBIT_FAIL = "paysdk.order.alipay_debit_fail";
    public static final String EVENT_CREDIT_SUCCESS = "paysdk.order.alipay_credit_success";
    public static final String EVENT_CREDIT_FAIL = "paysdk.order.alipay_credit_fail";
    public static final String balance = "balance";
    public static final String alipay_plugin = "alipay_plugin";
    public static final String alipay = "alipay";
    public static final String cardpay = "cardpay";
    public static final String cardpay_pending = "cardpay_pending";
    public static final String normal = "normal";
    public static final String model = "model";
    public static final String brand = "brand";
    public static final String release = "release";
    public static final String screen_height = "screen_height";
    public static final String screen_width = "screen_width";
    public static final String looptime = "looptime";
    public static final String time = "time";
    public static final String register = "register";
    public static final String login_type = "login_type";
    public static final String installed = "installed";
    public static final String need_install_apk = "need_install_apk";
    public static final String need_download_apk = "need_download_apk";
    public static final String costtime = "costtime";
    /**
     * Last context passed to upload, held weakly so this static field does not keep it from being
     * garbage collected.
     */
    public static WeakReference<Context> cur_context;
    public static final String debitcard = "debitcard";
    public static final String creditcard = "creditcard";

    /**
     * Cached UDID shared by upload and isNewUdid. It stays null until a lookup returns more than
     * one character, or becomes "Default" if the lookup throws, after which no further lookup is
     * made.
     */
    private static String user_udid = null;

    /**
     * Fields are added to the caller's map in place, so the caller sees them after the call; a
     * null map is replaced by a fresh one.
     */
    public static void upload(Context context, String event_tag, HashMap<String, String> data){
    	cur_context = new WeakReference<Context>(context);
    	try {
            final AppConf confAuth = new AppConf("wdjLogin",0);
            if(data == null) data = new HashMap<String, String>();
            data.put(sdk_version, sdk_value);
            data.put(appkey, ""+confAuth.get(context, appkey));
            // A caller-supplied time wins; otherwise the current time in whole seconds is used, so
            // 1234567 ms gives "1234".
            if(data.get(time)==null)
                data.put(time, ""+System.currentTimeMillis() / 1000);
            String netType = "";
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager!=null&&connectivityManager.getActiveNetworkInfo()!=null){
            	// The value is "type:subtype", or an empty string when there is no active network.
            	netType = connectivityManager.getActiveNetworkInfo().getTypeName()+":"+connectivityManager.getActiveNetworkInfo().getSubtypeName();
            }
            if(confAuth.getUser(context)!=null)
                data.put(uid, ""+confAuth.getUser(context).getUid());
            data.put(network, netType);
            SLog.w("LogEvent", event_tag + ":" + data.toString());
        	
        	if(context!=null){
                // The reporting library is given the context before any event is sent.
                com.brarofen.log.Config.setContext(context);
        		if(user_udid==null){
                    try {
                        String d = UDIDUtil.getUDID(context);
                        if(d!=null&&d.length()>1){
                        	user_udid = d;
                            LogReporter.setUDID(user_udid);
                        }
                    } catch (Exception e) {
                    	user_udid = "Default";
                    }
        		}
                SLog.i("udid", user_udid);
                LogReporter.onEventRealTime(context, event_tag, data);
                // contains is a substring test, so any tag that includes "paysdk.init" qualifies.
                // The extra new-install event is sent only the first time a given UDID is
                // recorded.
                if (event_tag.contains(LogEvent.EVENT_SDK_INIT) && isNewUdid(context)) {
                    SLog.i("LogEvent", LogEvent.EVENT_SDK_NEW + ":" + data.toString());
                    LogReporter.onEventRealTime(context, LogEvent.EVENT_SDK_NEW, data);
                }
                // Reads the uid put above. If no user is stored, uid is absent and Long.valueOf
                // throws; the outer catch logs that, so notifyLogin is skipped.
                if (event_tag.contains(LogEvent.EVENT_USER_LOGIN_SUCCESS)) {
                    String app_id = confAuth.get(context, "appkey");
                    String sec_key = confAuth.get(context, "secretkey");
                    String wdj_auth = confAuth.get(context, "wdj_auth");
                    WandouPayImpl.notifyLogin(app_id, sec_key, Long.valueOf(data
                            .get(uid)), wdj_auth);
                }
        	} else {
        		Log.e("LogEvent", "context is null!");
        	}
        } catch (Exception e) {
            Log.e("LogEvent", "warn", e);
        }
    }
    
	/**
	 * Screen size comes from the default display in pixels and is stored as decimal strings.
	 */
	public static void fillPhoneInfo(Context context, HashMap<String, String> data){
		data.put(LogEvent.brand, Build.BRAND);
		data.put(LogEvent.model, Build.MODEL);
		data.put(LogEvent.release, Build.VERSION.RELEASE);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        data.put(LogEvent.screen_height, ""+height);
        data.put(LogEvent.screen_width, ""+width);
	}

	/**
	 * Keeps a comma-separated list of MD5 hashes of the uids seen, under "logevent". On a first
	 * sighting it returns true and appends, so list "h1" plus new hash h2 becomes "h1,h2". The
	 * match is a substring test on the whole list.
	 */
	public static boolean isNewUser(Activity context, Long uidLong) {
        final String label = "logevent";
        AppConf log = new AppConf(label);
        String newmd5 = MD5.get(uidLong.toString());
        String md5list = log.get(context, label);
        SLog.i("isNewUser", newmd5+"?"+md5list);
        if (md5list == null) {
            log.put(context, label, newmd5);
            return true;
        } else if (!md5list.contains(newmd5)) {
            log.put(context, label, md5list + "," + newmd5);
            return true;
        }
        return false;
    }

    /**
     * Same bookkeeping for the cached UDID under "logsdknew"; it returns false and records nothing
     * while the UDID is still null.
     */
    public static boolean isNewUdid(Context context) {
        final String label = "logsdknew";
        if(user_udid!=null) {
            AppConf log = new AppConf(label);
            String newmd5 = MD5.get(user_udid.toString());
            String md5list = log.get(context, label);
            SLog.i("SdkNew", newmd5+"?"+md5list);
            if (md5list == null) {
                log.put(context, label, newmd5);
                return true;
            } else if (!md5list.contains(newmd5)) {
                log.put(context, label, md5list + "," + newmd5);
                return true;
            }
        }
        return false;
    }

}
