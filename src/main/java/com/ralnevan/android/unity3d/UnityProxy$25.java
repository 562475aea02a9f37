/*
 * When run, opens the AGREEMENT document from the cn Service with a Unity dismissal relay.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.cn.Service;

class UnityProxy$25 implements Runnable
{
  public void run()
  {
    Service.openDocument(Service.DocumentType.AGREEMENT, new UnityProxy$25$1(this));
  }
}
