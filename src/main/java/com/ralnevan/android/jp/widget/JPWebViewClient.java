package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JPWebViewClient extends WebViewClient {

  private static final String TAG = "JPWebViewClient";	
  public static final int CONNECTION_TIMEOUT = 10000;
  /**
   * Delay in milliseconds armed after a page finishes while a command is awaited; see
   * onPageFinished.
   */
  public static final int NGCOMMAND_TIMEOUT = 3000;
  static final String URL_COMMAND = "ngcore://";
  
  private static String CONNECTION_ALERT_DIALOG_TITLE = "サーバー接続エラー";
  private static String CONNECTION_ALERT_DIALOG_MESSAGE = "インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてから" +
  		"お試しください。";
  
  private WebView mWebView;
  private ProgressDialog mProgress;
  //loading progress hidden flag, used in some situation
  private boolean mProgressVisible;
  private JSONObject mOnAuthChallengeCallback = null;
  
  /**
   * User Agent of the webview
   */
  private String mUserAgent;
  
  /**
   * Needs a current activity in ActivityStorage, because the progress dialog is built against it.
   */
  public JPWebViewClient(WebView webView) throws SDKException {
    super();
    mWebView = webView;
    mUserAgent = mWebView.getSettings().getUserAgentString();
    MLog.v(TAG, "mUserAgent="+mUserAgent);
    Activity activity = ActivityStorage.getInstance().getCurrent();
    mProgress = new ProgressDialog(activity);
    mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mProgress.setMessage("読み込み中\nしばらくお待ちください");
    mProgress.setCancelable(false);
    // decide whether progress dialog will be shown or not when new page 
    // loaded
    mProgressVisible = true;
    // On platforms that honour the interface annotation, page script can call jsi.log(text) to
    // write to the verbose log.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      mWebView.addJavascriptInterface(new JSInterface(), "jsi");
    }
    
    // The timeout starts disabled; until setTimeout gives a positive value, kickTimeoutTimer
    // schedules nothing.
    mTimeout = 0;
  }
  
  /**
   * when receiving onReceivedHttpAuthRequest, the arguments are logged.
   * if the webview has no stored credentials for the host and realm, they are used to find
   * the basic auth info in the development config.
   */
  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
      String host, String realm){
    MLog.v(TAG, "onReceivedHttpAuthRequest:" + host + ":" + realm);
    // Credentials stored in the WebView for this host and realm win; the development config is
    // read only when none are stored.
    String[] cred = view.getHttpAuthUsernamePassword(host, realm);
    if(cred == null){
      MLog.i(TAG, "Http Auth is required");
      JSONObject config = Ralnevan.loadDevelopmentConfig();
      if(config == null){
        handler.cancel();
        MLog.v(TAG, "There is no development config");
      } else {
        try{
          boolean tried = false;
          //try candidate list to find right auth info
          JSONArray authArray = config.getJSONArray("basicAuth");
          for(int i = 0; i < authArray.length(); i++){
            JSONObject auth = authArray.getJSONObject(i);
            MLog.v(TAG, "Auth Candidate:" + auth);
            String authHost = auth.getString("host");
            String authRealm = auth.getString("realm");
            String authId = auth.getString("id");
            String authPassword = auth.getString("password");
            // Host and realm must both match exactly; the first matching entry is used and later
            // duplicates are never read.
            if(authHost.equals(host) && authRealm.equals(realm)){
              handler.proceed(authId, authPassword);
              tried = true;
              break;
            }
          }
          // Reached when the array is empty or no entry matched.
          if(!tried){
            handler.cancel();
            MLog.v(TAG, "There is no auth info in file.  cannot process HTTP Auth");
          }
        } catch (JSONException e){
          //cancel HTTP Auth when the development config cannot be read
          handler.cancel();
          MLog.v(TAG, "cannot process HTTP Auth:", e);
        }
      }
    } else {
      handler.proceed(cred[0], cred[1]);
    }
  }

  /**
   * urls beginning with "ngcore://" are handled as commands.
   * other urls outside the base domain are redirected through the base domain,
   * the rest are loaded as webview content.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    // Returning true tells the WebView not to load the URL itself, because this method either
    // consumed it as a command or started its own load.
    boolean ret = true;
    MLog.v(TAG, "webView.loadUrl="+url);
    CookieManager cookieManager = CookieManager.getInstance();  
    MLog.v(TAG, "baseHost="+getBaseHost());
    MLog.v(TAG, "CookieManager.getCookie(baseUrl + \"/\")="+cookieManager.getCookie(getBaseHost() + "/"));
    MLog.v(TAG, "CookieManager.hasCookies()="+cookieManager.hasCookies());
    // A failing command is only printed; the navigation is still reported as handled.
    if(url != null && url.startsWith(URL_COMMAND)){
      try {
        this.handleNgcoreCommand(url);
      } catch (SDKException e) {
        e.printStackTrace();
      }
      MLog.v(TAG, "shouldOverrideUrlLoading return true `" + url);
    } else {
      Uri uri = Uri.parse(url);
      String host = uri.getHost();
      String base_domain = getBaseHost();
      // With base host example.com, the hosts example.com, ssl.example.com, sp.example.com and
      // ssl.sp.example.com load in place, while news.example.com is rewritten. A URL with no host
      // fails every comparison and is rewritten too.
      if (!("" + base_domain).equals(host) &&
          !("ssl." + base_domain).equals(host) && 
          !("sp." + base_domain).equals(host) &&
          !("ssl.sp." + base_domain).equals(host)) {
        try {
          String new_url = "http://sp." + base_domain +
              "/_sdk_out" + "?" +
              "url=" + URLEncoder.encode(url, "UTF-8");
          MLog.i(TAG, "REDIRECTING IN THE CLIENT:"+"\n"+url+" to " + new_url);
          // Goes through loadUrl so a thrown failure resets the timer state and shows the alert;
          // returning true keeps the original URL from loading.
          loadUrl(new_url);
          return ret;
        } catch (UnsupportedEncodingException e) {
        }
      }
      // Also reached when encoding throws, in which case the original URL loads in place.
      MLog.v(TAG, "shouldOverrideUrlLoading return false" + url);
      ret = false;
    }
    return ret;
  }
  
  /**
   * returns the web host, or an empty string if ServerConfig is not initialized.
   */
  private String getBaseHost() {
    String webHost;
    try {
      webHost = ServerConfig.getInstance().getWebHost();
    } catch (SDKException e) {
      MLog.e(TAG, "ServerConfig is not initialized.", e);
      webHost = "";
    }
    return webHost;
  }

  /* (non-Javadoc)
   * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
   */
  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    MLog.v(TAG, "onPageStarted="+url);
    // Arms the timer with the configured mTimeout before showing the spinner; with mTimeout 0
    // nothing is scheduled.
    kickTimeoutTimer(mTimeout);
    showProgressDialog();
    super.onPageStarted(view, url, favicon);
  }

  /* (non-Javadoc)
   * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
   */
  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);

    // sync cookies
    CookieSyncManager.getInstance().sync();  
    
    MLog.v(TAG, "onPageFinished.url=" + url);
    disableProgressDialog();
    stopTimeoutTimer();
    if (isWaitingForNgCommand()) {
      kickTimeoutTimer(NGCOMMAND_TIMEOUT);
      setWaitingForNgCommand(false);
    }
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description,
      String failingUrl) {
    // Switches the timeout mechanism off: mTimeout returns to 0, so later pages load without a
    // timeout until setTimeout is called again.
    MLog.e(TAG, "onReceivedError" + errorCode + ":"+ description + ":" + failingUrl);
    disableProgressDialog();
    stopTimeoutTimer();
    setTimeout(0);
    setWaitingForNgCommand(false);
  }
  
  /**
   * Affects only later calls to showProgressDialog; a dialog already on screen stays until
   * dismissed.
   */
  public void toggleProgressDialog(boolean visible) {
    MLog.v(TAG, "showProgressDialog()");
    mProgressVisible = visible;
  }
  
  /* (non-Javadoc)
   * invoked when a page starts loading. 
   */
  void showProgressDialog() {
    MLog.v(TAG, "showProgressDialog()");
    if (mProgressVisible) {
      mProgress.show();
    }
  }
  
  void disableProgressDialog() {
    MLog.v(TAG, "disableProgressDialog()");
    // Dismisses whatever the visibility flag says, so hiding works even after
    // toggleProgressDialog(false).
    mProgress.dismiss();
  }

  
  void showConnectionAlertDialog(){
    showConnectionAlertDialog(null, null);
  }
  /**
   * A non-null arg is appended on its own line. The handler runs when OK is pressed, not when the
   * dialog appears.
   */
  void showConnectionAlertDialog(String arg, TimeoutHandler timeoutHandler){
    String message = CONNECTION_ALERT_DIALOG_MESSAGE;
    if(arg != null){
      message += "\n" + arg;
    }
    final TimeoutHandler onTimeout = timeoutHandler;
    try {
      ConfirmDialogController.getInstance().showConfirmOkDialog(
          CONNECTION_ALERT_DIALOG_TITLE, 
          message,
          "OK",
          new ConfirmDialogController.ConfirmOnClickListener() {
            @Override
            public void onClick() {
              if(onTimeout != null){
                onTimeout.onTimeout();
              }
            }
          }
      );
    } catch (SDKException e) {
      // If the dialog cannot be shown, the handler never runs.
      MLog.e(TAG, "ConnectionAlertDialog initialize error:", e);
    }
  }
  
  /**
   * if timeout > 0, webview will check the view loading and command execution timeout
   */
  private int mTimeout;
  /**
   * Handed to the alert when a timer fires; null means OK only closes the dialog.
   */
  private TimeoutHandler mTimeoutHandler = null;
  /**
   * Set together with mTimeoutTimer by kickTimeoutTimer and cleared together by stopTimeoutTimer.
   * The Handler binds to the thread that arms the timer, so the timeout work runs there rather
   * than on the Timer thread.
   */
  Handler mTimeoutTimerHandler = null;
  Timer mTimeoutTimer = null;
  private boolean mWaitingForNgCommand = false;
  
  public void setTimeout(int timeout){
    mTimeout = timeout;
  }
  
  public void setTimeoutHandler(TimeoutHandler handler){
    mTimeoutHandler = handler;
  }
  
  /**
   * Any exception from the WebView load is treated as a connection failure: state is reset and the
   * alert is shown with no timeout handler.
   */
  public void loadUrl(String url){
    try{
      MLog.v(TAG, "loadUrl.url="+url);
      mWebView.loadUrl(url);
    }catch (Exception e){
      MLog.e(TAG, "loadUrl Error", e);
      disableProgressDialog();
      stopTimeoutTimer();
      setTimeout(0);
      setWaitingForNgCommand(false);
      showConnectionAlertDialog();
    }
  }
  
  public void onPause() {
    disableProgressDialog();
    stopTimeoutTimer();
    // stop timeout timer
    setTimeout(0);
    setWaitingForNgCommand(false);
  }

  // kick timer, the timer will schedule the task to check if the page is ready ( onPageFinished )
  private synchronized void kickTimeoutTimer(int timeout) {
    // Only one timer is live at a time; an earlier one is cancelled before a new one is armed.
    MLog.d(TAG, "kick Webview timeout:" + timeout + "msec");
    if (mTimeoutTimer != null) {
      stopTimeoutTimer();
    }

    // The argument sets the delay, but mTimeout alone decides whether anything is scheduled, e.g.
    // kickTimeoutTimer(3000) with mTimeout 0 does nothing.
    if (mTimeout > 0) {
      mTimeoutTimerHandler = new Handler();
      // A non-daemon Timer with its own thread per arm; the task fires once after the delay.
      mTimeoutTimer = new Timer(false);
      mTimeoutTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // stopTimeoutTimer may clear the field on the main thread while this runs
          Handler handler = mTimeoutTimerHandler;
          if (handler == null) {
            return;
          }
          // Posted back because the work touches the WebView and dialogs.
          handler.post(new Runnable() {
            @Override
            public void run() {
              MLog.d(TAG, "Checking webview timeout.");
              MLog.w(TAG, "Webview timeout:" + mWebView.getUrl());
              mWebView.stopLoading();
              showConnectionAlertDialog(null, mTimeoutHandler);
              // Once fired, the mechanism is switched off as on an error: mTimeout becomes 0.
              stopTimeoutTimer();
              setTimeout(0);
              setWaitingForNgCommand(false);
            }});
        }}, timeout);
    }
  }
 
  /**
   * Clearing mTimeoutTimerHandler makes a task already running on the Timer thread skip its post;
   * a Runnable already posted still runs.
   */
  private synchronized void stopTimeoutTimer() {
    if (mTimeoutTimer != null) {
      mTimeoutTimer.cancel();
      mTimeoutTimer.purge();
      mTimeoutTimerHandler = null;
      mTimeoutTimer = null;
    }
  }

  public void setWaitingForNgCommand(boolean b) {
    mWaitingForNgCommand  = b;
  }
  
  public boolean isWaitingForNgCommand() {
    return mWaitingForNgCommand;
  }

  /* (non-Javadoc)
   * under the ngcore command is given in url.
   */
  void handleNgcoreCommand(String command) throws SDKException{
    handleNgcoreCommand(command, null);
  }
  
  protected void handleNgcoreCommand(String command, Bundle data) throws SDKException {
    MLog.v(TAG, "handleNgcoreCommand command="+command);
    
    // Any command stops the pending timer and clears the waiting flag before dispatch.
    stopTimeoutTimer();
    setWaitingForNgCommand(false);
    
    // Matching is by prefix in this order, so a command goes to the first branch whose name it
    // starts with; unmatched commands are ignored.
    if (command.startsWith("ngcore:///session_callback")) {
      handleSessionResponse(command);
    } else if (command.startsWith("ngcore:///oauth_callback")) {
        handleTokenUpdateResponse(command);
    } else if (command.startsWith("ngcore:///login_session")) {
      handleSsoLoginResponse(command);
    } else if (command.startsWith("ngcore:///login_cancel")) {
      handleLoginCancelResponse(command);
    } else if (command.startsWith("ngcore:///out")) {
      handleOutgoingResponse(command);
    } else if (command.startsWith("ngcore:///can_launch")) {
      handleLaunchingResponse(command);
    } else if (command.startsWith("ngcore:///iab_purchase")) {
      handleInAppBillingResponse(command);
    } else if (command.startsWith("ngcore:///webview_api")){
      Uri uri = Uri.parse(command);
      HashMap<String, String> urlParams = parseFragment(uri.getEncodedFragment());
      
      String commandParam = urlParams.get("command");
      if (commandParam != null && commandParam.equals("can_execute_onetime_command")) {
        String script = "javascript: recv_can_execute_onetime_command(1)";
        mWebView.loadUrl(script);
      }
    } else if (command.startsWith("ngcore:///open_with_new_view")) {
      Uri uri = Uri.parse(command);
      HashMap<String, String> urlParams = parseFragment(uri.getEncodedFragment());
      String url = urlParams.get("url");
      if (url != null) {
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        // The target must be an absolute http or https URL with a host; any other target is logged
        // and ignored.
        if (target.getHost() != null
            && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
          // urls outside the base domain are redirected through the base domain
          if (!shouldOverrideUrlLoading(mWebView, url)) {
            loadUrl(url);
          }
        } else {
          MLog.w(TAG, "open_with_new_view ignored url=" + url);
        }
      }
    }
  }
  
  /**
   * "a=1&b=2" gives {a=1, b=2}. Pieces without exactly one '=' ("c", "d=x=y", "k=") are dropped, a
   * repeated key keeps its last value, and decoding comes after splitting, so %26 and %3D stay
   * inside values. A null fragment (a URL without '#') gives an empty map.
   */
  protected HashMap<String, String> parseFragment(String fragment) {
    HashMap<String, String> hash = new HashMap<String, String>();
    if (fragment == null) return hash;
    String[] pairStrings=fragment.split("&");
    for (String s : pairStrings) {
      String[] pair=s.split("=");
      if (pair.length == 2) {
        hash.put(Uri.decode(pair[0]), Uri.decode(pair[1]));
      }
    }
    return hash;
  }
  
  /**
   * Subclasses receive the full command URL unchanged, with the timer already stopped.
   */
  protected abstract void handleSessionResponse(String command) throws SDKException;
  protected abstract void handleSsoLoginResponse(String command) throws SDKException;
  protected abstract void handleTokenUpdateResponse(String command) throws SDKException;
  protected abstract void handleLoginCancelResponse(String command) throws SDKException;
  protected abstract void handleOutgoingResponse(String command) throws SDKException;
  protected abstract void handleLaunchingResponse(String command) throws SDKException;
  protected abstract void handleInAppBillingResponse(String command) throws SDKException;
  
  
  /**
   * Called when OK is pressed on the connection alert raised by a timeout.
   */
  public interface TimeoutHandler{
    public void onTimeout();
  }
  
  public class JSInterface {
    @JavascriptInterface
    public void log(String text) {
      MLog.v(TAG, "JSLog " + text);
    }
  }
}
