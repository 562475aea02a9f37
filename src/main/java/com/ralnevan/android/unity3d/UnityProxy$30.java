/*
 * When run, shows the logout dialog with a relay of its outcome to Unity.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.Ralnevan;

class UnityProxy$30 implements Runnable
{
  public void run()
  {
    Ralnevan.showLogoutDialog(new UnityProxy$30$1(this));
  }
}
