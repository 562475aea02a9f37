package com.renlelio.SecureCredential.agent.bean;

/**
 * SDK错误码定义
 *
 */
public class SDKErrorCode {
	// 成功
	public static int SECSDK_SUCCESS = 1;
	// 参数错误：例如环境变量未设置，参数不正确等
	public static int SECSDK_PARAM_ERR = 2;
	// 未初始化
	public static int SECSDK_NO_INIT_ERR = 3;
	// UserKey不正确
	public static int SECSDK_USERKEY_INVALID_ERR = 4;
	// 网络连接失败
	public static int SECSDK_NETWORK_FAIL_ERR = 5;
	// 自校验失败
	public static int SECSDK_SELF_VERIFY_FAIL_ERR = 6;
	// 证书错误
	public static int SECSDK_CERT_ERR = 7;
	// IMEI不存在
	public static int SECSDK_IMEI_ERR = 8;

	// IMSI不存在
	public static int SECSDK_IMSI_ERR = 10;
	// PKI内部错误
	public static int SECSDK_PKI_ERR = 11;
	// 公钥长度不匹配
	public static int SECSDK_PUBKEY_ERR = 12;
	// SDK参数错误
	public static int SECSDK_SERVER_PARAMETER_ERR = 13;
	// 服务器忙
	public static int SECSDK_SERVER_BUSY_ERR = 14;
	// 远端解密错误
	public static int SECSDK_SERVER_DECRYPTION_ERR = 15;
	// 错误的用户MessageName
	public static int SECSDK_SERVER_MESSAGENAME_ERR = 16;
	// 请求头中的业务参数错误
	public static int SECSDK_SERVER_HEAD_PARAMETER_ERR = 17;
	// 服务器内部错误
	public static int SECSDK_SERVER_SYSTEM_ERR = 18;
	// 错误的交易ID
	public static int SECSDK_SERVER_TRANSACTIONID_ERR = 19;
	// 请求验证码出错,3次请求后错误
	public static int SECSDK_SERVER_APPLY_PASSCODE_ERROR = 20;
	// 短信验证码校验出错
	public static int SECSDK_SERVER_PASSCODE_ERROR = 21;
	// 短信过期
	public static int SECSDK_SERVER_PASSCODE_EXPIRED = 22;
	// 短信未收到
	public static int SECSDK_SERVER_SMS_NOT_ARRIVE = 23;
	// 远端业务错误
	public static int SECSDK_SERVER_ERROR_BUSINESS = 24;
	// SDK内部加密错误
	public static int SECSDK_ENCRYPT_ERROR = 25;
	// 加密数据过长
	public static int SECSDK_ENCRYPT_LENGTHERROR = 26;
	// 获取IDToken异常
	public static int SECSDK_GET_TOKEN_ERR = 27;
	// 未知错误
	public static int SECSDK_UNKNOWN_ERR = 999;
}
