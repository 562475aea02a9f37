/*
 * Fetches a resume advertisement from the ad server, caches its image on external storage, shows
 * it in a dialog and reports an impression. showResumeAd builds a fresh dialog on the current
 * activity and reads the last show time from shared preferences. When no time is stored, or at
 * least LIMIT_TIME_SLOT has passed, it submits a task to the thread pool shared with
 * DynamicMenuBarController. That task calls requestAd to fill the dialog's bitmap and href, posts
 * a message to showAdDialogHandler to show the dialog, stores the time and sends the statistics
 * request. The controller and the dialog are static and shared by every instance.
 */
package com.ralnevan.android.cn.resumingad;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CNAdController {

	public static boolean isLoginComplete = false;
	public static boolean resumeAdFlag = true;
	/**
	 * Built with no looper argument, so it binds to the looper of the thread that constructs the
	 * controller, and show() runs there rather than on the pool thread. Only arg1 == 0 shows the
	 * dialog; window errors such as a token from a finished activity are ignored.
	 */
	private Handler showAdDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 0) {
				try {
					mAdDialog.show();
				} catch (IllegalArgumentException e) {

				} catch (WindowManager.BadTokenException e) {

				} catch (IllegalStateException e) {
					
				}
			}
		}
	};

	public static int counter = 0;

	private static final String TAG = "CNAdController";

	private static final String RALNEVAN_PREFS = "RalnevanPrefs";
	private static final String RESUME_AD_MILLIS = "ResumeAdMillis";
	/**
	 * These are instance fields because the background runnables read them after showResumeAd has
	 * set them and returned.
	 */
	long timestampmillis = 0;
	long currentMillis = 0;
	SharedPreferences pref = null;
	
	private static CNAdController mAdController = null;
	private static CNAdDialog mAdDialog = null;

	/**
	 * On the first call this creates the controller and the dialog for the current activity. It
	 * also rebuilds adUrl from GlobalVAR.COOKIE_DOMAIN, replacing the region-based value set when
	 * the class loads.
	 */
	public static CNAdController getInstance() {
		if (mAdController == null) {
			mAdController = new CNAdController();
			mAdDialog = new CNAdDialog(
					ActivityStorage.getInstance().getCurrent());
			mAdDialog.setDialogNoTitle();
			mAdDialog.setCanceledOnTouchOutside(true);
			adUrl = "http://"
					+ GlobalVAR.COOKIE_DOMAIN
					+ "/_api_get_advertise?game_id="
					+ Platform.getInstance().getAppId()
					+ "&position_id=43&ui_version=2"
					+ "&user_id="
					+ Platform.getInstance().getUserId();
		}
		return mAdController;
	}

	private static String adUrl = "http://"
			+ (GlobalVAR.REGION == Ralnevan.Region.CN ? "ralnevan.cn"
					: "ralnevan.tw") + "/_api_get_advertise?game_id="
			+ Platform.getInstance().getAppId()
			+ "&position_id=43&ui_version=2" + "&user_id="
			+ Platform.getInstance().getUserId();
	/**
	 * Sent in the statistics request when the server response gives no advid.
	 */
	private String advid = "377";

	private static final String ad_storage_dir = Environment
			.getExternalStorageDirectory() + GlobalVAR.TOKEN_PATH + ".resume-ads";

	public CNAdController() {

	}

	/**
	 * Blocks on the network and on file I/O, so it is only called from pool tasks. On a null
	 * response, an IOException or a JSONException it clears the dialog's bitmap and href.
	 */
	public void requestAd() {
		ByteArrayOutputStream outputStream = null;
		InputStream inputStream = null;
		boolean inputFlag = false;
		boolean outputFlag = false;
		try {
			HttpConfig httpConfig = new HttpConfig(adUrl,
					HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.GET,
					HttpConfig.ResponseMethod.RP_STRING);

			HttpUtils httpUtils = new HttpUtils();
			String content = httpUtils.startSyncForString(httpConfig);

			Bitmap adBitmap = null;
			if (content != null) {
				// Expects an object with a "response" array whose first element holds img_src,
				// href and advid. getString throws JSONException when a key is absent, which lands
				// in the catch below.
				JSONObject jsonString = new JSONObject(content);
				JSONArray jsonArray = jsonString.getJSONArray("response");
				JSONObject responseStr = jsonArray.getJSONObject(0);

				String img_src = responseStr.getString("img_src");
				if (img_src == null || img_src.length() == 0) {
					MLog.d(TAG,
							"Response from ad server malformed, it does not contain 'img_src'");
					mAdDialog.setBitmap(null);
				}

				// With img_src ".../ads/b.png", substring(index) gives "/b.png" for the lookup
				// path. substring(index + 1) gives "b.png", which cacheImageExternalStorage joins
				// with a separator, so both name the same file.
				int index = img_src.lastIndexOf("/");
				if (index != -1) {
					File img_dir = new File(ad_storage_dir);
					if (!img_dir.exists()) {
						boolean created = img_dir.mkdirs();
						MLog.d(TAG, img_dir + " makedir: " + created);
					}

					String img_file_path = ad_storage_dir
							+ img_src.substring(index);
					File img_file = new File(img_file_path);
					// A cached image is decoded from disk and skips the download. A new image is
					// downloaded and then written to the cache.
					if (img_file.exists()) {
						FileInputStream fis = new FileInputStream(img_file_path);
						adBitmap = BitmapFactory.decodeStream(fis);
					} else {
						adBitmap = requestAdImage(img_src);
						cacheImageExternalStorage(adBitmap,
								img_src.substring(index + 1));
					}

					if (adBitmap != null) {
						mAdDialog.setBitmap(adBitmap);
					} else {
						mAdDialog.setBitmap(null);
					}
				} else {
					mAdDialog.setBitmap(null);
				}

				String href = responseStr.getString("href");
				if (href != null && href.length() != 0) {
					mAdDialog.setHref(href);
				} else {
					MLog.d(TAG,
							"Response from ad server malformed, it does not contain 'href'");
					mAdDialog.setHref(null);
				}
				// advid keeps its previous value unless the server sends a non-empty one.
				String tempAdvid = responseStr.getString("advid");
				if (tempAdvid != null && tempAdvid.length() != 0) {
					advid = tempAdvid;
				} else {
					MLog.d(TAG,
							"Response from ad server malformed, it does not contain 'advid'");
				}
			} else {
				mAdDialog.setBitmap(null);
				mAdDialog.setHref(null);
			}

		} catch (java.io.IOException e) {
			mAdDialog.setBitmap(null);
			mAdDialog.setHref(null);

		} catch (JSONException e) {
			mAdDialog.setBitmap(null);
			mAdDialog.setHref(null);
		}

		finally {
			if (inputFlag) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (outputFlag) {

				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns null when no stream comes back or BitmapFactory cannot decode the bytes.
	 */
	public Bitmap requestAdImage(String imgUrl) {
		Bitmap bitmap = null;

		HttpConfig httpConfig = new HttpConfig(imgUrl,
				HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.GET,
				HttpConfig.ResponseMethod.RP_STREAM);
		HttpUtils httpUtils = new HttpUtils();

		InputStream in = httpUtils.startSyncForStream(httpConfig);

		if (in != null) {
			bitmap = BitmapFactory.decodeStream(in);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Any dialog still showing is dismissed first, so at most one ad dialog built here is visible
	 * at a time.
	 */
	public synchronized void showResumeAd() {
		if(mAdDialog != null && mAdDialog.isShowing()){
			mAdDialog.dismiss();
		}
		mAdDialog = new CNAdDialog(
				ActivityStorage.getInstance().getCurrent());
		mAdDialog.setDialogNoTitle();
		mAdDialog.setCanceledOnTouchOutside(true);
		// Preferences are read from the current activity. The stored time is 0 until the first ad
		// has been requested.
		pref = ActivityStorage.getInstance().getCurrent().getSharedPreferences(RALNEVAN_PREFS, 0);
		timestampmillis = pref.getLong(RESUME_AD_MILLIS, 0);

		currentMillis = System.currentTimeMillis();

		// Nothing is stored yet, so the first call always requests and shows an ad.
		if (timestampmillis == 0) {
			DynamicMenuBarController.getThreadPoolInstance().execute(
					new Runnable() {
						public void run() {
							requestAd();
							Message msg = new Message();
							msg.arg1 = 0;
							showAdDialogHandler.sendMessage(msg);

							// The time is stored only after requestAd returns, so a second call
							// made before then still sees no stored time and requests again.
							timestampmillis = currentMillis;
							SharedPreferences.Editor sharedata = pref.edit();
							sharedata.putLong(RESUME_AD_MILLIS, currentMillis);
							sharedata.commit();

							String path = "/_statistic?position_id=43&guest_id=&device_id="
									+ Platform.getInstance().getDeviceId()
									+ "&from_gameid="
									+ Platform.getInstance().getAppId()
									+ "&game_id="
									+ Platform.getInstance().getAppId()
									+ "&aff_code="
									+ RalnevanResource.getInstance().getAffcode()
									+ "&user_id="
									+ Platform.getInstance().getUserId()
									+ "&advid=" + advid;
							String ANALYTICS_IMPRESSION_URL = GlobalVAR.API_SERVER
									+ path;
							// In RESERVED0 server mode the impression goes to the staging host
							// instead of GlobalVAR.API_SERVER.
							if (CNSlideDialog.serverMode
									.equals(Ralnevan.ServerMode.RESERVED0)) {
								ANALYTICS_IMPRESSION_URL = "http://staging.example"
										+ path;
							}
							CNSlideDialog
									.sendAnalyticsRequest(ANALYTICS_IMPRESSION_URL);
						}
					});
		} else if (currentMillis - timestampmillis >= LIMIT_TIME_SLOT) {
			DynamicMenuBarController.getThreadPoolInstance().execute(
					new Runnable() {
						public void run() {
							requestAd();
							Message msg = new Message();
							msg.arg1 = 0;
							showAdDialogHandler.sendMessage(msg);

							SharedPreferences.Editor sharedata = pref.edit();
							sharedata.putLong(RESUME_AD_MILLIS, currentMillis);
							sharedata.commit();

							String path = "/_statistic?position_id=43&guest_id=&device_id="
									+ Platform.getInstance().getDeviceId()
									+ "&from_gameid="
									+ Platform.getInstance().getAppId()
									+ "&game_id="
									+ Platform.getInstance().getAppId()
									+ "&aff_code="
									+ RalnevanResource.getInstance().getAffcode()
									+ "&user_id="
									+ Platform.getInstance().getUserId()
									+ "&advid=" + advid;
							String ANALYTICS_IMPRESSION_URL = GlobalVAR.API_SERVER
									+ path;
							if (CNSlideDialog.serverMode
									.equals(Ralnevan.ServerMode.RESERVED0)) {
								ANALYTICS_IMPRESSION_URL = "http://staging.example"
										+ path;
							}
							CNSlideDialog
									.sendAnalyticsRequest(ANALYTICS_IMPRESSION_URL);
						}
					});
		}

	}
	
	/**
	 * mAdDialog is cleared only when it is showing; a hidden dialog is left in place.
	 */
	public synchronized void dismiss(){
		if(mAdDialog != null && mAdDialog.isShowing()){
			mAdDialog.dismiss();
			mAdDialog = null;
		}
	}

	/**
	 * Caches only png, jpg or jpeg names with a non-null bitmap and returns false otherwise. png
	 * and jpg are written as PNG and jpeg as JPEG, each at quality 90.
	 */
	private boolean cacheImageExternalStorage(Bitmap bitmap, String filename) {
		boolean success = false;
		try {
			int index = filename.lastIndexOf(".");
			String ext = index != -1 ? filename.substring(index + 1) : "";

			if (bitmap != null && (ext.equals("png") || ext.equals("jpg")
					|| ext.equals("jpeg"))) {
				FileOutputStream out = new FileOutputStream(ad_storage_dir
						+ File.separator + filename);
				if (ext.equals("png") || ext.equals("jpg")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
				MLog.d(TAG,
						"Image cache, write image bitmap to sdcard successfully");
				success = true;
			} else {
				MLog.d(TAG,
						"Image cache, can not determin which MIME type the image file is");
			}
		} catch (IOException e) {
			MLog.e(TAG, e.getMessage());
		}

		return success;
	}

	/**
	 * 1800 × 1000 ms is 30 minutes between resume ads.
	 */
	private static final long LIMIT_TIME_SLOT = 1800 * 1000;

}
