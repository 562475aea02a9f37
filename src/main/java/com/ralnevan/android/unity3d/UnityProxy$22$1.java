/*
 * Reports that the portal app dialog was dismissed to Unity's OnDialogComplete, with a fixed label
 * as the only payload.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.common.Service;
import com.unity3d.player.UnityPlayer;

class UnityProxy$22$1 implements Service.OnDialogComplete
{
  final UnityProxy$22 owner;

  UnityProxy$22$1(UnityProxy$22 owner)
  {
    this.owner = owner;
  }

  public void onDismiss()
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnDialogComplete", "LaunchPortalApp:");
  }
}
