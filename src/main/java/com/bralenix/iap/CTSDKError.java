/*
 * Defines the integer result codes the billing SDK reports: 0 for a completed payment, 1 for an
 * existing order, and 1001 to 1019 for failures, with no 1018 defined.
 */
package com.bralenix.iap;

/**
 * OrderRelation itself sets only CTSDK_INIT_ERR, CTSDK_NETWORK_ERR, CTSDK_USERKEY_INVALID_ERR,
 * CTSDK_SELF_VERIFY_FAIL_ERR and CTSDK_CERT_ERR. Any resultCode the backend returns is copied
 * through as is, so compare it against these constants.
 */
public class CTSDKError {

	/** 支付完成 */
	public static final int CTSDK_SUCCESS = 0;
	/** 已订购 */
	public static final int CTSDK_ORDERED_SUCCESS = 1;
	/** 请求SDK初始化 */
	public static final int CTSDK_INIT_ERR = 1001;
	/** SDK版本错误 */
	public static final int CTSDK_SDKVERSION_ERR = 1002;
	/** 网络请求异常 */
	public static final int CTSDK_NETWORK_ERR = 1003;
	/** 请求计费点检查 */
	public static final int CTSDK_CHARGEDCHECK_ERR = 1004;
	/** 请求SDK支付 */
	public static final int CTSDK_PAY_ERR = 1005;
	/** 再次支付验证识别码 */
	public static final int CTSDK_IDENTIFYINGCODE_ERR = 1006;
	/** 用户密钥尚未生效或者已经失效 */
	public static final int CTSDK_USERKEY_INVALID_ERR = 1007;
	/** 客户端代码签名自验证失败 */
	public static final int CTSDK_SELF_VERIFY_FAIL_ERR = 1008;
	/** 用户身份证书找不到或者密钥对不可用 */
	public static final int CTSDK_CERT_ERR = 1009;
	/** 用户停止 */
	public static final int CTSDK_USERSTOP_ERR = 1010;
	/** 获取验证码失败或信息填写错误 */
	public static final int CTSDK_GETVCODE_ERR = 1011;
	/** 未定义的计费点 */
	public static final int CTSDK_UNKNOWPRODUT_ERR = 1012;
	/** 未经过计费的用户 */
	public static final int CTSDK_UNKNOWUSER_ERR = 1013;
	/** 判断是否为长期用户(或者判断是否为连续包月用户)失败 */
	public static final int CTSDK_LONGTIMER_ERR = 1014;
	/** 订单重复使用 */
	public static final int CTSDK_ORDERUESED_ERR =1015;
	/** 包名错误 */
	public static final int CTSDK_PACKAGENAME_ERR =1016;
	/** apsecret错误 */
	public static final int CTSDK_APSECRET_ERR =1017;
	/** 未知错误 */
	public static final int CTSDK_UNKNOWN_ERR =1019;
}
