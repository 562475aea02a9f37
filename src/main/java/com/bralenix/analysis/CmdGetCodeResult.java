package com.bralenix.analysis;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName : CmdGetCodeResult
 * Package : com.bralenix.analysis
 * Description : 解析验证码获取请求的应答（JSON），Result为"0"时表示验证码短信已下发，1004-超时
 */
public class CmdGetCodeResult {

    public String Result = null;  //结果码，应答无法解析时为null

    /**
     * A null or unparsable body leaves Result null. A numeric Result reads as its text, e.g. 0
     * gives "0".
     */
    public CmdGetCodeResult(String responseBody) {
        if (null == responseBody) {
            return;
        }
        try {
            Result = new JSONObject(responseBody).optString("Result", null);
        } catch (JSONException e) {
            Result = null;
        }
    }
}
