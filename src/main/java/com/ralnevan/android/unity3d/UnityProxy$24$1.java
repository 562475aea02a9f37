/*
 * Forwards friend picker results to Unity. Picked and invited user ids are each joined into one
 * comma-separated string, and dismissal sends a fixed label, each to its own Unity method.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.common.Service;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

class UnityProxy$24$1 implements Service.OnFriendPickerComplete
{
  final UnityProxy$24 owner;

  UnityProxy$24$1(UnityProxy$24 owner)
  {
    this.owner = owner;
  }

  public void onPicked(ArrayList<String> selectedUserids)
  {
    // Joins ids with commas and breaks before the last separator, so [a, b, c] gives "a,b,c". A
    // null or empty list sends an empty string.
    String result = "";
    if (selectedUserids != null) {
      for (int i = 0; i < selectedUserids.size(); i++)
      {
        // A null id in the list is appended as the text null by string concatenation.
        result = String.valueOf(result) + (String)selectedUserids.get(i);
        if (i + 1 == selectedUserids.size()) {
          break;
        }
        result = String.valueOf(result) + ",";
      }
    }
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnFriendPickerCompletePicked", result);
  }
  
  public void onInviteSent(ArrayList<String> invittedUserids)
  {
    String result = "";
    if (invittedUserids != null) {
      for (int i = 0; i < invittedUserids.size(); i++)
      {
        result = String.valueOf(result) + (String)invittedUserids.get(i);
        if (i + 1 == invittedUserids.size()) {
          break;
        }
        result = String.valueOf(result) + ",";
      }
    }
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnFriendPickerCompleteInvite", result);
  }
  
  public void onDismiss()
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnFriendPickerCompleteDismiss", "OnFriendPickerComplete.onDismiss()");
  }
}
