/*
 * Reports that the legal document was dismissed to Unity, using the label shared with the
 * agreement and contact relays.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.cn.Service;
import com.unity3d.player.UnityPlayer;

class UnityProxy$27$1 implements Service.OnDialogComplete
{
  final UnityProxy$27 owner;

  UnityProxy$27$1(UnityProxy$27 owner)
  {
    this.owner = owner;
  }

  public void onDismiss()
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnDialogComplete", "openDocument.onDismiss()");
  }
}
