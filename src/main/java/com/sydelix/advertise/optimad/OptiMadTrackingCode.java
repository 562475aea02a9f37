package com.sydelix.advertise.optimad;

import android.content.Context;
import android.provider.Settings;

import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports the app's install under a tracking code to the tracking-code service, on its own thread,
 * and hands the listener the service's answer: its HTTP status, or -1 when it was not reached.
 */
public class OptiMadTrackingCode {

	private static final String TAG = "OptiMadTrackingCode";

	private static final String TRACKING_URL = "http://track.optimad.example/tracking_code/install";

	private static OptiMadTrackingCode mInstance = null;

	private OptiMadTrackingCodeListener mListener = null;

	private OptiMadTrackingCode() {

	}

	public static OptiMadTrackingCode getInstance() {
		// Created on the first call. Later calls return the same instance.
		if (mInstance == null) {
			mInstance = new OptiMadTrackingCode();
		}
		return mInstance;
	}

	public void setTrackingListener(OptiMadTrackingCodeListener listener) {
		mListener = listener;
	}

	public void startTracking(Context ctx, String trackingId) {
		// ANDROID_ID can be null. It is then sent as an empty device value.
		String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String url;
		try {
			// Each value is URL-encoded so that '&' or '=' in it cannot split the query. For
			// example "a&b" goes out as "a%26b".
			url = TRACKING_URL + "?code=" + URLEncoder.encode(trackingId, "UTF-8")
					+ "&package=" + URLEncoder.encode(ctx.getPackageName(), "UTF-8")
					+ "&device=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			MLog.e(TAG, e.toString());
			return;
		}
		// The listener is taken before the thread starts, so a later setTrackingListener does not
		// change who gets this result.
		final OptiMadTrackingCodeListener listener = mListener;
		new Thread() {
			@Override
			public void run() {
				// Stays -1 only when the request throws IOException. Any HTTP status, including
				// error codes, is passed on.
				int status = -1;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// getResponseCode sends the request, which is a GET by default, and waits for
					// the answer.
					status = conn.getResponseCode();
					conn.disconnect();
				} catch (IOException e) {
					MLog.e(TAG, "tracking failed: " + e.toString());
				}
				MLog.d(TAG, "tracking status " + status);
				if (listener != null) {
					// Called on this worker thread, not the main thread, so UI work must be
					// posted.
					listener.onTrackingStatus(status);
				}
			}
		}.start();
	}
}
