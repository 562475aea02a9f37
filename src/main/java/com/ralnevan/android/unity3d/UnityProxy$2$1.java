/*
 * Platform listener that forwards login outcomes to Unity. Success, login-required and error all
 * use the OnGetUserCompleteSuccess method and differ only in payload: the user string, an empty
 * string, or the error's toString.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.Ralnevan;
import com.unity3d.player.UnityPlayer;

class UnityProxy$2$1 implements Ralnevan.PlatformListener
{
  final UnityProxy$2 owner;

  UnityProxy$2$1(UnityProxy$2 owner)
  {
    this.owner = owner;
  }

  public void onLoginComplete(String user)
    
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnGetUserCompleteSuccess", user);
  }
  
  public void onLoginRequired()
    
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnGetUserCompleteSuccess", "");
  }
  
  /**
   * Cancel, dashboard close and account switch send nothing to Unity.
   */
  public void onLoginCancel()
    
  {}
  
  public void onLoginError(com.ralnevan.android.Error error)
    
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnGetUserCompleteSuccess", error.toString());
  }
  
  public void onSplashComplete()
    
  {
    Ralnevan.hideSplashScreen();
  }
  
  public void onDashboardClose()
    
  {}
  
  public void onSwitchAccount()
    
  {}
}
