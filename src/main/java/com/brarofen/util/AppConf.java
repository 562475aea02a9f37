/*
 * AppConf reads and writes string values in a SharedPreferences file named at construction. It
 * also turns two stored JSON strings back into objects. saveUser stores the raw login JSON under
 * "cur_user", and getUser parses it into a User, returning null when it is absent or unreadable.
 * saveOrder and getOrder do the same for a WandouOrder under "cur_order". The static get reads any
 * named file through the application context held by Config.
 */
package com.brarofen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdkimpl.Config;

import org.json.JSONObject;

public class AppConf {
    private static final String TAG = "AppConf";
    public static final String KEY_USERNAME = "username"; 
    public static final String KEY_NICK = "nick";
    public static final String KEY_BALANCE = "account_balance"; 
    public static final String KEY_ALIPAY_ACCOUNT = "account_alipay";
    public static final String KEY_CONFIG = "sdk_config"; 
    public static final String KEY_CONFIRM_LOGIN = "confirm_login";
    public static final String appkey = "appkey";
    public static final String secretkey = "secretkey";
    
    String name;
    /**
     * get and put use this mode, and the first constructor keeps it private. The static get always
     * uses DEFAULT_SP_MODE.
     */
    int mode = DEFAULT_SP_MODE;
    private static final int DEFAULT_SP_MODE = android.content.Context.MODE_PRIVATE;
    
    public AppConf(String confName){
        name = confName;
    }
    
    public AppConf(String confName, int mode){
        this.mode = mode;
        name = confName;
    }
    
    public String get( Context act, String key) {
        if (act==null)
            Log.e(TAG,"activity is null!");
        
        String val = act.getSharedPreferences(name, mode)
            .getString(key, null);
        
        return val;
    }
    
    /**
     * Ignores any instance's name and mode, and returns null when the key is absent.
     */
    public static String get(String configName, String  key){
        return Config.getApplicationContext().getSharedPreferences(configName, DEFAULT_SP_MODE)
        .getString(key, null);
    }
    
    
    public void put(Context act, String key, String value) {
        if (act==null)
            Log.e(TAG,"activity is null!");
        
        SharedPreferences settings = act.getSharedPreferences(name, mode);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes to storage before returning, so the value is saved once put returns.
        editor.commit();
    }

    
    public User getUser(Context ctx){
        User user = new User();
        JSONObject json ;
        String cur_user_string= get(ctx,"cur_user");
        
        if(cur_user_string==null){
            user=null;
        }
        else
        try{
            
            json = new JSONObject(cur_user_string);
            // Every field sits under the "member" object, and a missing key throws into the catch
            // below.
            user.setUid(json.getJSONObject("member").getLong("uid"));
            // The nick comes from the "username" key and the username from the "email" key.
            user.setNick(json.getJSONObject("member").getString("username"));
            user.setUsername(json.getJSONObject("member").getString("email"));
        }catch(Exception e){
            // drop the unreadable stored user
            put(ctx,"cur_user",null);
            Log.e(TAG,e.getMessage(),e);
            
          user=null;
        }
        
        return user;
    }
    
    public void saveUser(Context ctx, String loginJson){
        put(ctx, "cur_user", loginJson);
    }
    
    public WandouOrder getOrder(Context ctx){
        // A placeholder that fromJSONString fills in, so a parse failure ends as null.
        WandouOrder cur_order = new WandouOrder(null,null,null);
        String cur_order_string = null;
        try{
            cur_order_string = get(ctx, "cur_order");
            
            // A missing key returns null without logging, unlike a parse failure.
            if(cur_order_string==null){
                cur_order = null;
            }
            else{
                cur_order.fromJSONString(cur_order_string);
                SLog.i("PayActivity", "onCreate:"+cur_order.toJSONString());
            }
        }catch(Exception e){
            Log.e(TAG,e.getMessage(),e);
            cur_order = null;
        }
       
        return cur_order;
    }
    
    public void saveOrder( Context ctx, String order_string){
        put(ctx,"cur_order",order_string);
    }
    

}
