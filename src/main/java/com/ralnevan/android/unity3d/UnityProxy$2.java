/*
 * When run, registers the Unity login relay as a platform listener.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.Ralnevan;

class UnityProxy$2 implements Runnable
{
  public void run()
  {
    Ralnevan.addPlatformListener(new UnityProxy$2$1(this));
  }
}
