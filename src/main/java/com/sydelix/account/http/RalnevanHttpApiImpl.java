/*
 * Builds the account-service calls on top of one RalnevanHttpClient: each method picks an endpoint
 * path, joins it to a server base, supplies a parser for that endpoint's JSON reply, and casts the
 * parsed result to the expected response type. Most calls send form fields by POST. The
 * check-and-auth call instead sends one prebuilt request string by HTTPS GET. Login, registration,
 * password change and both check calls go to the SSL server by default. The online-user and logout
 * calls use the plain server. Logout also changes WebView cookie state after its request returns.
 */
package com.sydelix.account.http;

import android.webkit.CookieManager;

import com.sydelix.account.model.LogoutResponse;
import com.sydelix.account.model.NormalLoginRequest;
import com.sydelix.account.model.NormalLoginResponse;
import com.sydelix.account.model.OnlineUserRequest;
import com.sydelix.account.model.OnlineUserResponse;
import com.sydelix.account.model.PasswordChangeRequest;
import com.sydelix.account.model.PasswordChangeResponse;
import com.sydelix.account.model.RegisterRequest;
import com.sydelix.account.model.RegisterResponse;
import com.sydelix.account.model.SdkChkAndAuthRequest;
import com.sydelix.account.model.SdkChkAndAuthResponse;
import com.sydelix.account.model.SdkChkRequest;
import com.sydelix.account.model.SdkChkResponse;
import com.sydelix.account.model.SsoLoginRequest;
import com.sydelix.account.model.SsoLoginResponse;
import com.sydelix.account.parsers.LogoutParser;
import com.sydelix.account.parsers.NormalLoginParser;
import com.sydelix.account.parsers.OnlineUserParser;
import com.sydelix.account.parsers.PasswordChangeParser;
import com.sydelix.account.parsers.RegisterParser;
import com.sydelix.account.parsers.SdkChkAndAuthParser;
import com.sydelix.account.parsers.SdkChkParser;
import com.sydelix.account.parsers.SsoLoginParser;
import com.sydelix.account.utils.RalnevanException;
import com.ralnevan.android.cn.GlobalVAR;

import java.io.IOException;

import org.apache.http.message.BasicNameValuePair;

public class RalnevanHttpApiImpl {

  private static final String TUTORIAL          = "/_api_newuser";

  private static final String LOG_OUT           = "/_api_lgout";
  private static final String ONLINE_USER       = "/_api_online";

  /**
   * Paths are relative and only become usable after fullUrl prefixes them with a server base from
   * GlobalVAR.
   */
  private static final String SDK_CHK           = "/_sdk_chk3";
  private static final String NORMAL_LOGIN      = "/_api_lg";
  private static final String REGISTER          = "/_api_reg";
  private static final String PASSWORD_CHANGE   = "/_api_pschg";

  private static final String SDK_CHK_AND_AUTH  = "/_sdk_weak_chk_and_auth";

  private static final String SSO_LOGIN         = "/_api_sso_lg";

  /**
   * Shared by every call on this instance, so the client's own state, if any, carries across calls
   * made through the same object.
   */
  private RalnevanHttpClient mRalnevanHttpClient = new RalnevanHttpClient();

  /**
   * Each call returns a new instance with its own RalnevanHttpClient.
   */
  public static final RalnevanHttpApiImpl createHttpApi() {
    return new RalnevanHttpApiImpl();
  }

  /**
   * Sends the whole request as the single string from getRequestStr through a GET, unlike the
   * POST-based calls below, and always targets the SSL base with the fixed check-and-auth path.
   */
  public SdkChkAndAuthResponse sdkChkAndAuth(SdkChkAndAuthRequest sdkChkAndAuthRequest) throws RalnevanException, IOException {
    return (SdkChkAndAuthResponse) mRalnevanHttpClient.doHttpsGet(
                                                      fullUrl(SDK_CHK_AND_AUTH),
                                                      new SdkChkAndAuthParser(),
                                                      sdkChkAndAuthRequest.getRequestStr());
  }

  /**
   * Same exchange as the one-argument form, but the caller chooses the path and whether the SSL or
   * plain server base is prefixed; for example url "/x" with isSsl false yields API_SERVER + "/x".
   */
  public SdkChkAndAuthResponse sdkChkAndAuth(SdkChkAndAuthRequest sdkChkAndAuthRequest, String url, boolean isSsl) throws RalnevanException, IOException {
    return (SdkChkAndAuthResponse) mRalnevanHttpClient.doHttpsGet(
                                                      fullUrl(url, isSsl),
                                                      new SdkChkAndAuthParser(),
                                                      sdkChkAndAuthRequest.getRequestStr());
  }

  /**
   * Posts the signed payload as str and sig together with a fixed native field; the cast holds
   * only while SdkChkParser produces an SdkChkResponse.
   */
  public SdkChkResponse sdkChk(SdkChkRequest sdkChkRequest) throws RalnevanException, IOException {
    return (SdkChkResponse) mRalnevanHttpClient.doHttpPost(
                                                  fullUrl(SDK_CHK),
                                                  new SdkChkParser(),
                                                  new BasicNameValuePair("str",    sdkChkRequest.getStr()),
                                                  new BasicNameValuePair("sig",    sdkChkRequest.getSig()),
                                                  new BasicNameValuePair("native", "2"));
  }

  /**
   * Sends device identifiers along with the credentials as POST form fields to the SSL login
   * endpoint. The parser's result is cast to NormalLoginResponse, so a parser returning another
   * BaseType subtype would raise ClassCastException here.
   */
  public NormalLoginResponse normalLogin(NormalLoginRequest normalLoginRequest) throws RalnevanException, IOException {
    return (NormalLoginResponse) mRalnevanHttpClient.doHttpPost(
                                                    fullUrl(NORMAL_LOGIN),
                                                    new NormalLoginParser(),
                                                    new BasicNameValuePair("imsi",     normalLoginRequest.getImsi()),
                                                    new BasicNameValuePair("imei",     normalLoginRequest.getImei()),
                                                    new BasicNameValuePair("mac",      normalLoginRequest.getMac()),
                                                    new BasicNameValuePair("token",    normalLoginRequest.getToken()),
                                                    new BasicNameValuePair("login_id", normalLoginRequest.getLoginId()),
                                                      new BasicNameValuePair("login_pw", normalLoginRequest.getLoginPassword()));
  }

  /**
   * Like the password change call, this sends only the str and sig pair, so whatever the server
   * needs must already be packed and signed inside the request object.
   */
  public SsoLoginResponse ssoLogin(SsoLoginRequest ssoLoginRequest) throws RalnevanException, IOException {
    return (SsoLoginResponse) mRalnevanHttpClient.doHttpPost(
                                                  fullUrl(SSO_LOGIN),
                                                  new SsoLoginParser(),
                                                  new BasicNameValuePair("str", ssoLoginRequest.getStr()),
                                                  new BasicNameValuePair("sig", ssoLoginRequest.getSig()));
  }

  /**
   * Collects device, app, referral and profile fields into one POST; any getter returning null is
   * passed as-is into its name-value pair.
   */
  public RegisterResponse register(RegisterRequest registerRequest) throws RalnevanException, IOException {
    RegisterResponse rtn = (RegisterResponse) mRalnevanHttpClient.doHttpPost(
                                                    fullUrl(REGISTER),
                                                    new RegisterParser(),
                                                    new BasicNameValuePair("imsi",      registerRequest.getImsi()),
                                                    new BasicNameValuePair("imei",      registerRequest.getImei()),
                                                    new BasicNameValuePair("mac",       registerRequest.getMac()),
                                                    new BasicNameValuePair("serialno",  registerRequest.getSerialno()),
                                                    new BasicNameValuePair("androidId", registerRequest.getAndroidId()),
                                                    new BasicNameValuePair("aff_code",  registerRequest.getAffcode()),
                                                    new BasicNameValuePair("app_ver",   registerRequest.getAppVersion()),
                                                    new BasicNameValuePair("game_id",   registerRequest.getGameId()),
                                                    new BasicNameValuePair("device_id", registerRequest.getDeviceIdStr()),
                                                    new BasicNameValuePair("nn",        registerRequest.getNickNmae()),
                                                    new BasicNameValuePair("sex",       registerRequest.getSexStr()));
    return rtn;
  }

  /**
   * Posts only the opaque str and sig pair; building and signing them is left to the request
   * object.
   */
  public PasswordChangeResponse passwordChange(PasswordChangeRequest passwordChangeRequest) throws RalnevanException, IOException {
    return (PasswordChangeResponse) mRalnevanHttpClient.doHttpPost(
                                                        fullUrl(PASSWORD_CHANGE),
                                                        new PasswordChangeParser(),
                                                        new BasicNameValuePair("str", passwordChangeRequest.getStr()),
                                                        new BasicNameValuePair("sig", passwordChangeRequest.getSig()));
  }

  /**
   * Uses the non-SSL server, so this call goes to GlobalVAR.API_SERVER rather than the SSL base
   * used by the login-related calls.
   */
  public OnlineUserResponse onlineUser(OnlineUserRequest onlineUserRequest) throws RalnevanException, IOException {
    return (OnlineUserResponse) mRalnevanHttpClient.doHttpPost(
                                                    fullUrl(ONLINE_USER, false),
                                                    new OnlineUserParser(),
                                                    new BasicNameValuePair("user_id", onlineUserRequest.getUserId()));
  }

  /**
   * The POST carries no form fields; the server is left to identify the session from the request
   * itself.
   */
  public LogoutResponse logout() throws RalnevanException, IOException {
    LogoutResponse response = (LogoutResponse) mRalnevanHttpClient.doHttpPost(
                                                                    fullUrl(LOG_OUT, false),
                                                                    new LogoutParser());

    // The cookie is reset only after the logout request has returned. If the request throws, this
    // line is never reached and the cookie stays unchanged.
    CookieManager cm = CookieManager.getInstance();
    cm.setCookie(GlobalVAR.API_SSL_SERVER_PATH, "SP_LOGIN=");

    return response;
  }

  /**
   * Joins the chosen base and the path by plain string concatenation, so the path must begin with
   * "/" to form a valid URL.
   */
  private String fullUrl(String url, boolean isSsl) {
    String mApiBaseUrl = GlobalVAR.API_SSL_SERVER;
    String server = isSsl ? GlobalVAR.API_SSL_SERVER : GlobalVAR.API_SERVER;
    return server + url;
  }

  /**
   * Defaults to the SSL server, which is why only onlineUser and logout name the plain server
   * explicitly.
   */
  private String fullUrl(String url) {
    return fullUrl(url, true);
  }

}
