/*
 * Runs the account login screen, which switches between a native login form and an embedded
 * forgot-password web page and stores which one is showing under a layout key in the AppConf
 * store. Clicks start background threads (doLogin, doAuthLogin, showCheckCodeImg) that post their
 * results as Messages to loginHandler on the main thread. The handler re-enables the buttons,
 * updates the form, saves auth data, uploads log events and, on success, forwards the message to
 * AccountHelper.accountHelperHandler and finishes. onCreate must give that helper handler a weak
 * reference to this activity before anything is forwarded. The stored keys username,
 * confirm_login, wdj_auth and cur_user carry state across layout switches and across launches.
 */
package com.brarofen.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.paysdkimpl.HelpActivity;
import com.brarofen.paysdkimpl.LogEvent;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.SLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";
    /**
     * Holds null while the login form shows and layout_forgot while the web page shows; onCreate
     * and onKeyDown read it to pick or leave a layout.
     */
    private static final String layout_key = "login_layout";
    /**
     * Serves both as the stored marker value and as the layout resource name inflated by
     * forgot_password_layout.
     */
    private static final String layout_forgot = "webview_layout";

    public static final String KEY_SAVE_LOGIN = "save_login";
    public static final String KEY_AUTH = "wdj_auth";

    public static final String SP_NAME = "wdjLogin";

    /**
     * Codes 1 to 9 are what accountHelperHandler receives; codes with no case in loginHandler
     * reach its default branch and are forwarded too. Codes 10 to 12 stay inside this activity,
     * and -1 marks an exception in a worker thread.
     */
    public static final int MSG_NORMAL_LOGIN_SUCCESS = 1;
    public static final int MSG_NORMAL_LOGIN_FAILED = 2;
    public static final int MSG_REGISTER_LOGIN_SUCCESS = 3;
    public static final int MSG_REGISTER_LOGIN_FAILED = 4;
    public static final int MSG_NORMAL_LOGOUT_SUCCESS = 5;
    public static final int MSG_NORMAL_LOGOUT_FAILED = 6;
    public static final int MSG_USER_CANCELED = 7;
    public static final int MSG_AUTH_LOGIN_SUCCESS = 8;
    public static final int MSG_AUTH_LOGIN_FAILED = 9;
    public final static int MSG_GETIMG = 10;;
    public static final int MSG_BACK_LOGIN_LAYOUT = 11;
    public static final int MSG_BACK_FORGOT_LAYOUT = 12;

    /**
     * Passed to setResult on success, and passed to doLogin as its type so the worker picks
     * register or normal message codes.
     */
    public static final int RESULT_NORMAL_LOGIN = 1024;
    public static final int RESULT_REGISTER_LOGIN = 1025;
    public final String url_codeImg = "http://account-http.example/v1/seccode/";

    /**
     * Built with the same name SP_NAME that read_username and save_auth use with
     * getSharedPreferences.
     */
    private AppConf conf = new AppConf(SP_NAME, Activity.MODE_PRIVATE);

    /**
     * Lets the anonymous listeners, the handler and the worker threads refer to the activity
     * without writing LoginActivity.this.
     */
    private Activity activity = this;

    /**
     * Filled from the form fields before a login attempt or a switch to the web page.
     */
    private String username;
    private String password;
    private String seccode;
    private String nick;

    /**
     * Starts true so the saved-login placeholder is cleared on the first focus only; the focus
     * listener sets it false.
     */
    private boolean need_clean_password = true;

    /**
     * Written by the captcha thread and read on the main thread, always through the synchronized
     * accessors below.
     */
    private Bitmap codeImage;

    /**
     * Static, so once a login failure turns it on it stays on for every later instance of this
     * activity in the same process, and each freshly built login form shows the captcha row.
     */
    static private boolean need_capcha = false;

    /**
     * Set in onCreate, so each costtime value measures from screen creation, not from the button
     * press.
     */
    private long log_start_time = 0l;

    private AccountHelper helper = new AccountHelper();

    /**
     * Created on the main thread with the no-argument Handler constructor, so it binds to that
     * thread's looper and every worker result is handled where views can be touched.
     */
    private Handler loginHandler = new Handler() {
        public void handleMessage(Message msg) {
            SLog.i("Login", "" + msg.what);

            // Runs for every message, captcha results included, and undoes the buttons(false) done
            // by doLogin and doAuthLogin.
            buttons(true);

            super.handleMessage(msg);
            switch (msg.what) {
                case -1:
                    // obj is either the exception from a login thread or the string NETWORK_ERROR
                    // from the captcha thread; only text containing SSL gets the secure-connection
                    // toast and a login_fail upload.
                    if (msg.obj.toString().contains("SSL")) {
                        setToast("无法建立https安全连接");
                        SLog.e(TAG, msg.obj.toString());
                        HashMap<String, String> infos = new HashMap<String, String>();
                        infos.put("costtime", (System.currentTimeMillis() - log_start_time) + "");
                        infos.put("reason", "https safe login failed");
                        infos.put("login_type", "normal");
                        LogEvent.fillPhoneInfo(activity, infos);
                        LogEvent.upload(activity, "paysdk.user.login_fail", infos);
                        return;
                    }
                    setToast("登陆失败！请确认网络已经连接。");
                    return;
                case MSG_NORMAL_LOGIN_FAILED:
                case MSG_REGISTER_LOGIN_FAILED:
                    try {

                        // Clearing confirm_login makes the next click do a full password login
                        // instead of a token login.
                        conf.put(activity, "confirm_login", null);

                        // The listener is removed before the text is emptied, so the empty
                        // password field can't trigger the placeholder-clearing logic.
                        findViewById(RR.getItemId("password")).setOnFocusChangeListener(null);
                        EditText password_tv = (EditText) findViewById(RR.getItemId("password"));
                        password_tv.setText("");

                        // A reply that is not JSON or lacks error or msg lands in the catch, which
                        // shows the raw reply.
                        JSONObject json = new JSONObject(msg.obj.toString());
                        setToast(json.getString("msg"));

                        // For example, a reply of error 10004 sets need_capcha, shows the captcha
                        // row and starts an image fetch; any other error code only shows the
                        // message.
                        if (json.getInt("error") == 10001 || json.getInt("error") == 10004) {
                            setToast(json.getString("msg"));

                            need_capcha = true;
                            showCheckCodeImg();
                        }

                        HashMap<String, String> infos = new HashMap<String, String>();
                        infos.put("costtime", (System.currentTimeMillis() - log_start_time) + "");
                        infos.put("reason", json.getInt("error") + ":" + json.getString("msg"));
                        infos.put("login_type", "normal");
                        LogEvent.fillPhoneInfo(activity, infos);
                        LogEvent.upload(activity, "paysdk.user.login_fail", infos);
                    } catch (Exception e) {
                        SLog.e("loginHandler", e);
                        setToast("出现错误:" + msg.obj);
                    }
                    return;
                // A normal success saves the credentials, sets the result, stores the whole reply
                // as cur_user and uploads login_success, plus paysdk.user.new when
                // LogEvent.isNewUser is true for the uid; the break then leads to forwarding and
                // finish.
                case MSG_NORMAL_LOGIN_SUCCESS: {
                    setToast("登陆成功！");
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        // Needs member.email and wdj_auth in the reply; if either is missing, only
                        // an error toast appears and the method still sets the result and
                        // finishes.
                        save_auth(new JSONObject(msg.obj.toString()).getJSONObject("member").getString("email"),
                                json.getString(KEY_AUTH));
                    } catch (Exception e) {
                        SLog.e("loginHandler", e);
                        setToast("出现错误:" + msg.obj);
                    }
                    activity.setResult(RESULT_NORMAL_LOGIN);
                    conf.put(activity, "cur_user", msg.obj.toString());

                    HashMap<String, String> infos = new HashMap<String, String>();
                    infos.put("costtime", (System.currentTimeMillis() - log_start_time) + "");
                    infos.put("login_type", "normal");
                    try {
                        // A reply without member.uid skips both uploads but still succeeds.
                        Long uid = new JSONObject(msg.obj.toString()).getJSONObject("member").getLong("uid");
                        infos.put("uid", uid.toString());
                        LogEvent.upload(activity, "paysdk.user.login_success", infos);
                        if (LogEvent.isNewUser(activity, uid)) {
                            LogEvent.fillPhoneInfo(activity, infos);
                            LogEvent.upload(activity, "paysdk.user.new", infos);
                        }
                    } catch (Exception e) {
                        SLog.e(TAG, "isNewUser", e);
                    }
                }
                    break;
                // Same steps as normal success, except the result code is RESULT_REGISTER_LOGIN
                // and login_type is register.
                case MSG_REGISTER_LOGIN_SUCCESS: {
                    setToast("登陆成功！");
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        save_auth(new JSONObject(msg.obj.toString()).getJSONObject("member").getString("email"),
                                json.getString(KEY_AUTH));

                    } catch (Exception e) {
                        SLog.e("loginHandler", e);
                        setToast("出现错误:" + msg.obj);
                    }

                    try {
                        HashMap<String, String> infos = new HashMap<String, String>();
                        Long uid = new JSONObject(msg.obj.toString()).getJSONObject("member").getLong("uid");
                        infos.put("uid", uid.toString());
                        infos.put("costtime", (System.currentTimeMillis() - log_start_time) + "");
                        infos.put("login_type", "register");

                        try {
                            infos.put("uid", uid.toString());
                            LogEvent.upload(activity, "paysdk.user.login_success", infos);
                            if (LogEvent.isNewUser(activity, uid)) {
                                LogEvent.fillPhoneInfo(activity, infos);
                                LogEvent.upload(activity, "paysdk.user.new", infos);
                            }
                        } catch (Exception e) {
                            SLog.e(TAG, "isNewUser", e);
                        }
                    } catch (Exception e) {
                        SLog.e(TAG, e);
                    }

                    activity.setResult(RESULT_REGISTER_LOGIN);
                    conf.put(activity, "cur_user", msg.obj.toString());
                }
                    break;
                case MSG_GETIMG:
                    // Passing null cancels the "switching captcha" toast without showing a new
                    // one.
                    setToast(null);
                    ImageView imgageView = (ImageView) activity.findViewById(RR.getItemId("checkCodeImg"));
                    imgageView.setImageBitmap(getCodeImg());
                    return;
                // Posted by MyWebViewClient, so the layout swap happens after the WebView callback
                // has returned.
                case MSG_BACK_LOGIN_LAYOUT:
                    login_layout();
                    return;
                case MSG_BACK_FORGOT_LAYOUT:
                    forgot_password_layout();
                    return;
                default:
                    break;
            }
            // Reached only through break: the two success cases and any code with no case of its
            // own.
            setToast(null);
            // A fresh Message aimed at the helper's handler is built, because msg is targeted at
            // loginHandler and is still being dispatched.
            Message m = AccountHelper.accountHelperHandler.obtainMessage();
            m.what = msg.what;
            m.obj = msg.obj;
            m.sendToTarget();

            // Finishing after forwarding closes the login screen once the result has been passed
            // on.
            activity.finish();
        }
    };

    /**
     * Builds the login form from scratch each time it is shown, so every listener is wired again
     * and all field values come from stored state.
     */
    private void login_layout() {
        SLog.i("LoginActivity", "login_layout");
        // Clearing the key means a later onCreate or back press treats the login form as current.
        conf.put(this, layout_key, null);
        activity.setContentView(RR.getLayoutId("mini_login_layout"));

        TextView tv = (TextView) findViewById(RR.getItemId("forgot_password"));
        int id = RR.getIdentifier("forgot_password", "string");
        tv.setText(Html.fromHtml(getString(id)));

        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed email is stored so it is restored into the field when the form is
                // rebuilt after the web page.
                TextView tv = (TextView) findViewById(RR.getItemId("email"));
                if (tv != null) {
                    conf.put(activity, "username", tv.getText().toString());
                }

                // Copies the field contents before the form is replaced.
                username = textString(RR.getItemId("email"));
                password = textString(RR.getItemId("password"));
                seccode = textString(RR.getItemId("checkCode"));
                forgot_password_layout();
            }
        });

        String confirm = conf.get(activity, "confirm_login");

        // A stored confirm_login value means a token login is offered, but only if the stored
        // wdj_auth exists and has at least 4 characters; otherwise the flag is dropped.
        if (confirm != null && confirm.length() > 0) {
            EditText et = (EditText) findViewById(RR.getItemId("password"));
            final String wdj_auth = conf.get(activity, KEY_AUTH);
            SLog.i(TAG, "" + confirm);
            if (wdj_auth == null || wdj_auth.length() < 4) {
                conf.put(activity, "confirm_login", null);
            } else {
                et.setText("******");
                View v = activity.findViewById(RR.getItemId("login"));

                // Moving focus to the login button keeps the password field unfocused, so the
                // listener below fires only when the user moves into it.
                v.requestFocus();

                et.setOnFocusChangeListener(new OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        // The first focus clears the placeholder, shows the show-password controls
                        // and drops confirm_login, so the next click uses the typed password.
                        if (hasFocus && need_clean_password) {
                            TextView tv = (TextView) v;
                            tv.setText(null);
                            need_clean_password = false;
                            View v1 = findViewById(RR.getItemId("show_password_text"));
                            v1.setVisibility(View.VISIBLE);
                            v1 = findViewById(RR.getItemId("show_password"));
                            v1.setVisibility(View.VISIBLE);
                            conf.put(activity, "confirm_login", null);
                        }
                    }
                });
            }

        }

        View v = activity.findViewById(RR.getItemId("register"));
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent it = new Intent();
                it.setClass(activity, RegisterActivity.class);
                // Request code 0; the registration result comes back through onActivityResult.
                activity.startActivityForResult(it, 0);
            }
        });

        v = activity.findViewById(RR.getItemId("login"));
        v.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String confirm = conf.get(activity, "confirm_login");
                String show_username = conf.get(activity, "username");
                // Token login needs the field to match the stored username exactly. For example,
                // stored a@b with a@b typed uses the token, while c@d typed falls through to a
                // full login.
                boolean same = ((TextView) findViewById(RR.getItemId("email"))).getText().toString().equals(show_username);
                if (confirm != null && confirm.length() > 0 && same) {
                    String wdj_auth = conf.get(activity, LoginActivity.KEY_AUTH);
                    doAuthLogin(wdj_auth);
                } else {
                    username = textString(RR.getItemId("email"));
                    password = textString(RR.getItemId("password"));
                    seccode = textString(RR.getItemId("checkCode"));
                    SLog.i("login", "email:" + username + ",checkCode:" + seccode);
                    // A code shorter than 2 characters, including the empty field while the
                    // captcha row is hidden, is sent as null.
                    if (seccode != null && seccode.length() < 2) {
                        seccode = null;
                    }
                    if (username != null && password != null) {
                        // Both fields must be non-empty, or only a prompt toast is shown and no
                        // thread starts.
                        if (username.length() != 0 && password.length() != 0) {
                            setToast("正在连接服务器...");
                            doLogin(username, password, seccode, RESULT_NORMAL_LOGIN);
                        } else {
                            setToast("请输入账户名和密码");
                        }
                    }
                }
            }
        });

        CheckBox cb = (CheckBox) findViewById(RR.getItemId("show_password"));

        // Only the exact value true hides the show-password controls while the placeholder is
        // shown; the focus listener makes them visible again.
        if ("true".equals(conf.get(this, "confirm_login"))) {
            cb.setVisibility(View.GONE);
            findViewById(RR.getItemId("show_password_text")).setVisibility(View.GONE);
        }

        // Applies the checkbox's starting state to the newly inflated password field before any
        // change event can fire.
        if (cb.isChecked()) {
            EditText ev = (EditText) findViewById(RR.getItemId("password"));
            ev.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EditText tv = (EditText) findViewById(RR.getItemId("password"));
                if (isChecked) {
                    tv.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    tv.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        // The label toggles the checkbox, which then fires the change listener above.
        v = findViewById(RR.getItemId("show_password_text"));

        v.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) findViewById(RR.getItemId("show_password"));
                cb.setChecked(!cb.isChecked());
            }
        });

        String show_username = conf.get(activity, "username");
        ((TextView) findViewById(RR.getItemId("email"))).setText(show_username);

        // Because need_capcha outlives the form, a rebuilt form fetches a new captcha image;
        // exceptions are logged so the form still finishes building.
        if (need_capcha) {
            try {
                SLog.i(TAG, "showImg");
                showCheckCodeImg();
            } catch (Exception e) {
                SLog.e(TAG, e);
            }
        }

        v = findViewById(RR.getItemId("checkCodeImg"));
        // Each tap starts a new fetch thread for a fresh image.
        v.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setToast("正在切换图形验证码");
                showCheckCodeImg();
            }
        });

    }

    /**
     * Storing the key first means a recreated activity or a back press knows the web page is
     * current.
     */
    private void forgot_password_layout() {
        conf.put(activity, layout_key, layout_forgot);
        setContentView(RR.getLayoutId(layout_forgot));
        View helpview = findViewById(RR.getItemId("help_textview"));

        helpview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, HelpActivity.class);
                activity.startActivity(intent);
            }
        });

        WebView webView = (WebView) findViewById(RR.getItemId("webview"));
        // JavaScript is enabled and the custom client decides which URLs return to the login form.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl("https://account.example/web/forgetpassword");
        webView.requestFocus(View.FOCUS_DOWN);
        // Touches on the WebView request focus so its form fields can take keyboard input;
        // returning false leaves the touch for the WebView to handle.
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * findViewById returns null when the current layout lacks an id, so the checks let this run
     * whichever layout is showing.
     */
    public void buttons(boolean enabled) {
        View v = findViewById(RR.getItemId("login"));
        if (v != null) {
            v.setEnabled(enabled);
        }
        v = findViewById(RR.getItemId("register"));
        if (v != null) {
            v.setEnabled(enabled);
        }
    }

    /**
     * A URL containing sdk/close posts MSG_BACK_LOGIN_LAYOUT and returns true, so the WebView does
     * not load it. The exact home URL also posts the message but returns false, so the WebView
     * keeps loading it while the form is restored. Any other URL returns false and loads normally.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SLog.w(TAG, "shouldOverrideUrlLoading" + url);
            if (url.contains("sdk/close")) {
                Message msg = loginHandler.obtainMessage();
                msg.what = MSG_BACK_LOGIN_LAYOUT;
                msg.sendToTarget();
            }
            if (url.equals("http://www.example/")) {
                Message msg = loginHandler.obtainMessage();
                msg.what = MSG_BACK_LOGIN_LAYOUT;
                msg.sendToTarget();
                return false;
            }
            return url.contains("sdk/close");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SLog.i("WebView", "onPageStarted " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SLog.i("WebView", "onPageFinished " + url);
        }
    }

    /**
     * requestWindowFeature comes before login_layout or forgot_password_layout calls
     * setContentView, which the platform requires.
     */
    public void onCreate(Bundle savedInstanceState) {
        SLog.i(TAG, "start onCreate~~~");
        log_start_time = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When the helper's static handler is null, it is rebuilt with the stored user callback
        // before anything dereferences it below.
        if (AccountHelper.accountHelperHandler == null) {
            SLog.e(TAG, "accountHelperHandler is reseting");
            helper.setHandler(activity, AccountHelper.usercallback);
        }

        // The weak reference lets the helper reach this activity without keeping it alive after it
        // finishes.
        AccountHelper.accountHelperHandler.act = new WeakReference<Activity>(activity);

        // The layout is restored from storage, so the screen reopens on the web page if that was
        // showing last.
        if (conf.get(this, layout_key) == null) {
            login_layout();
        } else {
            forgot_password_layout();
        }

    }


    /**
     * synchronized pairs with setCodeImg so the main thread sees the bitmap stored by the fetch
     * thread.
     */
    private synchronized Bitmap getCodeImg() {
        return codeImage;
    }

    private synchronized void setCodeImg(Bitmap codeImg) {
        this.codeImage = codeImg;
    }

    /**
     * Shows the captcha row at once, then downloads the image off the main thread. Success posts
     * MSG_GETIMG with the bitmap already stored; failure posts -1 with NETWORK_ERROR, which gives
     * the general network-failure toast.
     */
    private void showCheckCodeImg() {
        findViewById(RR.getItemId("checkCodeLine")).setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = loginHandler.obtainMessage();
                msg.what = MSG_GETIMG;
                try {
                    setCodeImg(LoginUtil.urlBitMap(url_codeImg));
                    msg.obj = "";
                } catch (Exception e) {
                    SLog.e("", e);
                    msg.what = -1;
                    msg.obj = "NETWORK_ERROR";
                }
                loginHandler.sendMessage(msg);
            }
        }).start();
    }


    /**
     * Only RESULT_OK from registration is handled. Its username and password extras are put into
     * the form and a register-type login starts without a captcha, so success reports
     * RESULT_REGISTER_LOGIN.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SLog.i(TAG, "onActivityResult");
        if (resultCode == Activity.RESULT_OK) {
            setToast("注册成功！开始登录 " + data.getStringExtra("username"));

            String username = data.getStringExtra("username");
            String password = data.getStringExtra("password");
            SLog.i("regLogin", "" + username);
            ((TextView) findViewById(RR.getItemId("email"))).setText(username);
            ((TextView) findViewById(RR.getItemId("password"))).setText(password);
            doLogin(username, password, null, RESULT_REGISTER_LOGIN);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SLog.i(TAG, "onKeyDown");
        // Only the first back event counts; repeats from holding the key fall to the final return.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // On the web page, back returns to the login form instead of leaving.
            if (conf.get(this, layout_key) != null) {
                conf.put(this, layout_key, null);
                login_layout();
            } else {
                HashMap<String, String> infos = new HashMap<String, String>();
                infos.put("costtime", (System.currentTimeMillis() - log_start_time) + "");
                infos.put("reason", "USER_CANCEL_LOGIN");
                infos.put("login_type", "normal");
                // On the login form, back uploads a USER_CANCEL_LOGIN failure, finishes, and tells
                // the helper with MSG_USER_CANCELED.
                LogEvent.upload(activity, "paysdk.user.login_fail", infos);

                activity.finish();
                Message m = AccountHelper.accountHelperHandler.obtainMessage();
                m.what = MSG_USER_CANCELED;
                m.obj = "USER_CANCEL_LOGIN";
                m.sendToTarget();
            }

            // Returns false for the first back press and true, without calling super, for every
            // other key event.
            return false;
        }

        return true;
    }

    /**
     * Logs in with the stored wdj_auth instead of a password. Error 0 maps to
     * MSG_NORMAL_LOGIN_SUCCESS, any other code to MSG_NORMAL_LOGIN_FAILED, and an exception to -1
     * with the exception as obj, so this path always reports as a normal login.
     */
    private void doAuthLogin(final String wdj_auth) {
        buttons(false);
        new Thread(new Runnable() {
            public void run() {
                Message msg = loginHandler.obtainMessage();
                msg.what = 0;
                try {
                    JSONObject json = LoginUtil.authLogin(wdj_auth);
                    msg.obj = json.toString();
                    if (json.getInt("error") == 0) {
                        msg.what = MSG_NORMAL_LOGIN_SUCCESS;
                    } else {
                        msg.what = MSG_NORMAL_LOGIN_FAILED;
                    }
                } catch (Exception e) {
                    SLog.e("login", e);
                    msg.what = -1;
                    msg.obj = e;
                }
                msg.sendToTarget();
            }
        }).start();

    }

    /**
     * Stores the email first so the form is filled again after a failure. The buttons stay
     * disabled until loginHandler re-enables them, and type picks register or normal message codes
     * from the error field of the reply.
     */
    private void doLogin(final String email, final String password, final String captcha, final int type) {
        conf.put(activity, "username", email);
        buttons(false);
        new Thread(new Runnable() {
            public void run() {
                Message msg = loginHandler.obtainMessage();
                msg.what = 0;
                try {
                    // obj holds type only until the reply arrives; after that it is the reply
                    // text, or the exception if the call throws.
                    msg.obj = type;
                    JSONObject json = LoginUtil.login(email, password, captcha);
                    msg.obj = json.toString();
                    if (json.getInt("error") == 0) {
                        if (type == RESULT_REGISTER_LOGIN) {
                            msg.what = MSG_REGISTER_LOGIN_SUCCESS;
                        } else if (type == RESULT_NORMAL_LOGIN) {
                            msg.what = MSG_NORMAL_LOGIN_SUCCESS;
                        }
                    } else {
                        if (type == RESULT_REGISTER_LOGIN) {
                            msg.what = MSG_REGISTER_LOGIN_FAILED;
                        } else if (type == RESULT_NORMAL_LOGIN) {
                            msg.what = MSG_NORMAL_LOGIN_FAILED;
                        }
                    }
                } catch (Exception e) {
                    SLog.e("login", e);
                    msg.what = -1;
                    msg.obj = e;
                }
                msg.sendToTarget();
            }
        }).start();

    }

    /**
     * Reads the same username key that save_auth writes; returns null when none is stored.
     */
    private String read_username() {
        SharedPreferences settings = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String silentUserName = settings.getString("username", null);
        return silentUserName;
    }

    /**
     * commit writes synchronously on the main thread, so the stored username and wdj_auth are in
     * place before the success path stores cur_user and finishes.
     */
    private void save_auth(String username, String wdj_auth) throws Exception {
        SharedPreferences settings = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.putString("username", username);
        editor.putString("wdj_auth", wdj_auth);
        editor.commit();
    }

    /**
     * Callers use ids from the login form only, so this must run while that layout is shown.
     */
    private String textString(int id) {
        TextView tv = (TextView) findViewById(id);
        return tv.getText().toString();
    }

    private void setTextString(int id, String text) {
        TextView tv = (TextView) findViewById(id);
        tv.setText(text);
    }

    /**
     * Keeps the last toast shown so the next call can cancel it.
     */
    private Toast toast = null;

    /**
     * Cancels any toast still showing so messages don't queue up; null only cancels. The
     * application context is used, and the toast sits at the top, 50 pixels down.
     */
    private void setToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        if (message != null) {
            toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 50);
            toast.show();
        }
    }

    /**
     * Logs the teardown only; no state is released here.
     */
    @Override
    public void onDestroy() {
        SLog.i(TAG, "start onDestroy~~~");
        super.onDestroy();
    }
}
