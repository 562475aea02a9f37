/*
 * Declares the login and session operations a concrete implementation must provide: consumer and
 * token setup, handlers for JSON response strings, login status, credentials, activity lifecycle
 * hooks and splash-screen control. Only the singleton access is implemented here. setInstance
 * stores one implementation, replacing any earlier one, and getInstance returns it, or throws
 * SDKException while none, or null, is stored, so registration must come first.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;

public abstract class LoginController
{
  private static LoginController sInstance = null;

  public abstract void setConsumerInfo(final String consumerKey, final String consumerSecret);
  public abstract void setAuthToken(final String accessToken, final String refreshToken, final int expiresIn);

  public abstract void setSDKCookies();
  public abstract void showLoginDialog() throws SDKException;
  public abstract void handleLoginCancelResponse(final String jsonString) throws SDKException;
  public abstract void handleSessionResponse(final String jsonString) throws SDKException;
  public abstract void handleLaunchingResponse(final String jsonString);
  public abstract void handleOutgoingResponse(final String jsonString);
  public abstract void handleTokenUpdateResponse(final String jsonString);
  public abstract void handleSsoLoginResponse(final String jsonString) throws SDKException;
  public abstract void logout();
  public abstract void checkLoginStatus() throws SDKException;
  /**
   * Receives the signed header once login finishes; the implementation decides what is done with
   * it.
   */
  public abstract void onLoginComplete(final String signedHeader);
  public abstract Credentials getCredentials();

  public abstract void onResume();
  public abstract void onPause();

  public abstract void showSplashScreen();
  public abstract void showSplashScreen(int timeout);
  public abstract void hideSplashScreen();

  /**
   * Get a singleton instance of {@link LoginController}.
   * 
   * @return LoginController
   * @throws SDKException
   *           if the LoginController is not initialized yet.
   */
  public static LoginController getInstance() throws SDKException
  {
    // Throws instead of returning null, so each caller must handle SDKException when no
    // LoginController has been registered.
    if (sInstance == null)
    {
      throw new SDKException("LoginController is not initialized yet.");
    }
    return sInstance;
  }

  /**
   * Set instance of {@link LoginController}.
   * 
   * @param instance
   */
  public static void setInstance(final LoginController instance)
  {
    sInstance = instance;
  }
}
