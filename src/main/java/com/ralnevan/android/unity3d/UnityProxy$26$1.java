/*
 * Reports that the contact document was dismissed to Unity, using the label shared with the
 * agreement and legal relays.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.cn.Service;
import com.unity3d.player.UnityPlayer;

class UnityProxy$26$1 implements Service.OnDialogComplete
{
  final UnityProxy$26 owner;

  UnityProxy$26$1(UnityProxy$26 owner)
  {
    this.owner = owner;
  }

  public void onDismiss()
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnDialogComplete", "openDocument.onDismiss()");
  }
}
