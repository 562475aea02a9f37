/*
 * Runnable that opens the profile of the user id given at construction and relays its dismissal to
 * Unity.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.common.Service;

class UnityProxy$29 implements Runnable
{
  private final String userId;
  
  UnityProxy$29(String s)
  {
    this.userId = s;
  }
  
  public void run()
  {
    Service.openUserProfile(this.userId, new UnityProxy$29$1(this));
  }
}
