package com.ralnevan.android.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JP server configuration. The hosts come from the native core's host table (GET_WEB_HOST,
 * GET_WEB_URL, GET_SSL_WEB_URL, GET_IAB_API_URL): each value is asked on first use, and refresh()
 * reads them all again after SET_HOST_CONFIG has replaced the table.
 */
public class JPServerConfig extends ServerConfig {
	private static final String TAG = "JPServerConfig";

	private final Ralnevan.Region mRegion;
	private Ralnevan.ServerMode mServerMode = Ralnevan.ServerMode.UNKNOWN;
	private String mWebHost;
	private String mWebUrl;
	private String mSslWebUrl;
	private String mIabApiUrl;

	public JPServerConfig(Ralnevan.Region region) {
		mRegion = region;
	}

	public void setServerMode(Ralnevan.ServerMode serverMode) {
		mServerMode = serverMode;
	}

	@Override
	public Ralnevan.Region getRegion() {
		return mRegion;
	}

	@Override
	public Ralnevan.ServerMode getServerMode() {
		return mServerMode;
	}

	@Override
	public String getIabApiUrl() {
		if (mIabApiUrl == null) {
			mIabApiUrl = askNative(JNIProxy.NativeFunctions.GET_IAB_API_URL);
		}
		return mIabApiUrl;
	}

	@Override
	public String getWebUrl() {
		if (mWebUrl == null) {
			mWebUrl = askNative(JNIProxy.NativeFunctions.GET_WEB_URL);
		}
		return mWebUrl;
	}

	@Override
	public String getSslWebUrl() {
		if (mSslWebUrl == null) {
			mSslWebUrl = askNative(JNIProxy.NativeFunctions.GET_SSL_WEB_URL);
		}
		return mSslWebUrl;
	}

	@Override
	public String getWebHost() {
		if (mWebHost == null) {
			mWebHost = askNative(JNIProxy.NativeFunctions.GET_WEB_HOST);
		}
		return mWebHost;
	}

	@Override
	public void refresh() {
		mWebHost = askNative(JNIProxy.NativeFunctions.GET_WEB_HOST);
		mWebUrl = askNative(JNIProxy.NativeFunctions.GET_WEB_URL);
		mSslWebUrl = askNative(JNIProxy.NativeFunctions.GET_SSL_WEB_URL);
		mIabApiUrl = askNative(JNIProxy.NativeFunctions.GET_IAB_API_URL);
		MLog.v(TAG, "refresh: webHost=" + mWebHost + " webUrl=" + mWebUrl + " sslWebUrl=" + mSslWebUrl + " iabApiUrl=" + mIabApiUrl);
	}

	private static String askNative(JNIProxy.NativeFunctions function) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("method", function.ordinal());
			return JNIProxy.callNative(jObject.toString());
		} catch (JSONException e) {
			MLog.e(TAG, "json serialize error:", e);
			return null;
		}
	}
}
