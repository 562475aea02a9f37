/*
 * Queries the backend for a user's order relation for a charge point. fetch checks the context and
 * the network, initialises the security SDK, gets a token for the transaction and encrypts it.
 * Only then does it call oderRelation, which posts the ciphertext in a SOAP 1.1 request and parses
 * resultCode, type, transId and endTime from the reply. fetch lets no Exception escape: setup
 * failures set a CTSDKError code on the result, with getErrSecuritySDK mapping security-SDK codes,
 * and a failed SOAP call leaves the result as created.
 */
package com.bralenix.iap;

import android.content.Context;

import com.renlelio.SecureCredential.agent.bean.SDKErrorCode;
import com.renlelio.SecureCredential.agent.sdk.SDKService;
import com.bralenix.tools.NativeMethod;
import com.bralenix.tools.Tools;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class OrderRelation {

	// 查询用户的订购关系
	public static OrderRelationResult fetch(Context mContext,
			String transactionId, String appID, String appChargeID, boolean test) {

		// A fresh result is returned on every path, so callers never get null; its code is
		// whatever the last step set.
		OrderRelationResult result = new OrderRelationResult();
		if (mContext == null) {
			result.setResultCode(CTSDKError.CTSDK_INIT_ERR);
			return result;
		}

		// Either Wi-Fi or another enabled network is enough; with neither, the call returns before
		// touching the security SDK.
		if (!(Tools.isWifiEnAbled(mContext) || Tools.isNetWorkEnAbled(mContext))) {
			result.setResultCode(CTSDKError.CTSDK_NETWORK_ERR);
			return result;

		}

		NativeMethod mNativeMethod = null;
		String str = null;
		try {
			mNativeMethod = new NativeMethod();
			SDKService mSDKService = new SDKService(mContext);
			// InitSDK must succeed before GetToken is tried; the SDK URL comes from NativeMethod
			// and the test flag is passed through.
			int iRet = mSDKService.InitSDK(appID,
					mNativeMethod.getSecuritySDKURL(), 20000, test);
			if (SDKErrorCode.SECSDK_SUCCESS != iRet) {
				// getErrSecuritySDK writes the mapped CTSDKError code into result as a side
				// effect; its return value is only the log text.
				Tools.MLogV("GCSDK", getErrSecuritySDK(iRet, result));
				return result;
			} else {
				String tradeID = mSDKService.GetToken(transactionId, appID,
						appChargeID, mNativeMethod.getIntFVer(),
						mNativeMethod.getPrepareID());
				// A null token means the SDK failed; the reason is read with GetLastError and
				// mapped the same way as an init failure.
				if (tradeID == null) {
					iRet = mSDKService.GetLastError();
					Tools.MLogV("GCSDK", "SDKService GetToken error:"
							+ iRet);
					Tools.MLogV("GCSDK", getErrSecuritySDK(iRet,
							result));
					return result;
				} else {
					// Only the encrypted token is sent to the backend; str is set here on the one
					// path that reaches the SOAP call, since every other branch returns.
					str = SDKService.Encrypt(tradeID);
				}
			}

		} catch (Exception e) {
			// Any exception during setup, including from constructing NativeMethod or SDKService,
			// is reported as CTSDK_INIT_ERR.
			result.setResultCode(CTSDKError.CTSDK_INIT_ERR);
			Tools.MLogV("GCSDK", e.getMessage());
			return result;
		}
		try {

			// mNativeMethod is non-null here because the setup block returns on every failure.
			OrderRelationResult tmp = oderRelation(str,
					mNativeMethod.getOrderRelationUrl(),
					mNativeMethod.getOrderNameSpace(),
					mNativeMethod.getOrderMethodName());
			if (tmp != null) {
				// Copies the four reply fields into the result created above instead of returning
				// tmp.
				result.setResultCode(tmp.getResultCode());
				result.setType(tmp.getType());
				result.setTransId(tmp.getTransId());
				result.setEndTime(tmp.getEndTime());
			}
		} catch (Exception e) {
			// SOAP failures, including the IllegalArgumentException wrappers from oderRelation,
			// are only logged, so the returned code is whatever a new OrderRelationResult holds.
			Tools.MLogV("GCSDK", e.getMessage());
		}

		return result;
	}

	/**
	 * Sends strdata as the api property of a SOAP 1.1 call to Url, with nameSpace as the SOAP
	 * action. A null body leaves the result as created. NullPointerException, IOException and
	 * XmlPullParserException are rethrown as IllegalArgumentException. Other runtime exceptions
	 * pass through unchanged, such as a NumberFormatException from a non-numeric resultCode or a
	 * ClassCastException if the body is not a SoapObject.
	 */
	public static OrderRelationResult oderRelation(String strdata, String Url,
			String nameSpace, String methodName) {
		OrderRelationResult result = new OrderRelationResult();
		String mTransId = null; // 服务器的交易ID
		String mEndTime = null; // 过期时间

		SoapObject request = new SoapObject(nameSpace, methodName);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		request.addProperty("api", strdata);

		envelope.bodyOut = request;

		HttpTransportSE ht = new HttpTransportSE(Url);
		try {

			ht.call(nameSpace, envelope);
			SoapObject response = (SoapObject) envelope.bodyIn;
			if (response != null) {
				System.out.println("response:" + response);
				String resultCode = getPropertyAsString(response,
						"resultCode");
				// A missing or empty resultCode counts as a malformed reply and aborts with
				// IllegalArgumentException.
				if (resultCode == null || resultCode.length() <= 0) {
					throw new IllegalArgumentException("resultCode is null");
				}

				// Only a zero code carries the detail fields; any other code is still stored, but
				// type, transId and endTime stay unset.
				if (Integer.parseInt(resultCode) == 0) {
					// 仅当结果为0时才有type、transId和endTime
					String type = getPropertyAsString(response,
							"type");

					String endTime = getPropertyAsString(response,
							"endTime");
					String transActionId = getPropertyAsString(response,
							"transId");
					mTransId = transActionId;
					result.setTransId(mTransId);
					// type is parsed only when non-empty, so an absent type keeps the default; a
					// non-numeric type throws NumberFormatException out of this method.
					if ((type != null) && (type.length() > 0)) {
						result.setType(Integer.parseInt(type));
					}
					mEndTime = endTime;
					result.setEndTime(mEndTime);
				}
				result.setResultCode(Integer.parseInt(resultCode));

			}
		} catch (java.lang.NullPointerException e) {
			throw new IllegalArgumentException(e.getMessage());
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		} catch (XmlPullParserException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		return result;
	}

	/**
	 * Returns the named property's text, or null when it is absent, null or getProperty throws;
	 * the failure is logged, never rethrown.
	 */
	private static String getPropertyAsString(SoapObject response, String name) {
		String vaule = null;
		try {
			Object stemp = response.getProperty(name);
			if (stemp != null) {
				vaule = stemp.toString();
			}
		} catch (Exception e) {
			Tools.MLogV("GCSDK", "no value of " + name);
		}
		return vaule;
	}

	/**
	 * Turns a security-SDK error code into log text of the form code:message and, when ResultObj
	 * is non-null, stores a CTSDKError code in it.
	 */
	private static String getErrSecuritySDK(int flag,
			OrderRelationResult ResultObj) {
		String err;
		if (ResultObj != null) {
			// CTSDK_INIT_ERR is the default, and only the next four branches replace it, so the
			// IMEI, IMSI, PKI, public-key, server and unknown cases all report CTSDK_INIT_ERR.
			ResultObj.setResultCode(CTSDKError.CTSDK_INIT_ERR);
		}
		if (SDKErrorCode.SECSDK_USERKEY_INVALID_ERR == flag) {
			if (ResultObj != null) {
				ResultObj.setResultCode(CTSDKError.CTSDK_USERKEY_INVALID_ERR);
			}
			// The unary plus keeps flag an int, and adding ":" turns the expression into string
			// concatenation, e.g. a flag of 12 gives "12:" followed by the message.
			err = +flag
					+ ":"
					+ "用户密钥不可用或者已经失效";
		} else if (SDKErrorCode.SECSDK_NETWORK_FAIL_ERR == flag) {
			if (ResultObj != null) {
				ResultObj.setResultCode(CTSDKError.CTSDK_NETWORK_ERR);
			}
			err = +flag
					+ ":"
					+ "网络连接失败";
		} else if (SDKErrorCode.SECSDK_SELF_VERIFY_FAIL_ERR == flag) {
			if (ResultObj != null) {
				ResultObj.setResultCode(CTSDKError.CTSDK_SELF_VERIFY_FAIL_ERR);
			}
			err = +flag
					+ ":"
					+ "客户端代码签名自验证失败";
		} else if (SDKErrorCode.SECSDK_CERT_ERR == flag) {
			if (ResultObj != null) {
				ResultObj.setResultCode(CTSDKError.CTSDK_CERT_ERR);
			}
			err = +flag
					+ ":"
					+ "用户身份证书无效或者密钥不可用";
		} else if (SDKErrorCode.SECSDK_IMEI_ERR == flag) {
			err = +flag
					+ ":"
					+ "设备IMEI获取失败";
		} else if (SDKErrorCode.SECSDK_IMSI_ERR == flag) {
			err = +flag
					+ ":"
					+ "设备IMSI获取失败";
		} else if (SDKErrorCode.SECSDK_PKI_ERR == flag) {
			err = +flag
					+ ":"
					+ "SDK用户PKI密钥对获取失败";
		} else if (SDKErrorCode.SECSDK_PUBKEY_ERR == flag) {
			err = +flag
					+ ":"
					+ "SDK用户身份密钥公钥获取失败";
		} else if (SDKErrorCode.SECSDK_SERVER_PARAMETER_ERR == flag) {
			err = +flag
					+ ":"
					+ "后台请求参数有误";
		} else if (SDKErrorCode.SECSDK_SERVER_BUSY_ERR == flag) {
			err = +flag
					+ ":"
					+ "后台忙";
		} else if (SDKErrorCode.SECSDK_SERVER_DECRYPTION_ERR == flag) {
			err = +flag
					+ ":"
					+ "后台业务数据密文解密失败";
		} else if (SDKErrorCode.SECSDK_SERVER_MESSAGENAME_ERR == flag) {
			err = +flag
					+ ":"
					+ "后台请求消息名称错误";
		} else if (SDKErrorCode.SECSDK_SERVER_HEAD_PARAMETER_ERR == flag) {
			err = +flag
					+ ":"
					+ "后台请求头信息错误";
		} else if (SDKErrorCode.SECSDK_SERVER_SYSTEM_ERR == flag) {
			err = +flag
					+ ":"
					+ "后台系统失败";
		} else if (SDKErrorCode.SECSDK_SERVER_TRANSACTIONID_ERR == flag) {
			err = +flag
					+ ":"
					+ "后台交易ID错误失败";
		} else {
			// Any code not matched above ends here with the unknown-error text.
			err = +flag + ":"
					+ "未知错误";
		}

		return err;
	}
}
