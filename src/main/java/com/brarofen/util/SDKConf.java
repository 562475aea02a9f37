package com.brarofen.util;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * control which payment is open
 */
public class SDKConf {
    public static enum payMethod{
        Alipay,
        AlipayCredit,
        AlipayDebit,
        Shenzhou,
        GameCard
    }
    private static final String TAG = "SDKConf";
    private JSONObject config = null;
    
    public SDKConf(String config_respone) {
        
        try{
            config = new JSONObject(config_respone);
            // The payload is a JSON string held under result, so it is parsed a second time.
            config = new JSONObject(config.getString("result"));
            SLog.w(TAG,config.toString());
            
        }catch(Exception ex){
            // With a null config, isOpen still returns true, isDebug false and payMethod an
            // empty string.
            config = null;
            SLog.e(TAG, ex);
        }
        
    }
    
    // a method counts as open unless the config lists methods without it
    public boolean isOpen(payMethod method){
        try {
           // The list is comma-separated and each name must match whole, so Alipay does not match
           // AlipayCredit or AlipayDebit.
           String paylist = config.getString("payMethod");
           if(!Arrays.asList(paylist.split(",")).contains(method.name())){
               return false;
           }
        } catch (Exception e) {
            SLog.e(TAG,e);
        }
        return true;
    }
    
    public String payMethod(){
         return config == null ? "" : config.optString("payMethod");
     }
    
    public boolean isDebug(){
        try {
            // Any value containing true counts, not only an exact match.
            return config.getString("debug").contains("true");
         } catch (Exception e) {
             SLog.e(TAG,e);
         }
         return false;
    }
    
  
}
