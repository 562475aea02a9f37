/*
 * Builds the request payloads for the billing backend's charge-check, pay, identify and get-code
 * exchanges in three forms: lists of Apache HttpCore name/value pairs, ampersand-joined key=value
 * strings, and one JSON string. All methods are static and keep no state, so they can be called in
 * any order. Each list builder and its string twin for the same exchange use the same keys in the
 * same order. Optional fields are skipped when null, and the ciphertext comes last. The
 * one-argument overloads instead wrap an already-encrypted payload under the single key api.
 */
package com.bralenix.analysis;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName : CmdBillingRequest
 * Package : com.bralenix.analysis
 * Description : 封装向后台请求计费指令的数据包
 */
public class CmdBillingRequest {


    /**
     * 计费点检查请求参数
     *
     * @param pseudoIMSI 手机识别码(IMSI)
     * @param IMEI IMEI
     * @param AppID AppID
     * @param AppChargeID 应用计费点的ID
     * @param testAppFlag 测试标志
     * @param prepareID prepareID，可为空
     * @param intFVer 界面版本号，可为空
     * @param aesStr 密文
     * @return 请求参数，出错时为null
     */
    public static List<NameValuePair> checkRequest(String pseudoIMSI, String IMEI,
                                                   String AppID, String AppChargeID, int testAppFlag,
                                                   String prepareID, String intFVer, String aesStr) {
        // Starts as null so the catch block can hand back null as the failure signal; callers must
        // check for null before posting.
        List<NameValuePair> mList = null;
        try {
            mList = new ArrayList<NameValuePair>();
            // Mandatory keys are always added in this fixed order with their values as given, so a
            // null argument still produces a pair rather than being dropped.
            mList.add(new BasicNameValuePair("pseudoIMSI",
                    pseudoIMSI));
            mList.add(new BasicNameValuePair("IMEI", IMEI));
            mList.add(new BasicNameValuePair("AppID", AppID));
            mList.add(new BasicNameValuePair("AppChargeID",
                    AppChargeID));
            // The int flag is sent as its decimal text, e.g. 1 becomes "1".
            mList.add(new BasicNameValuePair("testAppFlag",
                    String.valueOf(testAppFlag)));
            // prepareID and the interface version are optional: a null argument omits the key
            // entirely, so the list holds six to eight pairs.
            if (prepareID != null) {
                mList.add(new BasicNameValuePair("prepareID",
                        prepareID));
            }
            if (intFVer != null) {
                // The key is spelled IntFVer with a capital I, the same spelling the string and
                // JSON builders below use.
                mList.add(new BasicNameValuePair("IntFVer",
                        intFVer));
            }
            // The ciphertext always goes last, after any optional keys.
            mList.add(new BasicNameValuePair("Aes", aesStr));

        } catch (Exception e) {
            // Any failure is only printed and turned into a null result, never rethrown.
            e.printStackTrace();
            mList = null;
        }
        return mList;
    }

    /**
     * 将密文封装为api请求参数
     *
     * @param aes 密文
     * @return 请求参数
     */
    public static List<NameValuePair> checkRequest(String aes) {
        // Unlike the multi-field overload, this one rethrows failures as IllegalArgumentException
        // carrying the original message instead of returning null.
        try {
            List<NameValuePair> mList = new ArrayList<NameValuePair>();
            // The whole request travels as one pre-encrypted value under the key api, the same
            // property name OrderRelation.oderRelation puts in its SOAP request.
            mList.add(new BasicNameValuePair("api", aes));
            return mList;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }

    }

    /**
     * @param apSecret apSecret
     * @param pseudoIMSI 手机识别码(IMSI)
     * @param IMEI IMEI
     * @param appID AppID
     * @param packageName 包名
     * @param appChargeID 应用计费点的ID
     * @param transactionID 商户产生的交易流水号
     * @param validCode 验证码
     * @param validpayPass 计费通道
     * @param intFVer 界面版本号
     * @param aesStr 密文
     * @return 请求参数，出错时为null
     */
    public static List<NameValuePair> payRequest(String apSecret,
                                                 String pseudoIMSI, String IMEI, String appID, String packageName,
                                                 String appChargeID, String transactionID, String validCode,
                                                 String validpayPass, String intFVer, String aesStr) {
        // Same null-on-failure contract as the multi-field checkRequest.
        List<NameValuePair> mList = null;
        try {
            mList = new ArrayList<NameValuePair>();

            mList.add(new BasicNameValuePair("apSecret", apSecret));
            mList.add(new BasicNameValuePair("pseudoIMSI",
                    pseudoIMSI));
            mList.add(new BasicNameValuePair("IMEI", IMEI));
            // Keys here are camel-cased appID and appChargeID, unlike the AppID and AppChargeID
            // keys of checkRequest; each exchange keeps its own spelling.
            mList.add(new BasicNameValuePair("appID", appID));
            mList.add(new BasicNameValuePair("packageName",
                    packageName));
            mList.add(new BasicNameValuePair("appChargeID",
                    appChargeID));
            mList.add(new BasicNameValuePair("transactionID",
                    transactionID));
            mList.add(new BasicNameValuePair("validCode",
                    validCode));
            // validpayPass and IntFVer are optional and omitted when null, while apSecret through
            // validCode and Aes are always present, so the list holds nine to eleven pairs.
            if (validpayPass != null) {
                mList.add(new BasicNameValuePair("validpayPass",
                        validpayPass));
            }
            if (intFVer != null) {
                mList.add(new BasicNameValuePair("IntFVer",
                        intFVer));
            }
            mList.add(new BasicNameValuePair("Aes", aesStr));
        } catch (Exception e) {
            e.printStackTrace();
            mList = null;
        }
        return mList;

    }

    /**
     * 将密文封装为api请求参数
     *
     * @param aes 密文
     * @return 请求参数
     */
    public static List<NameValuePair> payRequest(String aes) {
        try {
            List<NameValuePair> mList = new ArrayList<NameValuePair>();
            mList.add(new BasicNameValuePair("api", aes));
            return mList;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }

    }


    /**
     * @param token token随机数
     * @param mobile 被计费手机号
     * @param imsi imsi
     * @param appChargeID 应用计费点的ID
     * @param orderSn 商户订单号
     * @param appId AppID
     * @param timeStamp 交易日期
     * @param clientType 终端类型
     * @param interFVersion 接口版本号
     * @param sig 密文
     * @return 请求参数，mobile和imsi都为空时为null
     */
    public static String identifyRequest(String token, String mobile,
                                         String imsi, String appChargeID, String orderSn, String appId,
                                         String timeStamp, String clientType, String interFVersion, String sig) {
        // Stays null when both mobile and imsi are null, which is how the method signals that no
        // identity to charge was given.
        String requestStr = null;
        try {
            if (mobile != null || imsi != null) {
                // The token argument is sent under the key transId. Values are joined by plain
                // concatenation without URL encoding, so a null in an always-sent field such as
                // orderSn appears as the text null.
                requestStr = "transId" + "=" + token + "&";
                // Either or both identity keys may appear; e.g. token t, mobile null, imsi i,
                // appChargeID c, orderSn o, appId a, timeStamp s, no clientType or interFVersion
                // and sig g give
                // transId=t&imsi=i&appChargeID=c&orderSn=o&appId=a&timeStamp=s&sig=g.
                if (mobile != null) {
                    requestStr += "mobile" + "=" + mobile + "&";
                }
                if (imsi != null) {
                    requestStr += "imsi" + "=" + imsi + "&";
                }
                requestStr += "appChargeID" + "=" + appChargeID
                        + "&" + "orderSn" + "=" + orderSn
                        + "&" + "appId" + "=" + appId + "&"
                        + "timeStamp" + "=" + timeStamp + "&";
                if (clientType != null) {
                    requestStr += "clientType" + "=" + clientType
                            + "&";
                }
                if (interFVersion != null) {
                    requestStr += "interFVersion" + "="
                            + interFVersion + "&";
                }
                // Every earlier segment ends with &, so sig closes the string with no trailing
                // separator.
                requestStr += "sig" + "=" + sig;

            }
        } catch (Exception e) {
            // Failures are only printed; the method then returns requestStr as it stands.
            e.printStackTrace();
        }
        return requestStr;
    }

    /**
     * 请求1协议，以JSON格式封装
     *
     * @return JSON字符串，出错时为null
     */
    public static String request1(String apSecret, String pseudoIMSI,
                                  String IMEI, String AppID, String AppChargeID, int testAppFlag,
                                  String prepareID, String intFVer, String aesStr) {
        // Builds the check request as JSON with the same fields as checkRequest plus apSecret.
        JSONObject jo = new JSONObject();
        String requeststr = null;
        try {
            jo.put("apSecret", apSecret);
            jo.put("pseudoIMSI", pseudoIMSI);
            jo.put("IMEI", IMEI);
            jo.put("AppID", AppID);
            jo.put("AppChargeID", AppChargeID);
            // testAppFlag is stored as a JSON number, not as text as in the list and query-string
            // forms.
            jo.put("testAppFlag", testAppFlag);
            if (prepareID != null) {
                jo.put("prepareID", prepareID);
            }
            // Only prepareID gets a null check; org.json's put removes the key when the value is
            // null, so a null intFVer also leaves IntFVer out.
            jo.put("IntFVer", intFVer);
            jo.put("Aes", aesStr);
            requeststr = jo.toString();
            return requeststr;
        } catch (JSONException e) {
            // A JSONException is printed and turned into a null result.
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Query-string twin of the multi-field checkRequest, with the same keys, order and optional
     * fields joined by & and not URL-encoded. With prepareID and intFVer null it yields
     * pseudoIMSI=p&IMEI=i&AppID=a&AppChargeID=c&testAppFlag=0&Aes=x.
     */
    public static String analysisRequest(String pseudoIMSI, String IMEI,
                                         String AppID, String AppChargeID, int testAppFlag,
                                         String prepareID, String intFVer, String aesStr) {
        try {
            String requeststr = "pseudoIMSI" + "=" + pseudoIMSI
                    + "&" + "IMEI" + "=" + IMEI + "&"
                    + "AppID" + "=" + AppID + "&"
                    + "AppChargeID" + "=" + AppChargeID + "&"
                    + "testAppFlag" + "=" + testAppFlag + "&";
            if (prepareID != null) {
                requeststr += "prepareID" + "=" + prepareID + "&";
            }
            if (intFVer != null) {
                requeststr += "IntFVer" + "=" + intFVer + "&";
            }
            return requeststr + "Aes" + "=" + aesStr;

        } catch (Exception e) {
            // Failures surface as IllegalArgumentException with a fixed message rather than as a
            // null result.
            throw new IllegalArgumentException("analysisRequest error");
        }
    }

    /**
     * 请求获取验证码协议
     *
     * @param phoneNum 手机号
     * @param transactionID 交易流水号
     * @param clientType 终端类型
     * @param sig 密文
     * @return 请求参数
     */
    public static String analysisGetCodeRequest(String phoneNum,
                                                String transactionID, int clientType, String sig) {
        try {
            // All four keys are always present; the phone number goes under the key sendMobile,
            // and clientType is an int written in decimal.
            return "sendMobile" + "=" + phoneNum + "&"
                    + "transactionID" + "=" + transactionID + "&"
                    + "clientType" + "=" + clientType + "&"
                    + "sig" + "=" + sig;

        } catch (Exception e) {
            throw new IllegalArgumentException("analysisRequest error");
        }
    }

    /**
     * 请求计费协议数据
     *
     * @param apSecret apSecret
     * @param pseudoIMSI 手机识别码(IMSI)
     * @param IMEI IMEI
     * @param AppID AppID
     * @param packageName 包名
     * @param appChargeID 应用计费点的ID
     * @param transactionID 交易流水号
     * @param validCode 验证码
     * @param validpayPass 计费通道
     * @param intFVer 界面版本号
     * @param aesStr 密文
     * @return 请求参数
     */
    public static String analysispayRequest(String apSecret,
                                            String pseudoIMSI, String IMEI, String AppID, String packageName,
                                            String appChargeID, String transactionID, String validCode,
                                            String validpayPass, String intFVer, String aesStr) {
        try {
            // Query-string twin of payRequest with identical keys and order. The eight leading
            // fields are always written, and a null one appears as the text null.
            String requeststr = "apSecret" + "=" + apSecret + "&"
                    + "pseudoIMSI" + "=" + pseudoIMSI + "&"
                    + "IMEI" + "=" + IMEI + "&"
                    + "appID" + "=" + AppID + "&"
                    + "packageName" + "=" + packageName + "&"
                    + "appChargeID" + "=" + appChargeID + "&"
                    + "transactionID" + "=" + transactionID + "&"
                    + "validCode" + "=" + validCode + "&";
            // validpayPass and IntFVer are skipped when null, as in payRequest, and Aes always
            // closes the string.
            if (validpayPass != null) {
                requeststr += "validpayPass" + "=" + validpayPass
                        + "&";
            }
            if (intFVer != null) {
                requeststr += "IntFVer" + "=" + intFVer + "&";
            }
            return requeststr + "Aes" + "=" + aesStr;
        } catch (Exception e) {
            throw new IllegalArgumentException("analysispayRequest error");
        }
    }



}
