/*
 * Initializes the payment SDK and holds its process-wide state. init first makes a test call into
 * the UDID helper, then saves the application context and stores the app key id in the
 * "paysdk.init" store that check reads. It then uploads an init event with device details and
 * posts the app key id to the config URL. The reply arrives later through NetCallBack, is saved as
 * "sdk_config" and sets isDebug, so isDebug stays false until then.
 */
package com.brarofen.paysdkimpl;

import android.content.Context;
import android.os.Handler;

import com.brarofen.phoenix2.utils.UDIDUtil;
import com.brarofen.util.AppConf;
import com.brarofen.util.SDKConf;
import com.brarofen.util.SLog;

import java.util.HashMap;

import org.json.JSONObject;

public class Config {
    private static Context sApplicationContext;

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    /**
     * Returns true only once init has stored a non-empty app key id under the init key; the store
     * name and the key are the same "paysdk.init" string.
     */
    public static boolean check(Context ctx) {
        AppConf appconf = new AppConf("paysdk.init");
        String appkey = appconf.get(ctx, LogEvent.EVENT_SDK_INIT);
        if (appkey != null && appkey.length() > 0)
            return true;
        return false;
    }

    public static final String serverPath = "https://pay.service.example";
    
    public static final String serverInnerPath = "http://innerpay.service.example";
    public static boolean isDebug = false;

    public static String init(Context context, Long appkey_id, String seckey){
    	SLog.w("init", serverPath);
        // Fails fast when the native UDID library is not packaged.
        try{
            String d = "" + UDIDUtil.isUDIDValid("a05eb0353d4040158d3b0fff2eb90a1c99930a65");
            SLog.i("udid", d);
        } catch(Throwable e){
            throw new RuntimeException(
                    "Make sure libudid.so is in your project libs path and packaged.");
        }
        // Keeping the application context rather than the argument means this static field does
        // not hold an Activity.
        sApplicationContext = context.getApplicationContext();

        final AppConf confinit = new AppConf("paysdk.init");
        confinit.put(context, LogEvent.EVENT_SDK_INIT, appkey_id.toString());
        HashMap<String, String> data = new HashMap<String, String>();
        LogEvent.fillPhoneInfo(context, data);
        LogEvent.upload(context, LogEvent.EVENT_SDK_INIT, data);

        try {
            JSONObject j = new JSONObject();
            j.put("appkey_id", appkey_id);
            // new Handler() binds to the calling thread's Looper, so init must be called on a
            // thread that has one, such as the main thread.
            WandouPayImpl.netPost(new Handler(), WandouPayImpl.configUrl,
                    j.toString(), seckey, new NetCallBack() {
                        @Override
                        public void onSuccess(String content) {
                        	final AppConf confinit2 = new AppConf("paysdk.init");
                        	if(sApplicationContext != null){
                        		confinit2.put(sApplicationContext, "sdk_config", content);
                        		SLog.i("init", content);
                                SDKConf conf = new SDKConf(content);
                                isDebug = conf.isDebug();
                        	}
                        }

                        @Override
                        public void onError(Exception e) {
                            SLog.w("init", e.toString());
                        }
                    });
        } catch (Exception e) {
            SLog.e("init", e);
        }
        return "1.5.2";
    }
}
