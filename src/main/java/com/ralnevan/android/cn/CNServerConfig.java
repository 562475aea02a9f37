package com.ralnevan.android.cn;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server configuration of the CN and TW regions. The host table is kept by the native core: each
 * value is asked from it on first use, and refresh() reads them all again after SET_HOST_CONFIG.
 */
public class CNServerConfig extends ServerConfig {

	private static final String TAG = "CNServerConfig";

	private final Ralnevan.Region mRegion;
	/**
	 * Stays UNKNOWN until setServerMode is called.
	 */
	private Ralnevan.ServerMode mServerMode = Ralnevan.ServerMode.UNKNOWN;

	private String mWebHost = null;
	private String mWebUrl = null;
	private String mSslWebUrl = null;
	private String mIabApiUrl = null;

	public CNServerConfig(Ralnevan.Region region) {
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
		// Null means "not fetched yet". A failed native request also leaves null, so the next call
		// asks the native core again.
		if (mIabApiUrl == null) {
			mIabApiUrl = callNative(JNIProxy.NativeFunctions.GET_IAB_API_URL);
		}
		return mIabApiUrl;
	}

	@Override
	public String getWebUrl() {
		if (mWebUrl == null) {
			mWebUrl = callNative(JNIProxy.NativeFunctions.GET_WEB_URL);
		}
		return mWebUrl;
	}

	@Override
	public String getSslWebUrl() {
		if (mSslWebUrl == null) {
			mSslWebUrl = callNative(JNIProxy.NativeFunctions.GET_SSL_WEB_URL);
		}
		return mSslWebUrl;
	}

	@Override
	public String getWebHost() {
		if (mWebHost == null) {
			mWebHost = callNative(JNIProxy.NativeFunctions.GET_WEB_HOST);
		}
		return mWebHost;
	}

	/**
	 * Reads all four values even if they are already cached, replacing values fetched before the
	 * host table changed.
	 */
	@Override
	public void refresh() {
		mWebHost = callNative(JNIProxy.NativeFunctions.GET_WEB_HOST);
		mWebUrl = callNative(JNIProxy.NativeFunctions.GET_WEB_URL);
		mSslWebUrl = callNative(JNIProxy.NativeFunctions.GET_SSL_WEB_URL);
		mIabApiUrl = callNative(JNIProxy.NativeFunctions.GET_IAB_API_URL);
		MLog.d(TAG, "refreshed: host=" + mWebHost + " web=" + mWebUrl + " ssl=" + mSslWebUrl + " iab=" + mIabApiUrl);
	}

	/**
	 * Returns null only when the request cannot be built; otherwise it returns whatever the native
	 * call returns.
	 */
	private static String callNative(JNIProxy.NativeFunctions function) {
		try {
			JSONObject request = new JSONObject();
			// The native side picks the function by the enum's ordinal, so reordering
			// NativeFunctions changes which value comes back.
			request.put("method", function.ordinal());
			return JNIProxy.callNative(request.toString());
		} catch (JSONException e) {
			MLog.e(TAG, "json serialize error:", e);
			return null;
		}
	}
}
