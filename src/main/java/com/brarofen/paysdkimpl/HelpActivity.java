/*
 * Feedback screen for payment problems: it shows contact details and the SDK version, then
 * validates and submits the problem text, phone number and QQ number. Submitting shows a progress
 * dialog and starts a worker thread. That thread builds a JSON request from the form, the stored
 * login data and device details, posts it, and sends one message to the handler. The handler
 * dismisses the dialog; on success it toasts and closes the screen, and on error it toasts the
 * message and stays open.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.paydef.MSG;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.SLog;

import java.io.InputStream;

import org.json.JSONObject;

public class HelpActivity extends Activity {
    public final static int MSG_ERROR = -1;
    public final static int MSG_OK = 1;
    private static final String TAG = "Help";
    private ProgressDialog progressDialog;
    private Activity activity = this;
    private ConnectivityManager manager;
    /**
     * Store read at submit time for the username, auth cookie, app key, secret key and current
     * order.
     */
    private AppConf conf = new AppConf("wdjLogin", 0);
	
	/**
	 * No FLAG_ACTIVITY_NEW_TASK is set, so the context passed should be an Activity.
	 */
	public static void callFeedbackActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, HelpActivity.class);
        context.startActivity(intent);
    }

    /**
     * Created while the activity is constructed on the main thread, so messages sent from
     * doSubmit's worker thread are handled where the dialog and toasts can be touched.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
            case MSG_OK:
            	showToast("您的反馈已经成功提交，谢谢！");
                activity.finish();
                break;
            case MSG_ERROR:
            	// msg.obj is the exception message and may be null, so it is converted with
            	// String.valueOf here.
            	showToast("提交失败："+MSG.trans(String.valueOf(msg.obj)));
                break;
            }
        }
    };
    
    @Override
    public void onDestroy() {
    	SLog.e(TAG, "start onDestroy~~~");
    	// A dialog still showing when the activity is destroyed would leak its window.
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    	}
        super.onDestroy();
    }
    
    private Toast mToast = null;
	/**
	 * Cancelling the previous toast makes a new message replace the old one instead of queueing
	 * behind it; null or empty text shows nothing.
	 */
	private void showToast(String str){
		if(!TextUtils.isEmpty(str)){
			if(mToast != null){
				mToast.cancel();
			}
			mToast= Toast.makeText(activity.getApplicationContext(), str, Toast.LENGTH_SHORT);
			mToast.show();
		}
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	SLog.e(TAG, "start onCreate~~~");
		super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        manager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager!=null&&manager.getActiveNetworkInfo()!=null){
        	SLog.e(TAG, "net:"+manager.getActiveNetworkInfo().getTypeName()+",mobile:"+Build.MODEL);
        }
        setContentView(RR.getLayoutId("feedback_layout"));
        Resources resouce = this.getResources();
        int screenWidth = resouce.getDisplayMetrics().widthPixels;
        float density = resouce.getDisplayMetrics().density;
        // Portrait uses 98% of the screen width; landscape uses a fixed 420dp. On a 1080px-wide
        // screen at density 3, portrait gives 1080*98/100 = 1058px and landscape gives 420*3 =
        // 1260px. Taking the max keeps any larger width already set on the window.
        int defaultWindowWidth = screenWidth*98/100;
        if (resouce.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            defaultWindowWidth = (int) (420 * density);
        }
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.width = Math.max(layout.width, defaultWindowWidth);
        getWindow().setAttributes(layout);
        View v = findViewById(RR.getItemId("feedback_back_to_button"));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        
        TextView tv = (TextView) findViewById(RR.getItemId("customer_service_contact_information_mobile"));
        tv.setText(Html
                        .fromHtml("电话：<font color=\"blue\"><u>400 000 0000</u></font>"));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent i = new Intent();
    			i.setAction(Intent.ACTION_DIAL);
    			i.setData(Uri.parse("tel:4000000000"));
    			startActivity(i);
            }
        });
        TextView email = (TextView) findViewById(RR.getItemId("customer_service_contact_information_email"));
        email.setText(Html
                        .fromHtml("邮件：payment@service.example"));
		// The plugin APK asset counts as present only if it opens; AssetManager.open throws when
		// it is missing, which leaves the flag false.
		boolean alipay_plugin = false;
		try {
			InputStream open = getAssets().open("alipay_plugin_20130412msp.apk");
			if(open!=null){
				alipay_plugin = true;
				open.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			alipay_plugin = false;
		}
        // The version label's punctuation depends on whether that asset is packaged: a full-width
        // colon when present, a space when absent.
        TextView tv1 = (TextView) findViewById(RR.getItemId("sdk_version_in_feedback"));
        if(alipay_plugin){
        	tv1.setText("SDK版本：1.5.2");
        }else{
        	tv1.setText("SDK版本 1.5.2");
        }
        progressDialog = new ProgressDialog(activity);
        findViewById(RR.getItemId("feed_back_submit_button"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	String problem = textString(RR.getItemId("payment_problem_description"));
                    	String mobile = textString(RR.getItemId("customer_contact_information_mobile"));
                    	String qq = textString(RR.getItemId("customer_contact_information_qq"));
            			String username = conf.get(activity, "username");
            			String wdj_auth = conf.get(activity, "wdj_auth");
                    	// Checks run in order and only the first failure is shown. Only the phone
                    	// number is trimmed, so it must be exactly 11 characters after trimming.
                    	// The problem and QQ lengths count surrounding spaces, so "  a" passes the
                    	// 3-character minimum.
                    	if(problem.length()<3){
                    		showToast("请填写完整的问题信息");
                    	} else if(mobile.trim().length()!=11){
                    		showToast("请填写正确的手机号");
                    	} else if(qq.length()<3){
                    		showToast("请填写正确的QQ号");
                    	} else {
                    		doSubmit(problem, mobile, qq, username, wdj_auth);
                    	}
                    }
                });
    }

    /**
     * The network post runs on a new thread so it stays off the UI thread. The non-cancelable
     * dialog blocks further input until the handler dismisses it.
     */
    protected void doSubmit(final String problem, final String mobile, final String qq, final String username, final String wdj_auth) {
        progressDialog.setMessage("正在连接服务器，请稍后");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
            	Message msg = handler.obtainMessage();
                // The message defaults to success and switches to MSG_ERROR if anything in the try
                // block throws, so each submit sends exactly one message.
                msg.what = MSG_OK;

                try {
                    JSONObject j = new JSONObject();
                    JSONObject jsonCreateAccountJson = new JSONObject();
                    // A missing username becomes the text "null" here and in buyerEmail, and a
                    // missing cookie becomes "wdj_auth=null".
                    jsonCreateAccountJson.put("username", ""+username);
                    jsonCreateAccountJson.put("cookie", "wdj_auth="+wdj_auth);
                    j.put("payAccountInfo", jsonCreateAccountJson.toString());
                    j.put("appkey_id", conf.get(activity, "appkey"));
                    // With no current order, put receives null, which removes the key, so order_id
                    // is left out of the request.
                    j.put("order_id", conf.getOrder(activity) == null ? null : conf.getOrder(activity).order_no);
                    j.put("problem", problem);
                    j.put("mobile", mobile);
                    j.put("qq", qq);
                    if(manager!=null&&manager.getActiveNetworkInfo()!=null){
                    	j.put("network", manager.getActiveNetworkInfo().getTypeName());
                    }
        			j.put("model", Build.MODEL);
        			j.put("brand", Build.BRAND);
        			j.put("android", Build.VERSION.RELEASE);
                    j.put("buyerEmail", ""+username);
                    // The account info carries the auth cookie and stays out of the log.
                    JSONObject logged = new JSONObject(j.toString());
                    logged.remove("payAccountInfo");
                    SLog.i(TAG, "help:"+logged);
                    WandouPayImpl.post(Config.serverPath
                            + "/pay/help/feedback", j.toString(), conf.get(activity, "secretkey"));
                } catch (Exception e) {
                	msg.what = MSG_ERROR;
                	msg.obj = e.getMessage();
                    SLog.e(TAG, "MSG_ERROR", e);
                }
                msg.sendToTarget();
            }
        }).start();
    }
    
    /**
     * Assumes a view with this id exists and is a TextView; otherwise the cast or the getText call
     * throws.
     */
    public String textString(int id){
    	return ((TextView) findViewById(id)).getText().toString();
    }
}
