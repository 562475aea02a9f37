/*
 * Hosts the account web page's navigation inside a WebView and turns special in-page URLs into
 * native actions. shouldOverrideUrlLoading routes command-prefixed URLs to handleNgcoreCommand,
 * and hands "file:" URLs to an external viewer. A login-success command stores the token, notifies
 * the login controller, uploads collected device info and closes the activity. Page start and
 * finish callbacks toggle the shared progress bar, and finishing also syncs cookies.
 */
package com.sydelix.account.weakaccount;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sydelix.account.model.Sso;
import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.cn.datacollect.DataCollectCenter;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CustomBase64;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeakAccountWebViewClient extends WebViewClient{
		
	private static final String TAG="WeakAccountWebViewClient";
	
    private static String CONNECTION_ALERT_DIALOG_TITLE="Server connection failed.";
    private static String CONNECTION_ALERT_DIALOG_MESSAGE="Unable to connect to server. Please check your connection before attempting to access again.";
    
    private JSONObject mOnAuthChallengeCallback = null;
    private ProgressBar mProgress;
    private WeakAccountActivity mActivity;
    private String userAgent;
    public WeakAccountWebViewClient(ProgressBar p,Activity weakAccountActivity ){
		// The cast requires the caller to pass a WeakAccountActivity; any other Activity throws
		// ClassCastException here. The user agent is read once, so later changes to GlobalVAR are
		// not seen.
		mActivity = (WeakAccountActivity) weakAccountActivity;
		mProgress = p;
		userAgent = GlobalVAR.userAgent;
		MLog.v(TAG, "userAgent="+userAgent);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		MLog.d(TAG,"onReceivedHttpAuthRequest"+host+realm);
		// Reuses credentials the WebView has stored for this host and realm; the array holds
		// username at index 0 and password at index 1.
		String [] cred=view.getHttpAuthUsernamePassword(host, realm);
    	if(cred==null){
    		MLog.i(TAG,"Http Auth is required");
    		// The host and realm are recorded only when a callback object has been set; either way
    		// the request is then cancelled.
    		if (mOnAuthChallengeCallback != null) {
                try {
                    mOnAuthChallengeCallback.put("host", host);
                    mOnAuthChallengeCallback.put("realm", realm);
                } catch (Exception e) {
                	MLog.e(TAG, e.getMessage());
                }
            }
    		handler.cancel();
    	}else{
    		handler.proceed(cred[0],cred[1]);
    	}

	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,	SslError error) {
				// Any certificate error cancels the load rather than proceeding.
				handler.cancel();		
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean retval = false;
		// A null URL falls through and returns false, letting the WebView handle it as usual.
		if (null != url){
			MLog.d(TAG,"@@URL ==> "+url);
			if (url.startsWith(NgCommands.NGCOMMAND_PREFIX)) {
				retval = handleNgcoreCommand(url);
			}else if(url.contains("file:")&&url.indexOf("file:")==0){
				Intent intent = new Intent(); 
					//调用系统程序打开文件
				    //设置Action类型  
				intent.setAction(Intent.ACTION_VIEW); 
				//资源路径  
				String url_download = url.substring( url.indexOf("file://")+"file://".length() );
				
				MLog.d(TAG,"Download URL ==> "+url);
				Uri content_uri_browsers = Uri.parse(url_download);  
				intent.setData(content_uri_browsers); 
				try {
					mActivity.startActivity(intent); 
				} catch (ActivityNotFoundException e) {
					MLog.w(TAG, "No activity found for " + url_download);
				}
				
				// The URL counts as handled even when no activity could open it, so the WebView
				// never loads it itself.
				retval = true;
			}
		}
		return retval;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		MLog.v(TAG, "onPageStarted="+url);
		showProgressDialog();
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		// Flushes cookies set by the page to storage once each load ends.
		CookieSyncManager.getInstance().sync();
		MLog.v(TAG,"onPageFinished.url="+url);
		
		disableProgressDialog();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		MLog.d(TAG, "onReceivedError"+errorCode+":"+description+":"+ failingUrl);
		
	}

	/**
	 * handler ngcommands
	 */
	public boolean handleNgcoreCommand(String url) {
		MLog.d("handleNgcoreCommand","ngcore command= "+url);

		// Recognised commands return true so the WebView does not try to load them; anything else
		// returns false.
		boolean retval = true;
		if (url.startsWith(NgCommands.NGCOMMAND_CLOSEAPP)) {
		
			// Closes the game activity as well as this one, so both must exist when this command
			// arrives.
			GlobalVAR.gameActivity.finish(); // send GlobalVAR.gameActivity finish
			mActivity.finish();
		}
		else if (url.startsWith(NgCommands.NGCOMMAND_ONLOGINSUCCESSED)){
			
			 Bundle urlBundle=UrlUtils.parseUrl(url);
			 // A login command without the "login_complete" parameter is still reported as handled
			 // but does nothing.
			 if(urlBundle.containsKey("login_complete")){
				 String user_id = urlBundle.getString("user_id");
				 String token = urlBundle.getString("token");
				 String username = urlBundle.getString("nickname");
				 boolean isModified = true;
				 
				 String chg_flg = urlBundle.getString("chg_flg");
				 // Only a "0" flag marks the name as unchanged; a missing flag or any other value
				 // leaves isModified true.
				 if("0".equals(chg_flg)){
					 isModified = false;
				 }
				 
				Utility.writeToken(new Sso(token,user_id,username));
				// A failure from the login controller is only printed; the token is already
				// written and the flow continues.
				try {
					CNLoginController.getInstance().onLoginComplete(user_id);
				} catch (SDKException e) {
					e.printStackTrace();
				}
				
				DataCollectCenter dc = DataCollectCenter.getInstance();
				GlobalVAR.userid = user_id;
				dc.getCommonInfo();
				String extractInfo = dc.extractInfo();
				String encodeInfo = "";
				// Nothing is uploaded when the collected info is null or empty.
				if(extractInfo != null && !"".equals(extractInfo)){
					try {
			    		encodeInfo = CustomBase64.encode(extractInfo);
			    	} catch (UnsupportedEncodingException e1) {
			    		// If encoding fails, encodeInfo stays empty and that empty string is still
			    		// sent.
			    		e1.printStackTrace();
			    	}
					dc.sendDataInfo(encodeInfo,new HttpUtils.ResponseListener() {
		    			@Override
		    			public void onSuccess(InputStream inputStream) {
		    				
		    			}
		    			
		    			@Override
		    			public void onSuccess(String reponse) {
		    				String decodeString = null;
							try {
								decodeString = new JSONObject(reponse).optString("ex","");
								// Collected info is cleared only after the response parses as
								// JSON; on a parse error or onFail it is kept.
								DataCollectCenter.getInstance().clearInfo();
							} catch (JSONException e) {
								e.printStackTrace();
							}
		    				MLog.d(TAG, "decode startup message is: "+decodeString);
		    				MLog.d(TAG, "send startup info successfully ");
		    			}
		    			
		    			@Override
		    			public void onFail(String reponse) {
		    				MLog.d(TAG, "send startup info Fail ");
		    			}
		    		});
				}
				
				 Utility.toastWelcome(mActivity, username,isModified);
				 CookieSyncManager.getInstance().sync();
				 // Cookies are synced before finishing so the session survives the activity
				 // closing.
				 mActivity.finish();
			 }
		}else if (url.startsWith(NgCommands.NGCOMMAND_HIDEBUTTON)) {
			mActivity.hideButton();
		} else {
			retval = false; // default to having not handled the url
		}

		return retval;
	}
	
	
	void  showProgressDialog(){
		MLog.v("TAG", "showProgressDialog()");
		this.mProgress.setVisibility(View.VISIBLE);
	}
	
    protected void disableProgressDialog() {
		MLog.v("TAG", "disableProgressDialog()");
		this.mProgress.setVisibility(View.INVISIBLE);
	}

}
