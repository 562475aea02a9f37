/*
 * Runnable that opens the friend picker with a numeric type parsed when the runnable is
 * constructed.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.common.Service;

class UnityProxy$24 implements Runnable
{
  int pickerType;
  
  UnityProxy$24(String type)
  {
    // A non-numeric type throws NumberFormatException here, so the failure surfaces at
    // construction rather than in run.
    this.pickerType = Integer.parseInt(type);
  }
  
  public void run()
  {
    Service.openFriendPicker(this.pickerType, new UnityProxy$24$1(this));
  }
}
