/*
 * Handler that ignores the message contents and starts a location request whose result is relayed
 * to Unity.
 */
package com.ralnevan.android.unity3d;

import android.os.Handler;
import android.os.Message;

import com.ralnevan.android.social.cn.LBS;

class UnityProxy$1 extends Handler
{
  public void handleMessage(Message msg)
  {
    LBS.getLocation(new UnityProxy$1$1(this));
  }
}
