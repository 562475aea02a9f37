package com.ralnevan.android.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.sydelix.account.activity.LoginTask;
import com.sydelix.account.http.RalnevanHttpApiImpl;
import com.sydelix.account.model.SdkChkAndAuthRequest;
import com.sydelix.account.model.SdkChkAndAuthResponse;
import com.sydelix.account.model.SdkChkResponse;
import com.sydelix.account.model.Sso;
import com.sydelix.account.utils.RalnevanException;
import com.sydelix.account.utils.Utility;
import com.sydelix.account.weakaccount.WeakAccountActivity;
import com.sydelix.advertise.RalnevanAdvertise;
import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.alliance.RalnevanAllianceLoginCompleteListener;
import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.datacollect.DataCollectCenter;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CustomBase64;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start-up login check of the CN and TW regions (JNIProxy.checkLoginStatus). It sends the
 * device ids and the saved SSO token to the account server's check-and-auth call off the main
 * thread, then routes the answer on the main thread: a known account completes the login, an
 * unknown device opens the weak-account screen, a channel account logs in through its channel,
 * and anything else shows the exit/retry dialog.
 */
public class SdkChkAndAuthTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "SdkChkAndAuthTask";

	public static final String SDK_CHK_AND_AUTH = "/_sdk_weak_chk_and_auth";

	private SdkChkAndAuthResponse mResponse = null;

	/**
	 * Set only when the request throws. A null response without an exception is caught by the
	 * mResponse null check in onPostExecute.
	 */
	private boolean mServerError = false;

	@Override
	protected Boolean doInBackground(Void... params) {
		// If the server config throws, the request is still sent, with the url left empty.
		String url = "";
		try {
			// Signed for the URL that RalnevanHttpApiImpl.sdkChkAndAuth requests.
			url = ServerConfig.getInstance().getSslWebUrl() + SDK_CHK_AND_AUTH;
		} catch (SDKException e) {
			MLog.e(TAG, e.toString());
		}
		SdkChkAndAuthRequest request = new SdkChkAndAuthRequest(ActivityStorage.getInstance().getCurrent(), url, true);
		try {
			mResponse = RalnevanHttpApiImpl.createHttpApi().sdkChkAndAuth(request);
		} catch (RalnevanException e) {
			MLog.e(TAG, e.toString());
			mServerError = true;
		} catch (IOException e) {
			MLog.e(TAG, e.toString());
			mServerError = true;
		}
		// onPostExecute reads mResponse and mServerError directly rather than this result.
		return mResponse != null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		DataCollectCenter dataCollectCenter = DataCollectCenter.getInstance();
		dataCollectCenter.getApiPerformance();
		if (mServerError || mResponse == null) {
			// In a shortcut launch an error shows nothing and the check is not retried.
			if (!GlobalVAR.isShortCut) {
				showServerErrorDialog();
			}
			return;
		}
		MLog.d(TAG, "sdk_chk_type: " + mResponse.getSdkChkType());

		// Both flags are stored before the type is examined, so they apply to every branch.
		GlobalVAR.nakedFlag = mResponse.getNakedFlag();
		// True unless the server sends exactly "0". A missing flag therefore turns resume ads on.
		CNAdController.resumeAdFlag = !"0".equals(mResponse.getResumeAdFlag());

		String type = mResponse.getSdkChkType();
		// The constant is the receiver, so a null type falls through to the channel test and then
		// to the error dialog.
		if (SdkChkResponse.TYPE_PLEASE_LOGIN_VIEW.equals(type)) {
			WeakAccountActivity.actionWeakAccount(ActivityStorage.getInstance().getCurrent().getApplicationContext(),
					mResponse.getViewURL(), mResponse.getBtnURL());
		} else if (SdkChkResponse.TYPE_LOGIN_COMPLETE.equals(type)) {
			onLoginComplete(dataCollectCenter);
		} else if (!Utility.isEmpty(mResponse.getStrongChannel())
				&& !RalnevanAlliance.CHANNEL_NONNAKED.equals(mResponse.getStrongChannel())) {
			// The account belongs to a channel: log in with the channel's SDK, which hands its
			// answer to the account server's redirect URL through LoginTask.
			RalnevanAlliance.getInstance().executeLogin(ActivityStorage.getInstance().getCurrent(),
					mResponse.getStrongChannel(), mResponse.getRedirectUrl(), new RalnevanAllianceLoginCompleteListener() {
						@Override
						public void onLoginComplete(boolean success, HashMap<String, String> data) {
							MLog.d(TAG, "channel login: " + success);
							// A failed channel login, or one with no data, does nothing; no dialog
							// is shown.
							if (success && data != null) {
								new LoginTask(data).execute();
							}
						}
					});
		} else {
			showServerErrorDialog();
		}
	}

	private void onLoginComplete(DataCollectCenter dataCollectCenter) {
		// Set first, before the token is stored or any callback runs.
		CNAdController.isLoginComplete = true;
		// The literal string "null" is treated as no token, so it is never stored.
		if (mResponse.getToken() != null && !"null".equals(mResponse.getToken())) {
			Utility.writeToken(new Sso(mResponse.getToken(), mResponse.getUserId(), mResponse.getUsername()));
		}

		String userId = mResponse.getUserId();
		// The native layer and Platform get the id only when it is non-null, but GlobalVAR.userid
		// is always overwritten, even with null.
		if (userId != null) {
			setUserId(userId);
		}
		GlobalVAR.userid = userId;

		dataCollectCenter.getCommonInfo();
		String startupMessage = dataCollectCenter.extractInfo();
		if (startupMessage != null && !startupMessage.isEmpty()) {
			// If encoding fails, the empty string is still sent.
			String encodeString = "";
			try {
				encodeString = CustomBase64.encode(startupMessage);
			} catch (UnsupportedEncodingException e) {
				MLog.e(TAG, e.toString());
			}
			dataCollectCenter.sendDataInfo(encodeString, new HttpUtils.ResponseListener() {
				@Override
				public void onSuccess(String response) {
					try {
						MLog.d(TAG, "startup info sent: " + new JSONObject(response).optString("ex", ""));
						// Cleared only when the reply parses, so a bad reply keeps the data.
						DataCollectCenter.getInstance().clearInfo();
					} catch (JSONException e) {
						MLog.e(TAG, e.toString());
					}
				}

				@Override
				public void onFail(String response) {
					MLog.d(TAG, "send startup info Fail ");
				}

				@Override
				public void onSuccess(InputStream is) {
				}
			});
		}

		Activity activity = ActivityStorage.getInstance().getCurrent();
		Utility.toastWelcome(activity, mResponse.getUsername(), mResponse.isModified());
		try {
			((CNLoginController) CNLoginController.getInstance()).updatingCredentialsInfo(
					mResponse.getCredentialsInfo(), mResponse.getAppInfo());
		} catch (SDKException e) {
			MLog.e(TAG, e.toString());
		}
		// The advertisement runs last, after the credentials update.
		RalnevanAdvertise.getInstance().execute(Ralnevan.getCurrentActivity(), mResponse.getAdvertiseInfo());
	}

	/**
	 * Passes the id to the native login layer, then to Platform.
	 */
	private void setUserId(String userId) {
		try {
			JSONObject json = new JSONObject();
			// The native login layer picks the function by the enum's ordinal.
			json.put("method", JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
			json.put("user_id", userId);
			String ret = JNIProxy.callNativeCNLogin(json.toString());
			MLog.v(TAG, "setUserId returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
		// Runs even when the native call failed.
		Platform.getInstance().setUserId(userId);
	}

	/**
	 * The exit/retry dialog: exit ends the game, retry runs the check again.
	 */
	public void showServerErrorDialog() {
		RalnevanResource r = RalnevanResource.getInstance();
		// Needs the current activity for the dialog window, and must run on the main thread, as
		// onPostExecute does.
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStorage.getInstance().getCurrent());
		// Not cancelable, so the back key cannot close the dialog; the user must pick exit or
		// retry.
		builder.setCancelable(false)
				.setNegativeButton(r.getString("mbga_SdkChkAndAuthTask_Dialog_exit"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Ends the whole process, not just the activity.
						System.exit(0);
					}
				})
				.setPositiveButton(r.getString("mbga_SdkChkAndAuthTask_Dialog_retry"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						// An AsyncTask runs only once, so the retry is a new task.
						new SdkChkAndAuthTask().execute();
					}
				});
		AlertDialog error = builder.create();
		error.setMessage(r.getString("mbga_SdkChkAndAuthTask_Server_error"));
		error.show();
	}
}
