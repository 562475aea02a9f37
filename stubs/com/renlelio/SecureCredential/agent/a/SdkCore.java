package com.renlelio.SecureCredential.agent.a;

import android.content.Context;

import com.renlelio.SecureCredential.CoreComponent.Base64;
import com.renlelio.SecureCredential.CoreComponent.SoftMethods;
import com.renlelio.SecureCredential.agent.bean.SDKErrorCode;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the core of the carrier's closed security SDK (user key pair, key check, ID token
 * service, payload encryption), which no package serves. Only the members SDKService calls. It
 * keeps what init is given, derives the user key handle and the ID token by SM3 from what it is
 * handed, and encrypts as plain Base64 of the UTF-8 text (no key of any kind), so the stand-in
 * billing server (standin.CarrierBillingServer) reads the payload back. It makes no network call.
 */
public class SdkCore {
	private Context mContext;
	private String mAppId = null;
	private String mServerUrl = null;
	private String mKeyHandle = null;
	private int mLastError = 0;

	public SdkCore(Context context) {
		mContext = context;
	}

	/** SECSDK_SUCCESS, or SECSDK_PARAM_ERR without an app id or a server URL. */
	public int init(String appId, String serverUrl, int timeout, boolean testFlag, int version) {
		if (empty(appId) || empty(serverUrl)) {
			mLastError = SDKErrorCode.SECSDK_PARAM_ERR;
			return mLastError;
		}
		mAppId = appId;
		mServerUrl = serverUrl;
		mKeyHandle = null;
		mLastError = 0;
		return SDKErrorCode.SECSDK_SUCCESS;
	}

	/** The user key handle for this app and PIN, or null (before init, or with an empty PIN). */
	public String checkKey(String pin) {
		if (null == mAppId) {
			mLastError = SDKErrorCode.SECSDK_NO_INIT_ERR;
			return null;
		}
		if (empty(pin)) {
			mLastError = SDKErrorCode.SECSDK_USERKEY_INVALID_ERR;
			return null;
		}
		mKeyHandle = Base64.encodeToString(new SoftMethods().SM3Hash(utf8(mAppId + ":" + pin)));
		return mKeyHandle;
	}

	public String encrypt(String data) {
		if (null == mKeyHandle) {
			mLastError = SDKErrorCode.SECSDK_NO_INIT_ERR;
			return null;
		}
		if (null == data) {
			mLastError = SDKErrorCode.SECSDK_PARAM_ERR;
			return null;
		}
		return Base64.encodeToString(utf8(data));
	}

	/** The ID token: SM3 over the key handle and every field given, Base64. */
	public String requestIdToken(String pin, String initData, String content, String authData, String keyHandles,
			String challenge, String transactionId) {
		if (null == mKeyHandle) {
			mLastError = SDKErrorCode.SECSDK_NO_INIT_ERR;
			return null;
		}
		String all = mKeyHandle + "|" + pin + "|" + initData + "|" + content + "|" + authData + "|" + keyHandles
				+ "|" + challenge + "|" + transactionId;
		return Base64.encodeToString(new SoftMethods().SM3Hash(utf8(all)));
	}

	public int close() {
		mAppId = null;
		mServerUrl = null;
		mKeyHandle = null;
		return SDKErrorCode.SECSDK_SUCCESS;
	}

	public int lastError() {
		return mLastError;
	}

	private static boolean empty(String s) {
		return null == s || s.length() == 0;
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
