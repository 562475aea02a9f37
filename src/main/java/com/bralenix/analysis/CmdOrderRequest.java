package com.bralenix.analysis;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName : CmdOrderRequest
 * Package : com.bralenix.analysis
 * Description : 解析支付请求的应答（JSON），Result为"0"时表示支付成功并带有订单号
 */
public class CmdOrderRequest {

    public String Result = null;     //结果码，应答无法解析时为null
    public String orderSn = null;    //订单号
    public String resultDesc = null; //结果描述

    public CmdOrderRequest(String responseBody) {
        if (null == responseBody) {
            return;
        }
        // Only a parse failure throws, so orderSn and resultDesc stay null along with Result when
        // the body is not JSON.
        try {
            JSONObject jo = new JSONObject(responseBody);
            Result = jo.optString("Result", null);
            orderSn = jo.optString("orderSn", null);
            resultDesc = jo.optString("resultDesc", null);
        } catch (JSONException e) {
            Result = null;
        }
    }
}
