/*
 * Shows a registration form and a scrollable agreement text, and switches between them by saving a
 * "layout" key in AppConf so a new onCreate reopens whichever was last shown. Register validates
 * the form, doReg posts it on a worker thread, and registerHandler handles the reply on the UI
 * thread. On success it returns email and password in the result intent and finishes. Error codes
 * 10001 or 10004 set need_capcha and load a captcha image. Success and failure are logged through
 * LogEvent with the time since onCreate.
 */
package com.brarofen.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.paydef.MSG;
import com.brarofen.paysdkimpl.LogEvent;
import com.brarofen.util.AppConf;
import com.brarofen.util.HttpUtil;
import com.brarofen.util.MD5;
import com.brarofen.util.RR;
import com.brarofen.util.SLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private static final String TAG = "RegisterActivity";
	public final String url_register = "https://account.payservice.example/v1/payservice/register.json";
	private static final String layout_key = "layout";
	public final String url_codeImg = "http://account-http.payservice.example/v1/seccode/";
	private static final String layout_agreement = "note_layout";
	/**
	 * MSG_REGISTER's value 1 matches the literal 1 tested in registerHandler.
	 */
	public final int MSG_ERROR = -1;
	public final int MSG_REGISTER = 1;
	public final int MSG_GETIMG = 2;
	private Activity activity = this;
	private String username;
	private String nick;
	private String password;
	/**
	 * Static, so once a captcha is required it stays so for later instances in the same process
	 * until a registration succeeds.
	 */
	private static boolean need_capcha = false;
	private String seccode;
	/**
	 * Persists the layout key, nick and username across activity instances.
	 */
	private AppConf conf = new AppConf("wdjLogin", 0);

	/**
	 * Written by the captcha worker thread and read by the handler, hence the synchronized
	 * accessors.
	 */
	private Bitmap codeImage;
	private long log_start_time = 0;

	private synchronized Bitmap getCodeImg(){
		return codeImage;
	}
	private synchronized void setCodeImg(Bitmap b){
		codeImage = b;
	}
	/**
	 * Made during construction on the main thread, so handleMessage runs on the UI thread and may
	 * touch views.
	 */
	Handler registerHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Buttons are re-enabled on every message, including a captcha image arriving.
			buttons(true);
			View v=findViewById(RR.getItemId("register"));
			v.setEnabled(true);
			try{
				SLog.i("register",""+msg.obj);
				if (msg.what == 1) {
					// msg.obj holds the raw response body; if it is not valid JSON, the catch
					// below turns it into MSG_ERROR.
					JSONObject json =  new JSONObject(""+msg.obj);
					if (json.getInt("error")==0) {
						setToast("注册成功：" + json.getString("msg"));
						// The starting intent is reused as the result, carrying the new email and
						// plain password back to the caller.
						Intent it = activity.getIntent();
						it.putExtra("username", username);
						it.putExtra("password", password);
						need_capcha = false;
						HashMap<String,String> infos=new HashMap<String, String>();
						infos.put("costtime",""+(System.currentTimeMillis()-log_start_time));
						infos.put("email",username);
						LogEvent.upload(activity, "paysdk.user.register_success", infos);
						activity.setResult(RESULT_OK, it);
						activity.finish();
						return;
					} else if(json.getInt("error")==10001 || json.getInt("error")==10004){
						SLog.i(TAG,"need_capcha");
						need_capcha= true;
						setToast(json.getString("msg"));
						showCheckCodeImg();					
					} else {
						setToast("注册失败 " + json.getString("msg"));
					}
					// Reached for the captcha case and for other server errors; the reason is
					// logged as "code:msg".
					HashMap<String,String> infos=new HashMap<String, String>();
					infos.put("costtime",""+(System.currentTimeMillis()-log_start_time));
					infos.put("reason",json.getInt("error")+":"+json.getString("msg"));
					LogEvent.fillPhoneInfo(activity, infos);
					LogEvent.upload(activity, "paysdk.user.register_fail", infos);
				} else if (msg.what == MSG_GETIMG) {
					ImageView imgageView = (ImageView) activity.findViewById(RR.getItemId("checkCodeImg"));
					imgageView.setImageBitmap(getCodeImg());	
					return;
				}
			}catch(JSONException e){
				// Rewriting the message lets the MSG_ERROR branch below show the toast.
				msg.what=MSG_ERROR;
				msg.obj="JSONException:"+msg.obj;
			}
			// Covers worker-thread failures and JSON parse failures; the text is passed through
			// MSG.trans before display.
			if (msg.what == MSG_ERROR){
				setToast("注册失败 "+MSG.trans(msg.obj.toString()));
			}			
		}
	};
	/**
	 * Null checks are needed because the agreement layout lacks these views.
	 */
	public void buttons(boolean enabled){
		View v = findViewById(RR.getItemId("register"));
		if(v!=null){
			v.setEnabled(enabled);
		}
		v = findViewById(RR.getItemId("reg_cancel"));
		if(v!=null){
			v.setEnabled(enabled);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SLog.i(TAG,"start onCreate~~~");
		log_start_time = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		// A saved layout key means the agreement was last shown, so it is shown again.
		if (conf.get(this, layout_key) == null) {
			reg_layout();			
		}else{
			agreement_layout();
		}
	}

	/**
	 * Returns an error text or null: rejects null, fewer than 6 chars, or any char above 127, so
	 * "abc12é" fails on its last char.
	 */
	public String checkPwd(String password){
		if (password == null || password.length() < 6) {
			return "请输入至少六位密码";
		}
		for (char c : password.toCharArray()) {
			if (c>127||c<0) {
				return "密码必须为字母或数字或字符";
				
			}
		}
		return null;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        SLog.i(TAG,"onKeyDown " + keyCode + "," + event);
        // Back on the agreement screen returns to the form rather than closing; the key check
        // tells which screen is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && conf.get(this, layout_key)!=null) {
        	conf.put(this, layout_key, null);
        	reg_layout();
            return false;// 需要加上改行，避免activity关闭
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	private void agreement_layout(){
		// Saved before setContentView so a recreated activity reopens the agreement.
		conf.put(this, layout_key, layout_agreement);
		setContentView(RR.getLayoutId(layout_agreement));
		TextView tv = (TextView) findViewById(RR.getItemId("note"));
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
    	int id = RR.getIdentifier("agreement_detail", "string");
    	SLog.w(TAG, "string:"+id);
    	// The agreement text is an HTML string resource found by name.
    	tv.setText(Html.fromHtml(this.getString(id)));
    	View v = findViewById(RR.getItemId("back"));
    	v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reg_layout();
			}
		});
	}
	private void reg_layout(){
        // Clears the key so the next onCreate shows the form.
        conf.put(this, layout_key, null);
		setContentView(RR.getLayoutId("mini_register_layout"));
		// 填入上次保存的昵称和已输入的密码
		nick = conf.get(activity, "nick");
		setTextString(RR.getItemId("nick"), nick);
		setTextString(RR.getItemId("password"), password);
		TextView tv=(TextView) findViewById(RR.getItemId("user_agreement"));
    	int id = RR.getIdentifier("user_agreement_title", "string");
    	tv.setText(Html.fromHtml(this.getString(id)));
    	View v = tv;
    	v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Typed values are saved before switching layouts, because setContentView discards
				// the form's views.
				TextView tv=(TextView) findViewById(RR.getItemId("email"));
				// 保存编辑框内已输入的信息
				conf.put(activity, "username", tv.getText().toString());
				tv=(TextView) findViewById(RR.getItemId("nick"));
				conf.put(activity, "nick", tv.getText().toString());
				username = textString(RR.getItemId("email"));
				nick = textString(RR.getItemId("nick"));
				password = textString(RR.getItemId("password"));
				agreement_layout();
			}
		});
		v = findViewById(RR.getItemId("register"));
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				username = textString(RR.getItemId("email"));
				nick = textString(RR.getItemId("nick"));
				password = textString(RR.getItemId("password"));
				seccode = textString(RR.getItemId("checkCode"));
				// Checks run in order: password, then agreement checkbox, then a captcha of at
				// least 2 chars only when need_capcha is set.
				String info=checkPwd(password);
				if (info != null) {
					setToast(info);
				} else {
					CheckBox cb=(CheckBox) findViewById(RR.getItemId("user_agreement_ok"));
					if (!cb.isChecked()) {
						setToast("请勾选同意最终用户条款");
					} else if (need_capcha && (seccode==null || seccode.length()<2)) {
						setToast("请输入图形验证码");
					} else {
						// Disabled to block double submits; registerHandler re-enables it when any
						// reply arrives.
						v.setEnabled(false);
						doReg(username, nick, password, seccode);
					}
				}
			}
		});
		v = findViewById(RR.getItemId("reg_cancel"));
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		// Restores the captcha line when an earlier attempt required it.
		if (need_capcha) {
			showCheckCodeImg();
		}
		v = findViewById(RR.getItemId("checkCodeImg"));
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setToast("正在切换图形验证码");
				showCheckCodeImg();
			}
		});
		CheckBox cb = (CheckBox) findViewById(RR.getItemId("show_password"));
		// Rebuilding the layout reapplies the show-password state before the listener takes over.
		if(cb.isChecked()){
		EditText ev = (EditText) findViewById(RR.getItemId("password"));
		ev.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText tv = (EditText) findViewById(RR.getItemId("password"));
				if(isChecked){
					tv.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else{
					tv.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		v = findViewById(RR.getItemId("show_password_text"));
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)findViewById(RR.getItemId("show_password"));
				cb.setChecked(!cb.isChecked());
			}
		});
		((CheckBox)findViewById(RR.getItemId("user_agreement_ok"))).setChecked(true);
		v = findViewById(RR.getItemId("user_agreement_text"));
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)findViewById(RR.getItemId("user_agreement_ok"));
				cb.setChecked(!cb.isChecked());
			}
		});
	}

	/**
	 * Disables both buttons, then posts on a worker thread; any exception becomes MSG_ERROR
	 * carrying the exception text. Only a hash of the password is sent, with passmode declaring it
	 * MD5.
	 */
	private void doReg(final String username, final String nick, final String password, final String seccode) {
		buttons(false);
		new Thread(new Runnable() {
			@Override public void run() {
				Message msg = registerHandler.obtainMessage();
				msg.what = MSG_REGISTER;
				try {
					Map<String, String> par = new HashMap<String, String>();
					par.put("email", username);
					par.put("username", nick);
					par.put("password", MD5.get(password));
					par.put("passmode", "md5");
					par.put("seccode", seccode);
					msg.obj = HttpUtil.post(url_register,par, null);
					
				} catch (Exception e) {
					SLog.e("doReg", e);
					msg.what = MSG_ERROR;
					msg.obj = e.toString();
				}
				registerHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * The captcha line is shown at once; the image is stored via setCodeImg before the message is
	 * sent, so the handler reads the new bitmap. A failed fetch is reported as MSG_ERROR with
	 * NETWORK_ERROR.
	 */
	private void showCheckCodeImg() {
		findViewById(RR.getItemId("checkCodeLine")).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override 
			public void run() {
				Message msg = registerHandler.obtainMessage();
				msg.what = MSG_GETIMG;
				try {
					setCodeImg(LoginUtil.urlBitMap(url_codeImg));
					msg.obj = "";
				} catch (Exception e) {
					SLog.e("showImg", e);
					msg.what = MSG_ERROR;
					msg.obj = "NETWORK_ERROR";
				}
				registerHandler.sendMessage(msg);
			}
		}).start();
	    }


	private Toast toast = null;

	/**
	 * A null message cancels the last toast; otherwise a new toast replaces the stored one, shown
	 * near the top.
	 */
	private void setToast(String message) {
		if (message == null) {
			if (toast != null) {
				toast.cancel();
			}
		} else {
			toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
		}
	}

	/**
	 * Assumes the id names a TextView in the current layout; anything else fails.
	 */
	private String textString(int id) {
		return ((TextView) findViewById(id)).getText().toString();
	}
	private void setTextString(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
	@Override
	public void onDestroy() {
		SLog.i(TAG,"start onDestroy~~~");
	  	super.onDestroy();
}
}
