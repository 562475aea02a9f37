/*
 * When run, launches the portal app with a dismissal relay to Unity.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.common.Service;

class UnityProxy$22 implements Runnable
{
  public void run()
  {
    Service.launchPortalApp(new UnityProxy$22$1(this));
  }
}
