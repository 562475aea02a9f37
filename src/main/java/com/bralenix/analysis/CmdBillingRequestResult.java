package com.bralenix.analysis;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName : CmdBillingRequestResult
 * Package : com.bralenix.analysis
 * Description : 解析计费点检查请求的应答（JSON），error为0时表示检查成功
 */
public class CmdBillingRequestResult {

    public int error = -1;              //错误码，0-成功，应答无法解析时为-1
    public String errorDesc = null;     //错误描述
    public String chargeMobile = null;  //被计费手机号
    public String transactionID = null; //交易流水号
    public String validCode = null;     //验证码（收到短信后填入）
    public String chargeUrlPrefix = null; //支付请求地址
    public String appName = null;       //应用名称
    public String apName = null;        //开发者名称
    public String chargeName = null;    //计费点名称
    public String chargeType = null;    //计费类型：1-按次 2-包月
    public String chargePrice = null;   //价格（元）
    public String chargeDesc = null;    //计费点简介

    /**
     * A null body leaves error at -1 with errorDesc "empty response", and every other field null.
     */
    public CmdBillingRequestResult(String responseBody) {
        if (null == responseBody) {
            errorDesc = "empty response";
            return;
        }
        try {
            JSONObject jo = new JSONObject(responseBody);
            // A reply without "error" also gives -1, the same as an unparsable one.
            error = jo.optInt("error", -1);
            errorDesc = jo.optString("errorDesc", null);
            chargeMobile = jo.optString("chargeMobile", null);
            transactionID = jo.optString("transactionID", null);
            validCode = jo.optString("validCode", null);
            chargeUrlPrefix = jo.optString("chargeUrlPrefix", null);
            appName = jo.optString("appName", null);
            apName = jo.optString("apName", null);
            chargeName = jo.optString("chargeName", null);
            chargeType = jo.optString("chargeType", null);
            chargePrice = jo.optString("chargePrice", null);
            chargeDesc = jo.optString("chargeDesc", null);
        } catch (JSONException e) {
            error = -1;
            errorDesc = "bad response: " + e.getMessage();
        }
    }
}
