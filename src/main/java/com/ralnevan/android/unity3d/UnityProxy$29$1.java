/*
 * Reports that a user profile dialog was dismissed to Unity's OnDialogComplete. The payload is a
 * fixed label, however the dialog was closed.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.common.Service;
import com.unity3d.player.UnityPlayer;

class UnityProxy$29$1 implements Service.OnDialogComplete
{
  final UnityProxy$29 owner;

  UnityProxy$29$1(UnityProxy$29 owner)
  {
    this.owner = owner;
  }

  public void onDismiss()
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnDialogComplete", "openUserProfile.onDismiss()::onError");
  }
}
