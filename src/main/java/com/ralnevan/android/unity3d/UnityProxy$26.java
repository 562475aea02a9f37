/*
 * When run, opens the CONTACT document from the cn Service with a Unity dismissal relay.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.cn.Service;

class UnityProxy$26 implements Runnable
{
  public void run()
  {
    Service.openDocument(Service.DocumentType.CONTACT, new UnityProxy$26$1(this));
  }
}
