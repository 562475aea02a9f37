/*
 * Runs one login check request off the main thread and applies the reply on the main thread.
 * doInBackground picks the server and path from the parameter map, joins the remaining entries
 * into a query string, and stores the reply and a failure flag in fields that onPostExecute then
 * reads. On a "login_complete" reply it saves the token, passes the user id to native code and
 * Platform, sends pending collected data, greets the user, updates credentials and may start
 * advertising. Error or other replies open a dialog whose retry runs a new task with a copy of the
 * same map.
 */
package com.sydelix.account.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.sydelix.account.http.RalnevanHttpApiImpl;
import com.sydelix.account.model.SdkChkAndAuthRequest;
import com.sydelix.account.model.SdkChkAndAuthResponse;
import com.sydelix.account.model.Sso;
import com.sydelix.account.utils.RalnevanException;
import com.sydelix.account.utils.Utility;
import com.sydelix.account.weakaccount.WeakAccountActivity;
import com.sydelix.advertise.RalnevanAdvertise;
import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.datacollect.DataCollectCenter;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CustomBase64;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.RalnevanConstant;
import com.ralnevan.android.utils.RalnevanTimingLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "LoginTask";

	private SdkChkAndAuthResponse sdkChkAndAuthResponse = null;

	/**
	 * Set only when the request throws, and checked before the reply in onPostExecute.
	 */
	private Boolean serverError = false;

	private HashMap<String, String> paramsMap;

	private Boolean usingHttps = false;

	public LoginTask(HashMap<String, String> paramsMap) {
		super();
		this.paramsMap = paramsMap;
	}
	
	/**
	 * Static, so it is shared by every task and replaced each time a request is made.
	 */
	public static RalnevanTimingLogger s_TimingLogger = null;

	@Override
	protected Boolean doInBackground(Void... params) {
		String url = "";
		String redirectUrl = paramsMap.get("redirectUrl");
		// Without a non-empty redirectUrl no request is sent and false is returned; onPostExecute
		// then finds no error and a null reply, and only logs.
		if (null != redirectUrl && !redirectUrl.equals("")) {
			String httpsSting = paramsMap.get("https");
			// Values other than exactly "true" or "false" keep the default of false.
			if(httpsSting!=null){
				if(httpsSting.equals("true")){
					usingHttps = true;
				}else if(httpsSting.equals("false")){
					usingHttps = false;
				}
			}

			String paramsString = "";
			// Every other entry is appended as-is with a leading "&", in HashMap order:
			// {redirectUrl=a, https=true, id=5} gives "&id=5".
			for (String key : paramsMap.keySet()) {
				if (!key.equals("redirectUrl") && !key.equals("https")) {
					paramsString += ("&" + key + "=" + paramsMap.get(key));
				}
			}

			// Signed for the URL that sdkChkAndAuth requests: the server that usingHttps picks.
			url = (usingHttps ? GlobalVAR.API_SSL_SERVER : GlobalVAR.API_SERVER) + "/" + redirectUrl;
				
			SdkChkAndAuthRequest request = new SdkChkAndAuthRequest(
					ActivityStorage.getInstance().getCurrent(),
					url,
					paramsString);

			RalnevanHttpApiImpl ralnevanHttpApi = RalnevanHttpApiImpl.createHttpApi();

			s_TimingLogger = new RalnevanTimingLogger("ralnevan", "Login");
			try {	
				sdkChkAndAuthResponse = ralnevanHttpApi.sdkChkAndAuth(request,
                        "/" + redirectUrl, usingHttps);
			} catch (RalnevanException e) {
				MLog.e(TAG, e.toString());
				serverError = true;
			} catch (IOException e) {
				MLog.e(TAG, e.toString());
				serverError = true;
			} 
			
			// The split is recorded and true returned whether or not the request failed.
			s_TimingLogger.addSplit(RalnevanConstant.LOGIN_CONSUMING_TIME);
			return true;
		}

		return false;
	}
	
	
	@Override
	protected void onPostExecute(Boolean loggedIn) {
		DataCollectCenter mDataCollectCenter = DataCollectCenter.getInstance();
		mDataCollectCenter.getApiPerformance();
		if (serverError) {
			// The error dialog is skipped when isShortCut is set.
			if (!GlobalVAR.isShortCut) {
				showServerErrorDialog();
			}
		} else {
			if (sdkChkAndAuthResponse == null) {
				MLog.e(TAG, "sdk chk and auth response is null!");
				return;
			}

			MLog.e(TAG, "response: " + sdkChkAndAuthResponse.toString());

			// Three reply types are checked; "please_regist" and any unrecognised type both end in
			// the error dialog.
			if ("please_login_view".equals(sdkChkAndAuthResponse.getSdkChkType())) {
				String viewUrl = sdkChkAndAuthResponse.getViewURL();
				String btnUrl = sdkChkAndAuthResponse.getBtnURL();
				WeakAccountActivity.actionWeakAccount(ActivityStorage
                        .getInstance().getCurrent()
                        .getApplicationContext(), viewUrl, btnUrl);

			} else if ("login_complete".equals(sdkChkAndAuthResponse
					.getSdkChkType())) {

				CNAdController.isLoginComplete = true;
				MLog.v(TAG, "updating credentials info...");
				MLog.v(TAG, sdkChkAndAuthResponse.getUsername());
				MLog.v(TAG, sdkChkAndAuthResponse.getUserId());
				
				
				
				
				
				// A token that is null or the literal string "null" is not saved, so any earlier
				// token stays.
				if (sdkChkAndAuthResponse.getToken() != null && !"null".equals(sdkChkAndAuthResponse.getToken())) {
					// 保存token用于下次登陆
					Sso sso = new Sso(sdkChkAndAuthResponse.getToken(),
							sdkChkAndAuthResponse.getUserId(),
							sdkChkAndAuthResponse.getUsername());
					Utility.writeToken(sso);
				}
				
				
				
				String credentialsInfo = sdkChkAndAuthResponse
						.getCredentialsInfo();
				String appInfo = sdkChkAndAuthResponse.getAppInfo();
				String myUserId = sdkChkAndAuthResponse.getUserId();
				// Native code and Platform get only a non-null id, but GlobalVAR.userid is
				// overwritten even with null.
				if (myUserId != null) {
					setUserId(myUserId);
				}
				
				GlobalVAR.userid = myUserId;
				//登陆完成则判断是否有开启数据采集但是没有发送的数据
				mDataCollectCenter.getCommonInfo();
				String startupMessage = mDataCollectCenter.extractInfo();
				String encodeString = "";
				// Data is sent only when extraction yields a non-empty message; if encoding
				// throws, an empty string is sent.
				if(startupMessage!=null&&!startupMessage.isEmpty()){
					try {
						encodeString = CustomBase64.encode(startupMessage);
					} catch (UnsupportedEncodingException e) {
						MLog.e(TAG, e.toString());
					}
					mDataCollectCenter.sendDataInfo(encodeString, new HttpUtils.ResponseListener() {
						
						@Override
						public void onSuccess(String response) {
							String decodeString = null;
							try {
								decodeString = new JSONObject(response).optString("ex", "");
								// Collected data is cleared only when the reply parses as JSON, so
								// after a failure or a parse error it stays for a later send.
								DataCollectCenter.getInstance().clearInfo();
							} catch (JSONException e) {
								MLog.e(TAG, e.toString());
							}
							MLog.d(TAG, "decode startup message is: "+decodeString);
							MLog.d(TAG, "send startup info successfully ");
						}
						
						@Override
						public void onFail(String reponse) {
							MLog.d(TAG, "send startup info Fail ");
						}

						@Override
						public void onSuccess(InputStream is) {
							
						}
					});
				}
				
				
				Utility.toastWelcome(
						ActivityStorage.getInstance().getCurrent(),
						sdkChkAndAuthResponse.getUsername(),
						sdkChkAndAuthResponse.isModified());
				try {
					((CNLoginController) CNLoginController.getInstance())
							.updatingCredentialsInfo(credentialsInfo, appInfo);
				} catch (SDKException e) {
					MLog.e(TAG, e.toString());
				}
				
				
				// Advertising runs only for the TW and CN regions.
				if (GlobalVAR.REGION == Ralnevan.Region.TW||GlobalVAR.REGION == Ralnevan.Region.CN) {
					RalnevanAdvertise.getInstance().execute(Ralnevan.getCurrentActivity(),sdkChkAndAuthResponse.getAdvertiseInfo());
				}
				

			} else if ("please_regist".equals(sdkChkAndAuthResponse.getSdkChkType())) {

				showServerErrorDialog();

			} else {

				showServerErrorDialog();

			}

		}
	}

	/**
	 * Sends the native side a JSON object holding the SET_USER_ID ordinal and the id. Any error
	 * there is logged, and Platform is updated regardless.
	 */
	private void setUserId(String userId) {
		try {

            JSONObject json = new JSONObject();
            json.put("method",
                    JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
            json.put("user_id", userId);

            String ret = JNIProxy.callNativeCNLogin(json.toString());
            MLog.v(TAG, "setUserId returns " + ret);
		} catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
		}
		
		
		Platform.getInstance().setUserId(userId);
		
	}

	/**
	 * 弹出对话框提示server返回error
	 */
	public void showServerErrorDialog() {
		// Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ActivityStorage.getInstance().getCurrent());
		// Not cancelable, so the user must pick exit or retry.
		builder.setCancelable(false)
				.setNegativeButton(
						RalnevanResource.getInstance().getString(
								"mbga_SdkChkAndAuthTask_Dialog_exit"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								System.exit(0);
							}
						})
				.setPositiveButton(
						RalnevanResource.getInstance().getString(
								"mbga_SdkChkAndAuthTask_Dialog_retry"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								// An AsyncTask instance can execute only once, so retry makes a
								// new task, handing it its own copy of the parameters.
								HashMap<String, String> tmpParamsMap = new HashMap<String, String>();
								tmpParamsMap.putAll(paramsMap);
								LoginTask loginTask = new LoginTask(
										tmpParamsMap);
								loginTask.execute();
							}
						});
		AlertDialog error = builder.create();
		error.setMessage(RalnevanResource.getInstance().getString(
				"mbga_SdkChkAndAuthTask_Server_error"));
		error.show();
	}

}
