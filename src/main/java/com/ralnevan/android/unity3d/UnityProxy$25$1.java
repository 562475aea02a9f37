/*
 * Reports that the agreement document was dismissed to Unity, using the same label as the contact
 * and legal relays, so the payload does not tell them apart.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.cn.Service;
import com.unity3d.player.UnityPlayer;

class UnityProxy$25$1 implements Service.OnDialogComplete
{
  final UnityProxy$25 owner;

  UnityProxy$25$1(UnityProxy$25 owner)
  {
    this.owner = owner;
  }

  public void onDismiss()
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnDialogComplete", "openDocument.onDismiss()");
  }
}
