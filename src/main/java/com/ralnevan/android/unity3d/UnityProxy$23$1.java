/*
 * Reports that the bank UI was dismissed to Unity's OnDialogComplete, with a fixed label naming
 * the source dialog.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.common.Service;
import com.unity3d.player.UnityPlayer;

class UnityProxy$23$1 implements Service.OnDialogComplete
{
  final UnityProxy$23 owner;

  UnityProxy$23$1(UnityProxy$23 owner)
  {
    this.owner = owner;
  }

  public void onDismiss()
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnDialogComplete", "showBankUi :onDismiss");
  }
}
