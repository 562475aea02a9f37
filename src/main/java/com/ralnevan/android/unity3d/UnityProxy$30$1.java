/*
 * Relays the logout dialog's outcome to Unity. A confirmed logout calls LogoutComp and a cancel
 * calls LogoutCancel, each with a fixed label as payload.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.Ralnevan;
import com.unity3d.player.UnityPlayer;

class UnityProxy$30$1 implements Ralnevan.OnLogoutComplete
{
  final UnityProxy$30 owner;

  UnityProxy$30$1(UnityProxy$30 owner)
  {
    this.owner = owner;
  }

  public void onSuccess()
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "LogoutComp", "Logout()::onSuccess");
  }
  
  public void onCancel()
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "LogoutCancel", "Logout()::onCancel");
  }
}
