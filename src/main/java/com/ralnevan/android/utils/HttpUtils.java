package com.ralnevan.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous HTTP requests described by an HttpConfig. Each call blocks the calling thread and
 * returns null on any failure.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";
	/**
	 * Connect and read each get up to 30 s, so one call can block longer than 30 s in total.
	 */
	private static final int TIMEOUT_MS = 30 * 1000;

	public interface ResponseListener {
		void onSuccess(String response);

		void onSuccess(InputStream is);

		void onFail(String response);
	}

	public String startSyncForString(HttpConfig config) {
		InputStream is = startSyncForStream(config);
		// Null means the request failed or the status was not 200.
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (IOException e) {
			MLog.e(TAG, "read response failed: " + config.getUrl(), e);
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				MLog.e(TAG, e.toString());
			}
		}
	}

	/**
	 * The caller reads and closes the returned stream.
	 */
	public InputStream startSyncForStream(HttpConfig config) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(config.getUrl()).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(config.getHttpMethod().name());
			if (config.getCookie() != null) {
				conn.setRequestProperty("Cookie", config.getCookie());
			}
			// getResponseCode sends the request and waits for the status; the timeouts take effect
			// here.
			int status = conn.getResponseCode();
			// Only 200 counts; any other status, including other 2xx codes, gives null.
			if (status != HttpURLConnection.HTTP_OK) {
				MLog.e(TAG, "HTTP " + status + " from " + config.getUrl());
				conn.disconnect();
				return null;
			}
			return conn.getInputStream();
		} catch (IOException e) {
			MLog.e(TAG, "request failed: " + config.getUrl(), e);
			return null;
		}
	}
}
