/*
 * When run, shows the bank UI with a dismissal relay to Unity.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.common.Service;

class UnityProxy$23 implements Runnable
{
  public void run()
  {
    Service.showBankUi(new UnityProxy$23$1(this));
  }
}
