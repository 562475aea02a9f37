/*
 * Wraps SdkCore to give the app its init, encryption, token and error-code calls. InitSDK has to
 * succeed first: it runs sdkCore.init, derives a pin from an SM3 hash over device info, checks
 * that pin with sdkCore.checkKey, and only then sets the static mIsInit flag that Encrypt and
 * GetToken test before doing any work. The fields sdkCore, mIsInit and last_error are static, so
 * all instances share them. GetLastError reports last_error when this class set one, and otherwise
 * asks sdkCore for its own code.
 */
package com.renlelio.SecureCredential.agent.sdk;

import android.content.Context;

import com.renlelio.SecureCredential.CoreComponent.Base64;
import com.renlelio.SecureCredential.CoreComponent.SoftMethods;
import com.renlelio.SecureCredential.agent.a.SdkCore;
import com.renlelio.SecureCredential.agent.a.SessionIdGenerator;
import com.renlelio.SecureCredential.agent.bean.SDKErrorCode;
import com.renlelio.SecureCredential.agent.d.SdkLog;
import com.renlelio.SecureCredential.agent.d.SysInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * sdk服务核心类
 * 提供了sdk所有java公开接口实现
 *
 */
public class SDKService{
	private Context mContext = null;
	/**
	 * Static so the static Encrypt can reach it; every constructor call replaces it, so all
	 * instances end up using the core made last.
	 */
	private static SdkCore sdkCore = null;
	private static boolean mIsInit = false;
	// 存储上一次出错时的错误码
	private static int last_error = 0;
	private static String SDKService_Tag = "SDKService.java";
	public static SoftMethods mSoftMethods = null;
	private boolean testAppFlag = false; //测试标志

	private SessionIdGenerator SID = null;

	// 系统信息
	private SysInfo mSysInfo = null;
	/**
	 * Set in InitSDK to the Base64 of an SM3 hash over a fixed prefix plus device info; it stays
	 * empty until init gets that far, and GetToken passes it to requestIdToken.
	 */
	private String pin = "";

	/**
	 * Resets the shared mIsInit flag, so creating any new instance makes Encrypt and GetToken fail
	 * until InitSDK succeeds again; mSoftMethods is created only once.
	 */
	public SDKService(Context context){
		mContext = context;
		sdkCore = new SdkCore(mContext);
		mIsInit = false;
		if (mSoftMethods == null)
			mSoftMethods = new SoftMethods();
		mSysInfo = new SysInfo(mContext);
		//SID生成类实例
		SID = SessionIdGenerator.getInstance(mContext.getApplicationContext());
	}

	/**
	 * 加密方法
	 * @param data 原串
	 * @return 加密后的串，未初始化时为null
	 */
	public static String Encrypt(String data) {
		String encData = null;

		if (!mIsInit)
		{
			last_error = SDKErrorCode.SECSDK_NO_INIT_ERR;
			SdkLog.write(SDKService_Tag, "Encrypt return null as init result:" + mIsInit, "E");
			return null;
		}
		// Cleared before the call so that GetLastError falls through to sdkCore.lastError() for
		// the outcome of this encryption.
		last_error = 0;
		encData = sdkCore.encrypt(data);
		return encData;
	}
	
	/**
	 * Sdk去初始化方法
	 */
	public int CloseSDK()
	{
		return sdkCore.close();
	}

	/**
	 * 获取SDK出错后的错误码
	 * 错误码范围如下：
	 * 详见SDKErrorCode
	 * @return 错误码
	 */
	public int GetLastError()
	{
		// Zero means this class recorded no error since its last success, so the core's own code
		// is reported instead.
		if(last_error != 0 ) return last_error;
		else
			return sdkCore.lastError();
	}

	/**
	 * 获取签名后的数据包
	 *
	 *
	 */
	public String GetToken(String initData, String content, String auth_data,  String key_handles, String challenge) {
		String idToken = null;
		String signedData = null;

		if (!mIsInit)
		{
			SdkLog.write(SDKService_Tag, "GetToken return null as init result:" + mIsInit, "E");
			last_error = SDKErrorCode.SECSDK_NO_INIT_ERR;
			return null;
		}

		// The transaction ID is the Base64 of an SM3 hash over initData followed by
		// SID.hashId(content).
		String tmp = Base64.encodeToString(mSoftMethods.SM3Hash((initData + SID.hashId(content)).getBytes()));
		String transactionId = tmp;
		// Longer IDs are cut to their first 31 characters, not 32: a 44-character string ends up
		// 31 long, while one of exactly 32 stays whole.
		if(transactionId.length() > 32) {
			transactionId = transactionId.substring(0, 31);
		}
		idToken = sdkCore.requestIdToken(pin, initData, content, auth_data, key_handles, challenge, transactionId);
		// 获取系统时间用于SDK向远程服务器发送数据时使用
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = sdf.format(new Date());

		// On a null or empty token the method returns null and leaves last_error as it was, so
		// GetLastError then shows the earlier value or the core's code.
		if(idToken != null && !idToken.equals(""))
		{
			signedData = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><Request>" + "<Head><ActionCode>0</ActionCode><TransactionID>" + transactionId + "</TransactionID><Version>1.0</Version><ProcessTime>" + time + "</ProcessTime><MessageName>IdToken</MessageName><testAppFlag>"+ this.testAppFlag + "</testAppFlag></Head><Body><IdToken>" + idToken + "</IdToken></Body></Request>";
			last_error = 0;
			SdkLog.write(SDKService_Tag,"Token : generated, TransactionID=" + transactionId,"D");
		}

		return signedData;
	}
	/**
	 * SDK初始化方法
	 * @param appId String类型，appId，应用ID
	 * @param appKey String类型，appKey，应用的密钥
	 * @param mode int类型，获取标识
	 * @param testFlag boolean类型
	 * @return error code
	 */
	public int InitSDK(String appId, String appKey, int mode, boolean testFlag){
		// Stored before the context check, so it is kept even when init fails; GetToken writes it
		// into the testAppFlag element of its request.
		this.testAppFlag = testFlag;
		if(mContext == null){
			SdkLog.write(SDKService_Tag,"SDKService InitSDK method Context is null" ,"E");
			return SDKErrorCode.SECSDK_PARAM_ERR;
		}

		int flag = sdkCore.init(appId, appKey, mode, testFlag, 2);
		// Any code other than SECSDK_SUCCESS is returned as is and mIsInit stays unchanged.
		if (flag == SDKErrorCode.SECSDK_SUCCESS) {
			// 获取PIN码
			String devInfo = mSysInfo.getDeviceInfo();
			String tmpPin = Base64.encodeToString(mSoftMethods.SM3Hash(("1234567" + devInfo).getBytes()));
			pin = tmpPin;
			String bPuk = sdkCore.checkKey(pin);
			// 检查结果无效则不初始化SDK
			if (bPuk == null ||  bPuk.equals("")) {
				// Core init succeeded but the key check gave nothing, so init is reported as
				// failed and mIsInit stays unchanged.
				return SDKErrorCode.SECSDK_NO_INIT_ERR;
			}
			else
			{
				// 最多尝试10次，确认MD5与SHA-1摘要算法可用
				for (int n = 0; n < 10; n++)
				{
					// The loop ends at the first attempt where both digests can be created; a
					// NoSuchAlgorithmException is logged and retried, and after ten failures the
					// loop just ends.
					try {
						byte [] rnd = "123".getBytes();
						MessageDigest messageDigest = MessageDigest.getInstance("MD5");
						messageDigest.digest(rnd);
						
						MessageDigest messageDigest2 = MessageDigest.getInstance("SHA-1");            
			            messageDigest2.update("fdfsd".getBytes());
			            messageDigest2.digest(); 		            
			            
						break;
					} catch (NoSuchAlgorithmException e) {
						SdkLog.write(SDKService_Tag,"MD5&SHA-1 error:" + e.getMessage(),"D");
						continue;
					}				
				}
				// Set after the loop whatever its outcome, since a failed digest check is not
				// passed on.
				mIsInit = true;
			}			
		}		
		return flag;
	}
}
