/*
 * When run, opens the LEGAL document from the cn Service with a Unity dismissal relay.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.cn.Service;

class UnityProxy$27 implements Runnable
{
  public void run()
  {
    Service.openDocument(Service.DocumentType.LEGAL, new UnityProxy$27$1(this));
  }
}
