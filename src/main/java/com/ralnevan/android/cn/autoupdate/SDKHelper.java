/*
 * Checks a remote endpoint for a newer build of the host app and offers it through a normal dialog
 * or a forced-upgrade dialog. From there it opens Google Play, broadcasts an install request for a
 * package already on external storage, or starts DownloadService to fetch it. doUpdate binds
 * DownloadService, and onServiceConnected posts message 1 to mHandler, which runs doRealUpdate
 * only while the doUpdate flag is set. doRealUpdate starts checkVersionTask unless the service's
 * downloader thread is alive; the task runs the HTTP check in the background and shows a dialog in
 * onPostExecute, keeping the result in info2 for the button listeners. Download progress returns
 * through DownloadServiceReceiver into iDownload, which updates the forced dialog only when
 * ForceUpgradeModel.isForced.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKHelper {
	private static final String TAG = "SDKHelper";
	
	/**
	 * Remote package size set by checkVersionTask and compared with the saved file's length in
	 * isFileExist; static, so every instance shares it, and it is 0 when the size request throws.
	 */
	public static int newFileSize;
	/**
	 * Production check endpoint, chosen by GlobalVAR.REGION when the instance is built.
	 */
	private final String SDK_VERSION_CHECK = 
			GlobalVAR.REGION == Ralnevan.Region.CN? "http://app-common.vendor-cn.example/_chk_app_update" : "http://app-common.vendor-tw.example/_chk_app_update";
	/**
	 * Endpoint used outside production mode; for the TW region it is the same host as production.
	 */
	private final String SDK_VERSION_CHECK_SB = 
	        GlobalVAR.REGION == Ralnevan.Region.CN? "http://app-common.vendor-cn-dev.example/_chk_app_update" : "http://app-common.vendor-tw.example/_chk_app_update"; 
	/**
	 * Folder under the external storage root; the constructor appends the package name to
	 * SAVEPATH, giving for example ".ralnevan-cn/com.example.app/".
	 */
	private final String SDK_SDCARD_PATH = 
			GlobalVAR.REGION == Ralnevan.Region.CN? ".ralnevan-cn" : ".ralnevan-tw";
	
	private final String GOOGLE_PLAY_MARKET_SCHEMA = "market://details?id=";
	private final String GOOGLE_PLAY_WEB_SCHEMA = "http://play.google.com/store/apps/details?id=";
	
	/**
	 * True between onServiceConnected and unbinding or disconnection; unbindUpdateService checks
	 * it so the service is never unbound twice.
	 */
	boolean mBound = false;
	/**
	 * Set by doUpdate() and cleared by the handler once doRealUpdate runs, so each request
	 * triggers one version check.
	 */
	boolean doUpdate = false;
	private String SAVEPATH = SDK_SDCARD_PATH + "/";
	
	private Activity mActivity;
	private String mAffcode;
	AlertDialog alertdialog;
	boolean cancelClick = false;
	/**
	 * Set by the constructor after the receivers are registered; destroy unregisters them only
	 * while it is true.
	 */
	private boolean mStartedFlag;
	private DownloadService mService;
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			// The update runs from the handler, on the thread that created it in the constructor,
			// and not directly inside this callback.
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};
	Handler mHandler;

	/**
	 * Last result of checkVersionTask, null when the check failed or was incomplete; both dialogs'
	 * button listeners read it.
	 */
	private UpdateInfo info2 = null;
	DownloadServiceReceiver mDownloadServiceReceiver = new DownloadServiceReceiver();
	ConnectionChangeReceiver mConnectionChangeReceiver = new ConnectionChangeReceiver();
	ConnectionChangeReceiver.IWifiConnected iWifiConnected = new ConnectionChangeReceiver.IWifiConnected() {

		@Override
		public void wifiConnected() {
			// Acts only while cancelClick is true and updateInfo describes an available update;
			// the download is started with hidenotice true.
			if (cancelClick) {
				if (updateInfo != null && updateInfo.update == 1) {
					
					if (checkFileExist(updateInfo)) {
						// file already exist
						MLog.d(TAG, "wifi conntected file exist do nothing");
					} else {
						// download here
						MLog.d(TAG, "wifi connected :do hide download");
						// The target folder is SAVEPATH plus version, the same folder
						// checkFileExist searches for the file named after the last URL segment.
						doDownload(updateInfo.dl_url, SAVEPATH
								+ updateInfo.version, true);
						if (ForceUpgradeModel.isForced) {
							ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
						}
					}
					// Clearing updateInfo means a later Wi-Fi event does not start the same
					// download again.
					updateInfo = null;
					cancelClick = true;
				}
			}
		}
	};

	/**
	 * Callbacks from DownloadServiceReceiver; each one only touches the forced-upgrade dialog and
	 * model, so a normal upgrade ignores progress here.
	 */
	DownloadServiceReceiver.IDownload iDownload = new DownloadServiceReceiver.IDownload() {

		@Override
		public void onConnectingStarted(String tittle, String msg) {

		}

		@Override
		public void onDownloadStarted(String tittle, String msg, int size,
				int totalsize) {

			if (ForceUpgradeModel.isForced) {
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
				updateDialog.pb.setVisibility(View.VISIBLE);
				// Max and progress take the sizes exactly as the receiver reports them, so the bar
				// fills when size reaches totalsize.
				updateDialog.pb.setMax(totalsize);
				updateDialog.pb.setProgress(size);
				ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
	            updateDialog.setMessage(ForceUpgradeModel.getMessage());
			}
		}

		@Override
		public void onUpdateProgressBar(int size, int totalsize) {
			
			if (ForceUpgradeModel.isForced) {
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
				updateDialog.pb.setProgress(size);
			}			
		}

		@Override
		public void onDownloadComplete(String filepath) {

			MLog.i(TAG, "receive file path:" + filepath);
			
			if (ForceUpgradeModel.isForced) {
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
				updateDialog.OnCompleteDownloading();
			}
		}

		@Override
		public void onEncounteredError(String msg) {
			if (ForceUpgradeModel.isForced) {
				ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.ERROR);
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
	            updateDialog.setMessage(ForceUpgradeModel.getMessage());
			}
		}

		@Override
		public void onDownloadCanceled() {
			
			if (ForceUpgradeModel.isForced) {
				ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.NOT_STARTED);
			}
		}

	};
	/**
	 * Needs mService, so it runs only after binding. The service is unbound right away because the
	 * check task does not use it, and doDownload later starts the service by intent.
	 */
	private void doRealUpdate(){
		if (mService.downloaderThread != null
				&& mService.downloaderThread.isAlive()) {
			MLog.i(TAG, "alreadly download do nothing");
		} else {
			// check version
			checkVersionTask mTask = new checkVersionTask();
			mTask.execute();
		}
		unbindUpdateService();
	}
	
	/**
	 * Registers the download and network receivers, which destroy must unregister. The no-argument
	 * Handler binds to the calling thread's Looper, so construct this on a thread that has one,
	 * such as the main thread.
	 */
	public SDKHelper(Activity activity, String affcode) {
		mActivity = activity;
		mAffcode = affcode;
		SAVEPATH = SAVEPATH + mActivity.getPackageName() + "/";
		MLog.i(TAG, "save path without version :" + SAVEPATH);
		mDownloadServiceReceiver.setIDownload(activity, iDownload);

		ConnectionChangeReceiver.registerNetWorkChangeReceiver(activity,
				mConnectionChangeReceiver);
		mConnectionChangeReceiver.setIWifiConnected(iWifiConnected);
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Message 1 comes from onServiceConnected or from doUpdate when already bound; the
				// doUpdate flag drops messages that arrive without a pending request.
				if (msg.what == 1 && doUpdate) {
					doRealUpdate();
					doUpdate = false;					
				}

				super.handleMessage(msg);
			}
		};
		mStartedFlag = true;
	}

	/**
	 * A second call skips unregisterReceiver because mStartedFlag is cleared after the first.
	 */
	public void destroy() {
		unbindUpdateService();
		if (alertdialog != null && alertdialog.isShowing()) {
			alertdialog.dismiss();
		}
		if (mStartedFlag) {
			mActivity.unregisterReceiver(mDownloadServiceReceiver);
			mActivity.unregisterReceiver(mConnectionChangeReceiver);
		}
		mStartedFlag = false;
	}

	public void unbindUpdateService() {
		if (mActivity != null && mConnection != null && mBound) {
			mActivity.unbindService(mConnection);
			mBound = false;
		}
	}
	UpdateInfo updateInfo;
	/**
	 * Uses info2, so it is called only from onPostExecute after info2 is set. The dialog cannot be
	 * cancelled, and it is shown only while the current activity in ActivityStorage exists and is
	 * not finishing.
	 */
	private void popupForceUpgradeDialog() {
		
		ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
		updateDialog.setMessage(info2.release_note);
		updateDialog.setCancelable(false);

		// positive button
        updateDialog.getModel().setPositiveListener(new ForceUpgradeModel.OnClickListener() {
			
			@Override
			public void onClick() {
				
				// market_flag 2 sends the user to Google Play. Otherwise a saved file of the
				// expected size is installed through a broadcast, or else a download starts unless
				// the model is already DOWNLOADING, so repeated taps start one download.
				if (info2.market_flag == 2) {
					// google play
					ForceUpgradeModel.isRedirectGooglePlay = true;
					try {
						// The market scheme needs an installed store app; when none handles it,
						// ActivityNotFoundException falls back to the web URL.
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_MARKET_SCHEMA + mActivity.getPackageName())));
					} catch (ActivityNotFoundException e) {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_WEB_SCHEMA + mActivity.getPackageName())));
					}
				} else if (isFileExist(info2, newFileSize)) {
					ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.COMPLETED);
					String filePath = Environment
							.getExternalStorageDirectory()
							+ "/"
							+ SAVEPATH
							+ info2.version
							+ info2.dl_url.substring(
									info2.dl_url.lastIndexOf("/"),
									info2.dl_url.length());
					Intent ait = new Intent(
							"com.sydelix.nativesdk.install.sdk");
					ait.putExtra("filePath", filePath);
					mActivity.sendBroadcast(ait);
					MLog.i(TAG, "file exist do install");
				} else if (ForceUpgradeModel.getStatus() != ForceUpgradeModel.DownloadStatus.DOWNLOADING){
					doDownload(info2.dl_url, SAVEPATH + info2.version, false);
					ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
				}
			}
		});
		
		
		if (ActivityStorage.getInstance().getCurrent() != null && !ActivityStorage.getInstance().getCurrent().isFinishing()) {
			updateDialog.show();
		}
	}

	/**
	 * Verifies by content, not size: true only if the path is a regular file whose checksum equals
	 * info.md5; a missing path or a directory gives false.
	 */
	private boolean checkFileExist(UpdateInfo info) {// 判断本地SDK是否存在，并且进行校验

		String apkName = info.dl_url.substring(info.dl_url.lastIndexOf("/"),
				info.dl_url.length());
		MLog.d(TAG, "apk name:" + apkName);

		String tmpPath = Environment.getExternalStorageDirectory() + "/"
				+ SAVEPATH + info.version + apkName;
		MLog.i(TAG, "check path with version :" + tmpPath);
		File file = new File(tmpPath);
		if (file.exists()) {
			if (file.isFile()) {
				String checksum = info.md5;
				if (checksum.equals(MD5.fileCheckSum(tmpPath))) {
					return true;
				} else
					return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Reads only the Content-Length of a GET connection with a 30 s connect timeout.
	 * HttpURLConnection returns -1 when the header is absent, and this method returns 0 if
	 * anything throws.
	 */
	public int getFileSize(UpdateInfo info) {
		int fileSize = 0;
		try {
			URL url = new URL(info.dl_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setRequestMethod("GET");
			fileSize = conn.getContentLength();
		} catch (Exception e) {
		}
		return fileSize;
	}
	
	/**
	 * Size-based counterpart of checkFileExist. With fileSize 0 (failed lookup) only an empty file
	 * matches, and with -1 nothing matches, so a download is started instead.
	 */
	public boolean isFileExist(UpdateInfo info, int fileSize) {
		String apkName = info.dl_url.substring(info.dl_url.lastIndexOf("/"),
				info.dl_url.length());
		MLog.d(TAG, "apk name:" + apkName);

		String tmpPath = Environment.getExternalStorageDirectory() + "/"
				+ SAVEPATH + info.version + apkName;
		MLog.i(TAG, "check path with version :" + tmpPath);
		File file = new File(tmpPath);
		if (file.exists()) {
			if (file.isFile()) {
				if (fileSize == file.length())
					return true;
				else
					return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * If the service is already bound, the message is posted at once; otherwise binding is
	 * requested and onServiceConnected posts it. The bindService result is only logged.
	 */
	public void doUpdate() {
		// bind service
		doUpdate = true;
		if(mBound){
			mHandler.sendEmptyMessage(1);
		}else{
			Intent intent = new Intent(mActivity, DownloadService.class);
			boolean b = mActivity.bindService(intent, mConnection,
					Context.BIND_AUTO_CREATE);
			MLog.d(TAG, "connected:" + b);
		}
	}
	
	/**
	 * Returns null when the version name, URL, connection or JSON fails, or when the server
	 * answers with status 400 or higher. On success the md5 is saved in preferences keyed by
	 * dl_url.
	 */
	private UpdateInfo checkVersion() {
		UpdateInfo info = null;
		HttpURLConnection conn;
		try {
			// get app version
			String version = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0).versionName;

			String checkUrl; 
			CNServerConfig cnServerConfig = (CNServerConfig) CNServerConfig.getInstance();
			// Example: production mode gives SDK_VERSION_CHECK + "?affcode=A&version=1.0"; other
			// modes use SDK_VERSION_CHECK_SB, except in the TW region, which keeps the production
			// URL.
			if (cnServerConfig.getServerMode() == Ralnevan.ServerMode.PRODUCTION) {
			    checkUrl = SDK_VERSION_CHECK + "?affcode=" + mAffcode + "&version=" + version;
            } else {
                checkUrl = SDK_VERSION_CHECK_SB + "?affcode=" + mAffcode + "&version=" + version; 
                if (GlobalVAR.REGION == Ralnevan.Region.TW) {
                    checkUrl = SDK_VERSION_CHECK + "?affcode=" + mAffcode + "&version=" + version;
                }
            }
			
			// conect server
			MLog.i(TAG, "check url:" + checkUrl);
			URL url = new URL(checkUrl);
			conn = (HttpURLConnection) url.openConnection();

			CookieManager cookieManager = CookieManager.getInstance();
			String cookieString = cookieManager
					.getCookie(GlobalVAR.COOKIE_DOMAIN);
			// the session cookie goes over https only
			if ("https".equals(url.getProtocol())) {
				conn.setRequestProperty("Cookie", cookieString);
			}

			InputStream inputStream = conn.getInputStream();
			conn.connect();

			if (conn.getResponseCode() >= 400) {
				MLog.e(TAG, "get sdk url：connect failed");
			} else {
				// The body is decoded as UTF-8 after readStream has read it to the end.
				String retVal = new String(readStream(inputStream), "UTF-8");
				MLog.i(TAG, "return data:" + retVal);

				info = getURLFromURL(retVal);
				PreferencesUtils pUtils = new PreferencesUtils(mActivity);
				pUtils.setCommonString(info.dl_url, info.md5);
			}
			conn.disconnect();
			inputStream.close();
		} catch (PackageManager.NameNotFoundException e) {
			info = null;
			MLog.e(TAG, "can't get version name");
			e.printStackTrace();
		} catch (MalformedURLException e) {
			info = null;
			e.printStackTrace();
		} catch (IOException e) {
			info = null;
			e.printStackTrace();
		} catch (JSONException e) {
			info = null;
			e.printStackTrace();
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Does nothing when offline or when url is empty. The extra keys are the names DownloadService
	 * reads, and ActivityName carries the caller's class name.
	 */
	private void doDownload(String url, String path, boolean hidenotice) {
		MLog.i(TAG, "save path with version before download:" + path);
		if (NetworkUtils.isOnline(mActivity)) {
			if (url.equals("")) {
				MLog.e(TAG, "sdkurl is null");
			} else {

				Intent i = new Intent(mActivity, DownloadService.class);
				i.putExtra("key_hide_notice", hidenotice);
				i.putExtra("KeyDownloadURL", url);
				i.putExtra("KeyDownloadPATH", path);
				String activityName = mActivity.getClass().getName();
				MLog.d(TAG, "ActivityName:" + activityName);
				MLog.d(TAG, "PackageName:" + mActivity.getPackageName());
				i.putExtra("ActivityName", activityName);
				mActivity.startService(i);
			}
		}
	}

	/**
	 * "update" and "force_flag" are required, and a missing one throws JSONException.
	 * "update_infor" and its four strings are read only when update is 1, and market_flag keeps
	 * its default of 1 when absent.
	 */
	private UpdateInfo getURLFromURL(String data) throws JSONException {
		UpdateInfo info = new UpdateInfo();
		JSONObject jsonObject = new JSONObject(data);
		info.update = jsonObject.getInt("update");
		info.force_flag = jsonObject.getInt("force_flag");
		if (info.update == 1) {
			JSONObject jsonObj = jsonObject.getJSONObject("update_infor");
			info.release_note = jsonObj.getString("release_note");
			info.version = jsonObj.getString("version");
			info.dl_url = jsonObj.getString("dl_url");
			info.md5 = jsonObj.getString("md5");
			if (jsonObj.has("market_flag")) {
				info.market_flag = jsonObj.getInt("market_flag");
			}
			MLog.d(TAG, "download apk url :" + info.dl_url);
		}
		return info;
	}

	/**
	 * Copies the stream in 1 KB chunks until read returns -1, then closes both streams, so the
	 * caller's later close is a second close.
	 */
	private byte[] readStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		baos.close();
		inputStream.close();

		return baos.toByteArray();
	}

	/**
	 * Defaults mean "no update": empty strings, update 0, force_flag 0 and market_flag 1 (not
	 * Google Play).
	 */
	class UpdateInfo {
		String release_note = "";
		String version = "";
		String dl_url = "";
		int update = 0;
		int force_flag = 0;
		int market_flag = 1;
		String md5 = "";

	}

	/**
	 * Network work happens in doInBackground; onPostExecute runs on the main thread to show the
	 * dialog.
	 */
	class checkVersionTask extends AsyncTask<String, Void, UpdateInfo> {
		@Override
		protected UpdateInfo doInBackground(String... urls) {
			UpdateInfo info;
			RalnevanResource mRalnevanResource = RalnevanResource.getInstance();
			info = checkVersion();
			// A result with update 0 is returned unchanged, and onPostExecute ignores it.
			if (info != null && 0 == info.update) {
				// no update
			} else if (info != null && info.market_flag == 2) {
				// google play upadte
				if (info.release_note == null || info.release_note.equals("")) {
					info.release_note = mRalnevanResource.getString("mbga_SDKHelper_update");
				}
			} else if (info != null && 0 == info.update) {
				// stop 
			} else {
				// download update
				if (info == null || info.dl_url == null || info.version == null || info.dl_url.equals("") || info.version.equals("")) {
					// A missing or incomplete result gets one more check; if that is incomplete
					// too, the task returns null and no dialog appears.
					info = checkVersion();
				}  
				if (info == null || info.dl_url == null || info.version == null || info.dl_url.equals("") || info.version.equals("")) {
					info = null;
				} else {
					if (info.release_note == null || info.release_note.equals("")) {
						info.release_note = mRalnevanResource.getString("mbga_SDKHelper_update");
					}
					
					if (info != null && info.update == 1) {
						// The size lookup opens a connection, so it runs here in the background
						// and not in the click handlers that read newFileSize.
						newFileSize = getFileSize(info);
					}
				}
			}
			return info;
		}

		@Override
		protected void onPostExecute(final UpdateInfo info) {
			info2 = info;
			if (info2 != null && info2.update == 1) {
				// Any nonzero force_flag selects the forced dialog; this static flag also gates
				// every iDownload callback.
				ForceUpgradeModel.isForced = (info2.force_flag == 0 ? false : true);
				RalnevanResource mRalnevanResource = RalnevanResource.getInstance();
				// No dialog is built for a finishing activity, since its window is going away.
				if (!mActivity.isFinishing()) {
					if (!ForceUpgradeModel.isForced) {
						// Normal Upgrade
						alertdialog = new AlertDialog.Builder(mActivity)
								.setTitle(
										mRalnevanResource
												.getString("mbga_SDKHelper_title"))
								.setPositiveButton(
										mRalnevanResource
										.getString("mbga_CNPlatform_Dialog_yes"),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
													if (info2.market_flag == 2) {
														// upgrade by google play
														try {
															mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_MARKET_SCHEMA + mActivity.getPackageName())));
														} catch (ActivityNotFoundException e) {
															mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_WEB_SCHEMA + mActivity.getPackageName())));
														}
													} else if(isFileExist(info2, newFileSize)){
														String filePath = Environment
																.getExternalStorageDirectory()
																+ "/"
																+ SAVEPATH
																+ info2.version
                                                                + info2.dl_url.substring(info2.dl_url.lastIndexOf("/"), info2.dl_url.length());
														Intent i = new Intent(
																"com.sydelix.nativesdk.install.sdk");
														i.putExtra("filePath",
																filePath);
														mActivity
																.sendBroadcast(i);
														MLog.i(TAG,
																"file exist do install");
													}else{
														doDownload(
																info2.dl_url,
																SAVEPATH
																		+ info2.version,
																false);
													}
											}
										})
								.setNegativeButton(
										mRalnevanResource
										.getString("mbga_CNPlatform_Dialog_cancel"),
										new DialogInterface.OnClickListener() {
											// Does nothing itself; AlertDialog buttons dismiss the
											// dialog by default.
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).setMessage(info2.release_note)
								.create();
						
						alertdialog.show();
					} else {
						// Force Upgrade
						popupForceUpgradeDialog();
					}
					
				}
			}
		}
	}
}
